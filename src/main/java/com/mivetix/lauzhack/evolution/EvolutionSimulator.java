/*
 * Builds and runs one seeded market simulation. The constructor resolves the profile and wires up
 * a shared Wallet, a LogBook, a Trader and a Market. It also wraps the B-Book so that it receives
 * every trade and every price change. On each scheduled tick the Market moves first, then the
 * Trader acts, then the LogBook records, in registration order. run brackets those ticks with the
 * B-Book start and stop and the journal wrap-up, then writes the log book to a file as JSON.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.BBook;
import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.Price;
import com.mivetix.lauzhack.evolution.api.MivetixEvolution;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import static com.mivetix.lauzhack.evolution.api.MarketProfile.*;

final class EvolutionSimulator implements MivetixEvolution {
    private LogBook journal;
    private TickScheduler tickScheduler;
    private Market feed;
    private Wallet treasury;
    private Trader orderFlow;
    private AsyncBBook asyncBBook;
    private RandomSource randomizer;
    private String outputPath;

    public EvolutionSimulator(final String saveFilePath,
                              final String team,
                              final Integer seed,
                              final BBook bBook,
                              final MarketProfile profile,
                              final Integer tickCount,
                              final Integer tickIntervalMillis) {
        randomizer = new RandomSource(seed);
        // A RANDOM profile is replaced by a weighted draw over the five concrete profiles. The
        // weights sum to 23, with STARTUP at 10. The TreeMap keeps enum order, so the same seed
        // draws the same profile.
        final MarketProfile actualProfile = profile == RANDOM ?
            randomizer.pickWeighted(new TreeMap<MarketProfile, Integer>(){{
                put(SOMETHING, 1);
                put(POC, 2);
                put(IT_WORKS, 5);
                put(STARTUP, 10);
                put(UNICORN, 5);
            }}.entrySet(), Map.Entry::getValue).getKey() : profile;
        // The file name carries the requested profile, so a RANDOM run is saved as ..._RANDOM.json
        // whatever profile was drawn.
        outputPath = saveFilePath + "/SQEvolution_" + team + "_" + seed + "_" + profile + ".json";
        tickScheduler = new TickScheduler(actualProfile, tickCount, tickIntervalMillis);
        asyncBBook = new AsyncBBook(bBook);
        feed = new Market(actualProfile);
        journal = new LogBook(feed, team, seed, profile);
        treasury = new Wallet(feed, journal);
        // LogBook and Wallet each need the other, so the bank is set only after both exist.
        journal.setBank(treasury);
        asyncBBook.setBank(treasury);
        orderFlow = new Trader(randomizer, actualProfile, feed, treasury);

        tickScheduler.register(feed);
        tickScheduler.register(orderFlow);
        tickScheduler.register(journal);

        orderFlow.addListener(treasury::sell);
        orderFlow.addListener(journal::logTrade);
        orderFlow.addListener(asyncBBook::onTrade);

        // Feed to the B-Book
        feed.addListener(r -> asyncBBook.onPrice(new Price(r.baseCurrency, r.quoteCurrency, r.rate, r.spread)));

        // Treasury initial money
        treasury.setBalance(Currency.CHF, new BigDecimal(20000000 ));
        // Only CHF starts funded, with 20,000,000; the other four currencies start at zero.
        treasury.setBalance(Currency.EUR, BigDecimal.ZERO);
        treasury.setBalance(Currency.GBP, BigDecimal.ZERO);
        treasury.setBalance(Currency.JPY, BigDecimal.ZERO);
        treasury.setBalance(Currency.USD, BigDecimal.ZERO);
        // Quotes are created last, once the B-Book price listener and the balances are in place,
        // using the same seeded source as the Trader.
        feed.createQuotes(randomizer);
    }

    @Override
    public final String logBook() {
        return journal.asJson(false);
    }

    @Override
    public final void run() {
        try {
            journal.tick();
            asyncBBook.onInit();
            tickScheduler.runTicks();
            asyncBBook.stop();
            journal.tick();
            journal.fillTradeGaps();
            journal.computeGains();
            // The file holds the same JSON that logBook returns, encoded with the platform default
            // charset. IOException is rethrown unchecked because run cannot declare it.
            Files.write(Paths.get(outputPath), journal.asJson(false).getBytes());
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
