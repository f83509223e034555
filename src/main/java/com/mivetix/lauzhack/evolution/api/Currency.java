/*
 * The five traded currencies; ExchangeRate quotes each of them against CHF.
 */
package com.mivetix.lauzhack.evolution.api;

public enum Currency {
    USD, EUR, CHF, GBP, JPY
}
