/*
 * Runs the simulator end to end through the builder, writing into a JUnit temporary directory, and
 * checks the JSON log book with Jackson. The tests cover the output file name, how many callbacks
 * arrive and on which thread, how a B-Book trade is logged and charged, and the length of each
 * per-entry array. They also run every market profile and pin fixed results for fixed seeds.
 * RecordingBBook fills thread-safe collections because callbacks run off the test thread and the
 * assertions read them afterwards.
 */
package com.mivetix.lauzhack.evolution;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.lauzhack.evolution.api.BBook;
import com.mivetix.lauzhack.evolution.api.Bank;
import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.MivetixEvolution;
import com.mivetix.lauzhack.evolution.api.Price;
import com.mivetix.lauzhack.evolution.api.Trade;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import static org.junit.jupiter.api.Assertions.*;

class EvolutionSimulatorTest {

    @TempDir
    Path dir;

    /**
     * Records each callback and the thread it ran on; hands onInit's trades to its Bank.
     */
    static class RecordingBBook implements BBook {
        /**
         * Trades to buy in onInit; List.of rejects null entries.
         */
        final List<Trade> initTrades;
        /**
         * Copy-on-write collections, since callbacks write on a pool thread and the test thread
         * reads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<Trade> trades = new CopyOnWriteArrayList<>();
        final Set<Thread> threads = new CopyOnWriteArraySet<>();
        Bank bank;

        RecordingBBook(Trade... initTrades) {
            this.initTrades = List.of(initTrades);
        }

        @Override
        public void onInit() {
            calls.add("init");
            threads.add(Thread.currentThread());
            // Buys go through the Bank given to setBank, so setBank must have run before onInit.
            initTrades.forEach(bank::buy);
        }

        @Override
        public void onTrade(final Trade trade) {
            trades.add(trade);
            threads.add(Thread.currentThread());
        }

        @Override
        public void onPrice(final Price p) {
            calls.add("price");
            threads.add(Thread.currentThread());
        }

        @Override
        public void setBank(final Bank bank) {
            this.bank = bank;
        }
    }

    /**
     * An interval of 1 keeps runs short. Every run writes into the same temporary directory, with
     * the file named from team, seed and profile.
     */
    private MivetixEvolution build(BBook bBook, int seed, MarketProfile profile, int steps) {
        return new MivetixEvolutionBuilder().filePath(dir.toString()).team("test").seed(seed)
                .bBook(bBook).profile(profile).steps(steps).interval(1).build();
    }

    private static JsonNode parse(String json) throws Exception {
        return new ObjectMapper().readTree(json);
    }

    @Test
    void runWritesTheLogBookToTheNamedFile() throws Exception {
        MivetixEvolution evolution = build(new RecordingBBook(), 7, MarketProfile.IT_WORKS, 5);
        evolution.run();

        // The name has the form SQEvolution_<team>_<seed>_<profile>.json; here that is team test,
        // seed 7 and profile IT_WORKS.
        Path file = dir.resolve("SQEvolution_test_7_IT_WORKS.json");
        assertTrue(Files.exists(file));
        assertEquals(evolution.logBook(), Files.readString(file));
    }

    @Test
    void bBookHearsInitPricesAndClientTradesOnThePool() throws Exception {
        RecordingBBook bBook = new RecordingBBook();
        MivetixEvolution evolution = build(bBook, 3, MarketProfile.STARTUP, 10);
        evolution.run();

        JsonNode log = parse(evolution.logBook());
        int clientTrades = 0;
        // trades holds one array per journal entry, so summing the sizes gives the total number of
        // client trades.
        for (JsonNode step : log.get("trades")) {
            clientTrades += step.size();
        }
        assertTrue(clientTrades > 0);
        assertEquals(1, bBook.calls.stream().filter("init"::equals).count());
        // Four quotes, each updated once when created and once per step.
        assertEquals(4 * 11, bBook.calls.stream().filter("price"::equals).count());
        // Each logged client trade reached onTrade exactly once.
        assertEquals(clientTrades, bBook.trades.size());
        // No callback ran on the test thread.
        assertFalse(bBook.threads.contains(Thread.currentThread()));
    }

