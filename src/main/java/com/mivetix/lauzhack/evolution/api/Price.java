package com.mivetix.lauzhack.evolution.api;

import java.math.BigDecimal;

/**
 * A snapshot of one quote: the base currency priced in the quote currency, with its spread.
 */
public class Price {

    public final Currency baseCurrency;

    public final Currency quoteCurrency;

    public final BigDecimal rate;

    public final BigDecimal spread;

    public Price(final Currency baseCurrency,
                 final Currency quoteCurrency,
                 final BigDecimal rate,
                 final BigDecimal spread) {
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.rate = rate;
        this.spread = spread;
    }
}
