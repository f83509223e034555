/*
 * Builds one simulation run from six command-line arguments and runs it with a B-Book that counts
 * its callbacks and buys back each client trade through the Bank it is handed. It then prints the
 * counts and the log book. onTrade uses the bank field, so setBank must have been called before
 * any trade arrives.
 */
import com.mivetix.lauzhack.evolution.MivetixEvolutionBuilder;
import com.mivetix.lauzhack.evolution.api.BBook;
import com.mivetix.lauzhack.evolution.api.Bank;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.MivetixEvolution;
import com.mivetix.lauzhack.evolution.api.Price;
import com.mivetix.lauzhack.evolution.api.Trade;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A caller of the library: a B-Book that buys back each client trade, run once.
 * Arguments: output directory, team, seed, profile, steps, interval in milliseconds.
 */
public class Example {

    static final class CountingBBook implements BBook {
        /**
         * Atomic counters, because the callbacks may run on a thread other than main, and main
         * reads the counts only after run returns.
         */
        final AtomicInteger inits = new AtomicInteger();
        final AtomicInteger prices = new AtomicInteger();
        final AtomicInteger trades = new AtomicInteger();
        private Bank bank;

        @Override
        public void onInit() {
            inits.incrementAndGet();
        }

        @Override
        public void onTrade(final Trade trade) {
            trades.incrementAndGet();
            // Hedges the client trade by buying the same quantity back.
            bank.buy(new Trade(trade.base, trade.term, trade.quantity));
        }

        @Override
        public void onPrice(final Price p) {
            prices.incrementAndGet();
        }

        @Override
        public void setBank(final Bank bank) {
            this.bank = bank;
        }
    }

    public static void main(final String[] args) {
        final CountingBBook bBook = new CountingBBook();
        // Arguments are read by position. args[2], args[4] and args[5] must parse as integers and
        // args[3] must match a MarketProfile constant name exactly, or valueOf throws before any
        // run. Fewer than six arguments throws ArrayIndexOutOfBoundsException.
        final MivetixEvolution evolution = new MivetixEvolutionBuilder()
                .filePath(args[0])
                .team(args[1])
                .seed(Integer.valueOf(args[2]))
                .profile(MarketProfile.valueOf(args[3]))
                .steps(Integer.valueOf(args[4]))
                .interval(Integer.valueOf(args[5]))
                .bBook(bBook)
                .build();
        evolution.run();
        // String concatenation calls AtomicInteger.toString, which prints the current count.
        System.out.println("onInit: " + bBook.inits + ", onPrice: " + bBook.prices + ", onTrade: " + bBook.trades);
        System.out.println(evolution.logBook());
    }
}
