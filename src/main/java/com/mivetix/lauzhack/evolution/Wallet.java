package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.Bank;
import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.Trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The player's balances. applyTrade reads the balances of the base, the term and CHF, so all three
 * must be set beforehand.
 */
final class Wallet implements Bank {

    // Stores balances per currency.
    Map<Currency, BigDecimal> balances = new ConcurrentSkipListMap<>();

    // Useful to compute the rates
    private Market market;

    // For logging purpose
    private LogBook logBook;

    public Wallet(Market market, LogBook logBook) {
        this.market = market;
        this.logBook = logBook;
    }

    final public void setBalance(Currency currency, BigDecimal balance) {
        this.balances.put(currency, balance);
    }

    final public void sell(Trade trade) {
        applyTrade(trade, false);
    }

    /**
     * The player's own trade. It is logged as a B-book trade and applied reversed: the base grows,
     * the term shrinks, and a 100 CHF fee is charged.
     */
    @Override
    final public void buy(Trade trade) {
        logBook.logBBookTrade(trade);
        applyTrade(trade, true);
    }

    private void applyTrade(Trade trade, boolean revert) {

        // -1 when reverted and +1 otherwise. Every amount below is multiplied by this sign.
        final BigDecimal sign = revert ? BigDecimal.ONE.negate() : BigDecimal.ONE;

        // reduce the "base" by the amount of the trade
        BigDecimal baseQuantity = this.balances.get(trade.base).subtract(trade.quantity.multiply(sign)).setScale(2, RoundingMode.HALF_EVEN);

        // add the converted amount to the term
        BigDecimal toConvert = this.market.convert(trade.base, trade.term);
        BigDecimal converted = trade.quantity.multiply(toConvert).multiply(sign);
        BigDecimal currentTermQuantity = this.balances.get(trade.term);
        BigDecimal newTermQuantity = currentTermQuantity.add(converted).setScale(2, RoundingMode.HALF_EVEN);

        // apply to wallet
        this.balances.put(trade.base, baseQuantity);
        this.balances.put(trade.term, newTermQuantity);

        if (revert) {
            // charge the player 100 CHF for a trade
            this.balances.put(Currency.CHF, balances.get(Currency.CHF).subtract(new BigDecimal(100)));
        } else {
            this.balances.put(Currency.CHF, balances.get(Currency.CHF).add(BigDecimal.TEN));
        }

    }

    /**
     * Returns (largest, smallest) non-CHF position valued in CHF with its base quote rate. A
     * currency without a quote is skipped. On ties the first currency in declaration order wins.
     * Both are null when nothing qualifies.
     */
    final public Pair<Currency, Currency> findExtremeCurrencies() {
        BigDecimal maxPosition = null;
        BigDecimal minPosition = null;
        Currency maxCurrency = null;
        Currency minCurrency = null;

        for(Map.Entry<Currency, BigDecimal> balance : balances.entrySet()) {
            Currency baseCurrency = balance.getKey();
            BigDecimal baseAmount = balance.getValue();

            // Excluding the CHF balances
            if (baseCurrency != Currency.CHF) {

                ExchangeRate exchangeRate = this.market.quotes.stream().filter(quote -> {
                    if (quote.baseCurrency == baseCurrency) {
                        return true;
                    }
                    return false;
                }).findAny().orElse(null);
                if (exchangeRate == null) {
                    System.out.println("Warning, not quote found for " + baseCurrency);
                    continue;
                }

                // Converting pair amount to CHF
                BigDecimal amountInCHF = baseAmount.multiply(exchangeRate.rate).setScale(2, RoundingMode.HALF_EVEN);

                // finding the extreme positions
                if (maxPosition == null || amountInCHF.compareTo(maxPosition) > 0) {
                    maxCurrency = baseCurrency;
                    maxPosition = amountInCHF;
                }
                if (minPosition == null || amountInCHF.compareTo(minPosition) < 0) {
                    minCurrency = baseCurrency;
                    minPosition = amountInCHF;
                }
            }
        }

        return Pair.of(maxCurrency, minCurrency);
    }
}
