/*
 * Tests the pieces below the simulator directly: one ExchangeRate's conversions, the Market's
 * conversions after createQuotes with seed 1 under SOMETHING, the Wallet's sell and buy with their
 * fees, LogBook status from its ticks, and the bounds of RandomSource's truncated Gaussian.
 * Amounts are compared with compareTo, so a scale difference such as 1000 against 1000.00 does not
 * fail a check.
 */
package com.mivetix.lauzhack.evolution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.Trade;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class MarketRulesTest {

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    /**
     * The same profile and seed on every call, so each test sees the same quotes.
     */
    private static Market market() {
        Market market = new Market(MarketProfile.SOMETHING);
        market.createQuotes(new RandomSource(1));
        return market;
    }

    @Test
    void exchangeRateConvertsBetweenItsCurrencyAndChfOnly() {
        ExchangeRate eur = new ExchangeRate(Currency.EUR, new RandomSource(1), r -> {}, MarketProfile.SOMETHING);
        // With rate 1.1 and spread 0.01, EUR to CHF is 1.1 × 1.01 = 1.111. CHF to EUR is 1 / (1.1
        // × 0.99) = 0.918274 at six places.
        eur.update(new BigDecimal("1.1"), new BigDecimal("0.01"));

        assertAmount("1.111", eur.convert(Currency.EUR, Currency.CHF));
        assertAmount("0.918274", eur.convert(Currency.CHF, Currency.EUR));
        // A pair without CHF on one side is rejected.
        RuntimeException e = assertThrows(RuntimeException.class, () -> eur.convert(Currency.EUR, Currency.USD));
        assertEquals("Wrong term", e.getMessage());
    }

    @Test
    void marketConvertsOnlyPairsThatAQuoteCovers() {
        Market market = market();

        // 0.99 × 1.001 = 0.990990 and 1 / (0.99 × 0.999) = 1.011112. EUR to USD needs a cross rate
        // that no single quote covers.
        assertAmount("0.990990", market.convert(Currency.USD, Currency.CHF));
        assertAmount("1.011112", market.convert(Currency.CHF, Currency.USD));
        assertThrows(RuntimeException.class, () -> market.convert(Currency.EUR, Currency.USD));
    }

    @Test
    void walletSellsClientTradesAndBuysForTheBBook() {
        Market market = market();
        LogBook logBook = new LogBook(market, "test", 1, MarketProfile.SOMETHING);
        Wallet wallet = new Wallet(market, logBook);
        for (Currency c : Currency.values()) {
            wallet.setBalance(c, BigDecimal.ZERO);
        }
        // Only CHF is funded and every other balance starts at zero, so the sign of each movement
        // is visible.
        wallet.setBalance(Currency.CHF, new BigDecimal(20000));

        // A client trade takes the base, pays its converted value in the term and earns 10 CHF.
        wallet.sell(new Trade(Currency.USD, Currency.CHF, new BigDecimal(1000)));
        assertAmount("-1000.00", wallet.balances.get(Currency.USD));
        // 20000 + 1000 × 0.990990 + 10 = 21000.99.
        assertAmount("21000.99", wallet.balances.get(Currency.CHF));

        // CHF as base: 1000 CHF become 1011.11 USD.
        wallet.sell(new Trade(Currency.CHF, Currency.USD, new BigDecimal(1000)));
        // -1000 + 1000 × 1.011112 = 11.11 at two places; CHF loses 1000 and gains the 10 fee.
        assertAmount("11.11", wallet.balances.get(Currency.USD));
        assertAmount("20010.99", wallet.balances.get(Currency.CHF));

        // A B-Book trade goes the other way and costs 100 CHF.
        wallet.buy(new Trade(Currency.EUR, Currency.CHF, new BigDecimal(100)));
        assertAmount("100.00", wallet.balances.get(Currency.EUR));
        // 100 EUR cost 109.11 CHF here, plus the 100 fee: 20010.99 - 109.11 - 100 = 19801.88.
        assertAmount("19801.88", wallet.balances.get(Currency.CHF));
    }

    @Test
    void statusIsPoorOnALossAndFailedOnAnyNegativeBalance() throws Exception {
        Market market = market();
        LogBook logBook = new LogBook(market, "test", 1, MarketProfile.SOMETHING);
        Wallet wallet = new Wallet(market, logBook);
        // Links the log book to this wallet so each tick records its balances.
        logBook.setBank(wallet);
        wallet.setBalance(Currency.CHF, new BigDecimal(1000));
        logBook.tick();
        wallet.setBalance(Currency.CHF, new BigDecimal(1100));
        logBook.tick();
        logBook.computeGains();
        // CHF rose from 1000 to 1100, a gain.
        assertEquals("SUCCESS", status(logBook));

        wallet.setBalance(Currency.CHF, new BigDecimal(900));
        logBook.tick();
        logBook.computeGains();
        // The latest CHF of 900 is below the first 1000, a loss.
        assertEquals("POOR", status(logBook));

        // One tick with USD at -1 makes the run FAILED even though it ends at a CHF gain of 5000;
        // later ticks do not clear it.
        wallet.setBalance(Currency.USD, new BigDecimal(-1));
        logBook.tick();
        wallet.setBalance(Currency.USD, BigDecimal.ZERO);
        wallet.setBalance(Currency.CHF, new BigDecimal(5000));
        logBook.tick();
        logBook.computeGains();
        assertEquals("FAILED", status(logBook));
    }

    private static String status(LogBook logBook) throws Exception {
        return new ObjectMapper().readTree(logBook.asJson(false)).get("status").asText();
    }

    @Test
    void truncatedGaussianStaysStrictlyBetweenItsBounds() {
        RandomSource random = new RandomSource(42);
        for (int i = 0; i < 100000; i++) {
            // 100000 draws with seed 42 check that both bounds are exclusive.
            double value = random.nextTruncatedGaussian(0, 3.5);
            assertTrue(value > 0 && value < 3.5, "out of bounds: " + value);
        }
    }
}
