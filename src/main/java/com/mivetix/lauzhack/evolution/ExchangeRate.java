/*
 * Models one currency's price against CHF as a random walk whose drift depends on a hidden trend.
 * Each advance draws a drift bounded by the current Trend and applies it through update, which
 * rounds the value and notifies the listener. It then moves to a new Trend, chosen from that
 * trend's weighted row in a transition table selected by the market profile. convert turns the
 * stored rate and spread into a factor between the base currency and CHF. update must run once
 * before advance, since advance reads both the first rate and the current one.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import static com.mivetix.lauzhack.evolution.ExchangeRate.Trend.*;
import static java.math.RoundingMode.HALF_EVEN;

final class ExchangeRate {

    public final Currency baseCurrency;
    /**
     * Every pair is quoted in CHF, so convert only accepts directions between baseCurrency and
     * CHF.
     */
    public final Currency quoteCurrency = Currency.CHF;
    /**
     * Receives this object after every update, including the first.
     */
    private final Consumer<ExchangeRate> listener;
    /**
     * Public and read directly by listeners, for example to build a Price.
     */
    public BigDecimal rate;
    public BigDecimal spread;
    private final RandomSource picker;
    private MarketProfile profile;
    /**
     * Bounds the next drift; it starts as STABLE and is replaced at the end of each advance.
     */
    Trend regime = STABLE;
    private Map<Trend, Map<Trend, Integer>> transitions;
    /**
     * Holds the first rate passed to update, before rounding. It scales every later drift, so the
     * step size stays proportional to the starting price.
     */
    private BigDecimal initialRate;

    public ExchangeRate(final Currency baseCurrency,
                        final RandomSource picker,
                        final Consumer<ExchangeRate> listener,
                        final MarketProfile profile) {
        this.baseCurrency = baseCurrency;
        this.listener = listener;
        this.picker = picker;
        this.profile = profile;
        // Weighted transitions from the current trend to the next one, per market profile
        switch(this.profile) {
            // RANDOM shares the POC table, so all six profiles assign transitions.
            case RANDOM:
            case SOMETHING:
            case POC:
                // Weights are relative within a row. Here a STABLE rate stays STABLE with weight
                // 98, against 1 each for starting a crash or a rise. CRASHING leads only to itself
                // or to STILL_CRASHING, so a crash passes through STILL_CRASHING before it can
                // end.
                transitions = new HashMap<Trend, Map<Trend, Integer>>(){{
                    put(STABLE, new HashMap<Trend, Integer>(){{
                        put(STABLE, 98);
                        put(CRASHING, 1);
                        put(RISING, 1);
                    }});
                    put(STILL_CRASHING, new HashMap<Trend, Integer>(){{
                        put(STILL_CRASHING, 90);
                        put(STABLE, 10);
                        put(RISING, 1);
                    }});
                    put(STILL_RISING, new HashMap<Trend, Integer>(){{
                        put(STILL_RISING, 90);
                        put(STABLE, 10);
                        put(CRASHING, 1);
                    }});
                    put(CRASHING, new HashMap<Trend, Integer>(){{
                        put(CRASHING, 80);
                        put(STILL_CRASHING, 20);
                    }});
                    put(RISING, new HashMap<Trend, Integer>(){{
                        put(RISING, 80);
                        put(STILL_RISING, 20);
                    }});
                }};
                break;
            case IT_WORKS:
                transitions = new HashMap<Trend, Map<Trend, Integer>>(){{
                    put(STABLE, new HashMap<Trend, Integer>(){{
                        put(STABLE, 90);
                        put(CRASHING, 5);
                        put(RISING, 5);
                    }});
                    put(STILL_CRASHING, new HashMap<Trend, Integer>(){{
                        put(STILL_CRASHING, 85);
                        put(STABLE, 10);
                        put(RISING, 5);
                    }});
                    put(STILL_RISING, new HashMap<Trend, Integer>(){{
                        put(STILL_RISING, 85);
                        put(STABLE, 10);
                        put(CRASHING, 5);
                    }});
                    put(CRASHING, new HashMap<Trend, Integer>(){{
                        put(CRASHING, 95);
                        put(STILL_CRASHING, 5);
                    }});
                    put(RISING, new HashMap<Trend, Integer>(){{
                        put(RISING, 95);
                        put(STILL_RISING, 5);
                    }});
                }};
                break;
            case STARTUP:
                // Here STABLE is left with weight 40 of 100, while CRASHING and RISING persist
                // with weight 99 of 100, giving long one-way runs.
                transitions = new HashMap<Trend, Map<Trend, Integer>>(){{
                    put(STABLE, new HashMap<Trend, Integer>(){{
                        put(STABLE, 60);
                        put(CRASHING, 20);
                        put(RISING, 20);
                    }});
                    put(STILL_CRASHING, new HashMap<Trend, Integer>(){{
                        put(STILL_CRASHING, 60);
                        put(STABLE, 20);
                        put(RISING, 20);
                    }});
                    put(STILL_RISING, new HashMap<Trend, Integer>(){{
                        put(STILL_RISING, 60);
                        put(STABLE, 20);
                        put(CRASHING, 20);
                    }});
                    put(CRASHING, new HashMap<Trend, Integer>(){{
                        put(CRASHING, 99);
                        put(STILL_CRASHING, 1);
                    }});
                    put(RISING, new HashMap<Trend, Integer>(){{
                        put(RISING, 99);
                        put(STILL_RISING, 1);
                    }});
                }};
                break;
            case UNICORN:
                // This table leans toward falls: from STABLE a crash has weight 30 against 10 for
                // a rise, and STILL_RISING turns into CRASHING with weight 30.
                transitions = new HashMap<Trend, Map<Trend, Integer>>(){{
                    put(STABLE, new HashMap<Trend, Integer>(){{
                        put(STABLE, 60);
                        put(CRASHING, 30);
                        put(RISING, 10);
                    }});
                    put(STILL_CRASHING, new HashMap<Trend, Integer>(){{
                        put(STILL_CRASHING, 60);
                        put(STABLE, 30);
                        put(RISING, 10);
                    }});
                    put(STILL_RISING, new HashMap<Trend, Integer>(){{
                        put(STILL_RISING, 60);
                        put(STABLE, 10);
                        put(CRASHING, 30);
                    }});
                    put(CRASHING, new HashMap<Trend, Integer>(){{
                        put(CRASHING, 90);
                        put(STILL_CRASHING, 10);
                    }});
                    put(RISING, new HashMap<Trend, Integer>(){{
                        put(RISING, 95);
                        put(STILL_RISING, 5);
                    }});
                }};
                break;
        }
        // Rows are iterated in Trend order, so a seed picks the same next trends in every program.
        transitions.replaceAll((trend, row) -> new TreeMap<>(row));
    }

    /**
     * Stores the new quote with banker's rounding, the rate to six decimals and the spread to
     * four, then pushes it to the listener. For example, a rate of 1.23456789 is stored as
     * 1.234568.
     */
    public final void update(final BigDecimal rate, final BigDecimal spread) {
        this.rate = rate.setScale(6, HALF_EVEN);
        // Only the first call sets initialRate, so later updates leave the drift scale unchanged.
        if (initialRate == null) {
            initialRate = rate;
        }
        this.spread = spread.setScale(4, HALF_EVEN);
        this.listener.accept(this);
    }

    /**
     * Returns the rate from one currency to the other. Base to CHF puts the spread on top of the
     * rate. CHF to base divides one by the rate less the spread, to six decimals. With rate 1.1
     * and spread 0.001, base to CHF gives 1.1011 and CHF to base gives 1/1.0989 = 0.910001. Any
     * other pair throws, including from equal to to.
     */
    public final BigDecimal convert(final Currency from, final Currency to) {
        if (from == baseCurrency && to == quoteCurrency) {
            return this.rate.multiply(BigDecimal.ONE.add(spread));
        } else if (from == quoteCurrency && to == baseCurrency) {
            return BigDecimal.ONE
                    .divide(this.rate.multiply(BigDecimal.ONE.subtract(spread)), 6, HALF_EVEN);
        } else {
            throw new RuntimeException("Wrong term");
        }
    }

    /**
     * The rate moves before the trend changes, so the trend picked here only shapes the next call.
     * The spread is passed through unchanged.
     */
    public final void advance() {
        // Drift is scaled on the first rate seen, bounded by the current trend
        final double drift = (initialRate.doubleValue() *
                picker.nextTruncatedGaussian(regime.minDrift, regime.maxDrift)) / 100000;
        // With initialRate 1.1 and a draw of 20, the rate rises by 0.00022. new BigDecimal(double)
        // keeps the double's full binary expansion until update rounds the result to six decimals.
        update(rate.add(new BigDecimal(drift)), spread);
        final Set<Map.Entry<Trend, Integer>> entries = transitions.get(regime).entrySet();

        // The next trend is drawn from the current trend's row, whose entries iterate in Trend
        // order.
        regime = picker.pickWeighted(entries, Map.Entry::getValue).getKey();
    }

    /**
     * Sets the bounds of the drift draw, in units of 1/100000 of the initial rate. Each STILL_
     * trend shares its bounds with its counterpart and differs only in the transition rows it
     * leads to.
     */
    enum Trend {
        STABLE(-2, 2),
        STILL_CRASHING(-20, 5),
        CRASHING(-20, 5),
        STILL_RISING(-5, 20),
        RISING(-5, 20);

        double minDrift;
        double maxDrift;

        Trend(final double min, final double max) {
            this.minDrift = min;
            this.maxDrift = max;
        }
    }

}
