/*
 * Holds the exchange-rate quotes the simulation trades on. createQuotes builds four rates with
 * starting values, tick advances each of them, and convert finds the quote that covers a pair of
 * currencies. Listeners added here are passed to every rate as a callback.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class Market implements Tickable {

    // the quotes for that market
    List<ExchangeRate> quotes = new ArrayList<>();

    // Just to be used by the market
    private MarketProfile profile;

    // Listeners notified by the quotes of this market
    private List<Consumer<ExchangeRate>> listeners = new ArrayList<>();

    public Market(MarketProfile profile) {
        this.profile = profile;
    }

    /**
     * A quote matches when both its base and its quote currency are among the two requested, so
     * one quote serves both directions, and ExchangeRate.convert decides which way to apply it. A
     * RuntimeException is thrown when nothing matches, including any call made before
     * createQuotes.
     */
    final BigDecimal convert(Currency base, Currency counter) {
        ExchangeRate quote = quotes.stream().filter(candidate -> {
            if (!(candidate.quoteCurrency == base || candidate.quoteCurrency == counter)) {
                return false;
            } else if (!(candidate.baseCurrency == base || candidate.baseCurrency == counter)) {
                return false;
            }
            return true;
        }).findAny().orElseThrow(() -> new RuntimeException());

        return quote.convert(base, counter);
    }

    public final void addListener(Consumer<ExchangeRate> listener) {
        this.listeners.add(listener);
    }

    private void notifyListeners(ExchangeRate exchangeRate) {
        this.listeners.forEach(listener -> listener.accept(exchangeRate));
    }

    @Override
    final public void tick() {
        this.quotes.forEach(ExchangeRate::advance);
    }

    /**
     * Must run before tick or convert. All four rates share the one RandomSource and profile, and
     * tick advances them in the order they are added here.
     */
    public final void createQuotes(RandomSource rng) {

        ExchangeRate eur = new ExchangeRate(Currency.EUR, rng, this::notifyListeners, profile);
        ExchangeRate usd = new ExchangeRate(Currency.USD, rng, this::notifyListeners, profile);
        ExchangeRate gbp = new ExchangeRate(Currency.GBP, rng, this::notifyListeners, profile);
        ExchangeRate jpy = new ExchangeRate(Currency.JPY, rng, this::notifyListeners, profile);

        // adding initial value
        eur.update(new BigDecimal(1.09), new BigDecimal(0.001));
        usd.update(new BigDecimal(0.99), new BigDecimal(0.001));
        gbp.update(new BigDecimal(1.27), new BigDecimal(0.0005));
        jpy.update(new BigDecimal(0.0091), new BigDecimal(0.003));


        quotes.add(eur);
        quotes.add(usd);
        quotes.add(gbp);
        quotes.add(jpy);
    }
}
