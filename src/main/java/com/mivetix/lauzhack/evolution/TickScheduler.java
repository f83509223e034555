/*
 * Runs a fixed number of ticks. Each tick waits the given interval, then calls every registered
 * Tickable in the order it was registered.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.MarketProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class TickScheduler {

    private List<Tickable> tickables = new ArrayList<>();
    private Integer tickCount;
    private Integer tickIntervalMillis;

    public TickScheduler(final MarketProfile profile,
                         final Integer tickCount,
                         final Integer tickIntervalMillis) {
        this.tickCount = tickCount;
        this.tickIntervalMillis = tickIntervalMillis;
    }

    public final void register(final Tickable tickable) {
        tickables.add(tickable);
    }

    public final void runTicks() {
        try {
            for (int i = 0; i < tickCount; i++) {
                TimeUnit.MILLISECONDS.sleep(tickIntervalMillis);
                tickables.forEach(Tickable::tick);
            }
            // One extra second passes after the last tick before the method returns.
            TimeUnit.SECONDS.sleep(1);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

}