    @Test
    void bBookTradeIsLoggedAndChargedTheFee() throws Exception {
        Trade trade = new Trade(Currency.USD, Currency.CHF, new BigDecimal(1000));
        // Zero steps, so the only trade is the onInit buy. It shows up at bBookTrades index 1, the
        // second of the two journal entries.
        MivetixEvolution evolution = build(new RecordingBBook(trade), 1, MarketProfile.SOMETHING, 0);
        evolution.run();

        JsonNode log = parse(evolution.logBook());
        JsonNode logged = log.get("bBookTrades").get(1).get(0);
        assertEquals("USD", logged.get("base").asText());
        assertEquals("CHF", logged.get("term").asText());
        // compareTo ignores scale, so 1000 matches a logged 1000.00.
        assertEquals(0, new BigDecimal(1000).compareTo(logged.get("quantity").decimalValue()));
        // 1000 USD at 0.99 with a 0.001 spread cost 990.99 CHF, plus the 100 CHF fee.
        assertEquals(0, new BigDecimal("1000.00").compareTo(log.get("buckets").get("USD").get(1).decimalValue()));
        // Matches a starting CHF balance of 20000000: subtracting 990.99 and 100 leaves
        // 19998909.01.
        assertEquals(0, new BigDecimal("19998909.01").compareTo(log.get("buckets").get("CHF").get(1).decimalValue()));
    }

    @Test
    void logBookHasStatusPerfAndOneEntryPerStep() throws Exception {
        MivetixEvolution evolution = build(new RecordingBBook(), 11, MarketProfile.POC, 4);
        evolution.run();

        JsonNode log = parse(evolution.logBook());
        assertTrue(Set.of("SUCCESS", "POOR", "FAILED").contains(log.get("status").asText()));
        // The journal ticks once before and once after the steps.
        int entries = 4 + 2;
        JsonNode gains = log.get("chfGain");
        assertEquals(entries, gains.size());
        // Gains start at zero, and perf is the last gain.
        assertEquals(0, BigDecimal.ZERO.compareTo(gains.get(0).decimalValue()));
        assertEquals(gains.get(entries - 1).decimalValue(), log.get("perf").decimalValue());
        assertEquals(entries, log.get("trades").size());
        assertEquals(entries, log.get("bBookTrades").size());
        // buckets and prices hold one array per currency, each with one value per journal entry.
        for (Currency c : Currency.values()) {
            assertEquals(entries, log.get("buckets").get(c.name()).size());
            assertEquals(entries, log.get("prices").get(c.name()).size());
        }
    }

    @Test
    void everyMarketProfileRuns() throws Exception {
        // The profile is part of the file name, so each profile's run writes a separate file in
        // the shared directory.
        for (MarketProfile profile : MarketProfile.values()) {
            build(new RecordingBBook(), 5, profile, 3).run();

            Path file = dir.resolve("SQEvolution_test_5_" + profile + ".json");
            assertEquals(profile.name(), parse(Files.readString(file)).get("profile").asText());
        }
    }

    @Test
    void sameSeedAndProfileGiveTheSameRunInAnyProgram() throws Exception {
        // Fixed results: neither an unseeded draw nor the hash order of enum keys, which differs
        // from one program to the next, may reach a run.
        MivetixEvolution random = build(new RecordingBBook(), 9, MarketProfile.RANDOM, 20);
        MivetixEvolution unicorn = build(new RecordingBBook(), 9, MarketProfile.UNICORN, 20);
        random.run();
        unicorn.run();

        JsonNode log = parse(random.logBook());
        JsonNode prices = log.get("prices");
        // Index 21 is the last of the 22 entries (20 steps plus two ticks); a different EUR price
        // there shows the run moved.
        assertNotEquals(prices.get("EUR").get(0), prices.get("EUR").get(21));
        // assertEquals uses BigDecimal.equals, which also compares scale, so perf must carry
        // exactly two decimals.
        assertEquals(new BigDecimal("3622.23"), log.get("perf").decimalValue());
        assertEquals(new BigDecimal("8463.17"), parse(unicorn.logBook()).get("perf").decimalValue());
    }
}
