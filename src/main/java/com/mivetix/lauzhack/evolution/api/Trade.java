package com.mivetix.lauzhack.evolution.api;

import java.math.BigDecimal;

/**
 * A quantity of the base currency traded against the term currency.
 */
public class Trade {

    public final Currency base;

    public final Currency term;

    public final BigDecimal quantity;

    public Trade(final Currency base, final Currency term, final BigDecimal quantity) {
        this.base = base;
        this.term = term;
        this.quantity = quantity;
    }
}
