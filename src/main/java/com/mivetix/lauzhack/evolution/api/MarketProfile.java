package com.mivetix.lauzhack.evolution.api;

/**
 * RANDOM is resolved once, by weight, into one of the others.
 */
public enum MarketProfile {

    /* Flat or too small */
    SOMETHING,

    /* Almost as the previous one but bigger or more volatile */
    POC,

    /* The market seems to work somehow */
    IT_WORKS,

    /* You're a fast-growing Fintech */
    STARTUP,

    /* You're the next unicorn */
    UNICORN,

    /* Any of the above could happen */
    RANDOM
}
