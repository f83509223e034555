/*
 * Callback through which a B-Book hands a Trade back to buy.
 */
package com.mivetix.lauzhack.evolution.api;

public interface Bank {
    void buy(final Trade trade);
}
