/*
 * Generates the client trades of the simulation. Each tick draws a trade count, then for each
 * trade picks a currency by weight, draws a quantity within that currency's range and makes a
 * trade of it against CHF. shouldInvert may flip that trade into CHF against the picked currency,
 * sized through the market's conversion. Every trade goes to the registered listeners, and the
 * weights, ranges and flip rule all depend on the market profile.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.Trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

final class Trader implements Tickable {

    private MarketProfile profile;

    private Market market;

    private Wallet wallet;

    // the trader random source
    private RandomSource random;

    // Listeners notified of each trade generated here
    private List<Consumer<Trade>> listeners = new CopyOnWriteArrayList<>();

    // Stores the states of each currency market. 4 currencies, 4 states
    private Map<Currency, CurrencyState> currencyStates = new ConcurrentSkipListMap<>();

    /**
     * Running per-currency amount, used only by the SOMETHING rule in shouldInvert.
     */
    private Map<Currency, BigDecimal> pendingAmounts = new ConcurrentHashMap<>();

    public Trader(RandomSource rng, MarketProfile profile, Market market, Wallet wallet) {
        this.random = rng;
        this.profile = profile;
        this.market = market;
        this.wallet = wallet;

        // Weights are 10, 10, 5 and 2 in every profile, so USD and EUR are each picked with
        // probability 10/27, GBP 5/27 and JPY 2/27; only the quantity ranges differ. RANDOM shares
        // the SOMETHING and POC ranges. States are kept in Currency order, so a seed reproduces
        // the same picks.
        switch (this.profile) {
            case IT_WORKS:
                putCurrencyState(Currency.USD, 10.0, 10.0 * 10000, 100);
                putCurrencyState(Currency.EUR, 10.0, 9.1 * 10000, 91);
                putCurrencyState(Currency.GBP, 5.0, 7.8 * 10000, 78);
                putCurrencyState(Currency.JPY, 2.0, 110 * 100000, 11000);
                break;
            case RANDOM:
            case SOMETHING:
            case POC:
                putCurrencyState(Currency.USD, 10.0, 10.0 * 1000, 10);
                putCurrencyState(Currency.EUR, 10.0, 9.1 * 1000, 9);
                putCurrencyState(Currency.GBP, 5.0, 7.8 * 1000, 7);
                putCurrencyState(Currency.JPY, 2.0, 110 * 10000, 1100);
                break;
            case STARTUP:
                putCurrencyState(Currency.USD, 10.0, 10.0 * 30000, 100);
                putCurrencyState(Currency.EUR, 10.0, 271000.0, 91);
                putCurrencyState(Currency.GBP, 5.0, 218000.0, 78);
                putCurrencyState(Currency.JPY, 2.0, 3.1E07, 11000);
                break;
            case UNICORN:
                putCurrencyState(Currency.USD, 10.0, 10.0 * 100000, 100);
                putCurrencyState(Currency.EUR, 10.0, 9.1 * 100000, 91);
                putCurrencyState(Currency.GBP, 5.0, 7.8 * 100000, 78);
                putCurrencyState(Currency.JPY, 2.0, 110 * 1000000, 11000);
        }

    }

    @Override
    public final void tick() {

        // Generating some number of trades for this tick
        double minTrades = 0.0;
        double maxTrades = 3.5;

        // The draw lies strictly between 0 and 3.5 and is cut down to an int, so a tick makes 0 to
        // 3 trades; for example, 1.75 gives one trade. Each quantity also falls strictly inside
        // its currency's range: for USD under IT_WORKS, a centred draw gives 50050, the midpoint
        // of 100 and 100000.
        IntStream.range(0, (int)this.random.nextTruncatedGaussian(minTrades, maxTrades)).forEach(c -> {

            // Picking currency
            CurrencyState randomCurrencyState = this.random.pickWeighted(this.currencyStates.values(), s -> s.weight);

            // Picking amount
            BigDecimal quantity = new BigDecimal(this.random.nextTruncatedGaussian(randomCurrencyState.minQuantity, randomCurrencyState.maxQuantity));

            // Call the listeners, reversed or not
            Trade trade = new Trade(randomCurrencyState.currency, Currency.CHF, quantity);

            // some trade are inverted
            if (shouldInvert(trade)) {
                // The flipped trade has CHF as base and the picked currency as term. Its quantity
                // is the original quantity divided by the market's factor from CHF to that
                // currency, rounded half-even to 6 places.
                BigDecimal toConvert = this.market.convert(trade.term, trade.base);
                trade = new Trade(trade.term, trade.base, trade.quantity.divide(toConvert, 6, RoundingMode.HALF_EVEN));
            }

            // The lambda needs an effectively final copy because trade may have been reassigned.
            Trade finalTrade = trade;
            // The copy-on-write list lets listeners be added while a tick is notifying, without a
            // ConcurrentModificationException.
            this.listeners.forEach(l -> l.accept(finalTrade));
        });
    }

    public final void addListener(Consumer<Trade> listener) {
        this.listeners.add(listener);
    }

    private void putCurrencyState(Currency currency, double weight, double maxQuantity, double minQuantity) {
        currencyStates.put(currency, new CurrencyState(currency, weight, maxQuantity, minQuantity));
    }

    final class CurrencyState {
        Currency currency;

        // Relative weight when picking the currency of a trade
        double weight;

        // Upper bound of the trade quantity
        double maxQuantity;

        // Lower bound of the trade quantity
        double minQuantity;

        public CurrencyState(Currency currency, double weight, double maxQuantity, double minQuantity) {
            this.currency = currency;
            this.weight = weight;
            this.maxQuantity = maxQuantity;
            this.minQuantity = minQuantity;
        }
    }

    /**
     * Synchronized, so concurrent calls on one Trader do not interleave their updates to
     * pendingAmounts. Each branch spends at most one random draw, so changing which branch a trade
     * takes shifts every later draw made for the seed.
     */
    private synchronized boolean shouldInvert(Trade trade) {
        Currency base = trade.base;
        BigDecimal amount = trade.quantity;
        ExchangeRate exchangeRate = this.market.quotes.stream().filter(quote -> quote.baseCurrency.equals(trade.base)).findAny().orElseThrow(null);
        if (exchangeRate == null) {
            if (this.random.nextDouble() > 0.5) {
                return true;
            } else {
                return false;
            }
        }


        switch (this.profile) {
            // Inverts while the running amount is positive, subtracting the trade; otherwise keeps
            // the trade and adds it. With quantities 500, 300, 200, 400 and 50: 500 is stored, cut
            // to 0 and inverted; 300 is kept, giving 300; 200 is inverted, giving 100; 400 is
            // inverted, giving -300; and 50 is kept, giving -250.
            case SOMETHING:
                // RULE 1 : we have that big chunk of a currency, we take one less !
                pendingAmounts.putIfAbsent(base, amount);
                BigDecimal currentAmount = pendingAmounts.get(base);
                if (currentAmount.compareTo(BigDecimal.ZERO) > 0) {
                    pendingAmounts.put(base, currentAmount.subtract(amount));
                    return true;
                } else {
                    pendingAmounts.put(base, currentAmount.add(amount));
                    return false;
                }
            case POC:
                if (this.random.nextDouble() < 0.5) {
                    return true;
                } else {
                    return false;
                }
            // A rising base currency is inverted 30% of the time, a crashing one 70%, and any
            // other regime 50%.
            case IT_WORKS:
                // check base currency is rising
                if (exchangeRate.regime.equals(ExchangeRate.Trend.RISING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_RISING)) {
                    if (this.random.nextDouble() < 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (exchangeRate.regime.equals(ExchangeRate.Trend.CRASHING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_CRASHING)) {
                    if (this.random.nextDouble() > 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (this.random.nextDouble() < 0.5) {
                        return true;
                    } else {
                        return false;
                    }
                }
            case STARTUP:
                // Same odds as IT_WORKS but with the STILL states swapped: RISING or
                // STILL_CRASHING inverts 30% of the time, CRASHING or STILL_RISING 70%.
                if (exchangeRate.regime.equals(ExchangeRate.Trend.RISING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_CRASHING)) {
                    if (this.random.nextDouble() < 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (exchangeRate.regime.equals(ExchangeRate.Trend.CRASHING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_RISING)) {
                    if (this.random.nextDouble() > 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (this.random.nextDouble() < 0.5) {
                        return true;
                    } else {
                        return false;
                    }
                }
            case UNICORN:
                // Left is the currency with the largest position valued in CHF, right the
                // smallest. With a single non-CHF position it is both, and the left branch wins.
                // When none qualifies, both are null and the trend rule below applies.
                Pair<Currency, Currency> currencies = wallet.findExtremeCurrencies();
                // The largest position is inverted 80% of the time, the smallest 20%; any other
                // currency falls through to the STARTUP odds.
                if (base == currencies.getLeft()) {
                    // we are trying to decrease our losses !
                    if (this.random.nextDouble() > 0.2) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (base == currencies.getRight()) {
                    // we are trying to double up our gains !
                    if (this.random.nextDouble() < 0.2) {
                        return true;
                    } else {
                        return false;
                    }
                }
                // Otherwise fall back to the trend-based rule
                if (exchangeRate.regime.equals(ExchangeRate.Trend.RISING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_CRASHING)) {
                    if (this.random.nextDouble() < 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (exchangeRate.regime.equals(ExchangeRate.Trend.CRASHING) || exchangeRate.regime.equals(ExchangeRate.Trend.STILL_RISING)) {
                    if (this.random.nextDouble() > 0.3) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (this.random.nextDouble() < 0.5) {
                        return true;
                    } else {
                        return false;
                    }
                }
            // RANDOM reaches this default, so its trades are never inverted.
            default: return false;
        }
    }
}
