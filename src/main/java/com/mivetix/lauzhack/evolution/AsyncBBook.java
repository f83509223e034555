/*
 * Wraps a BBook so that its price, init and trade callbacks run on a cached thread pool rather
 * than on the caller's thread, while setBank is passed straight through.
 */
package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.BBook;
import com.mivetix.lauzhack.evolution.api.Bank;
import com.mivetix.lauzhack.evolution.api.Price;
import com.mivetix.lauzhack.evolution.api.Trade;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AsyncBBook implements BBook {

    private BBook delegate;

    private ExecutorService executor;

    public AsyncBBook(BBook delegate) {
        this.executor = Executors.newCachedThreadPool();
        this.delegate = delegate;
    }

    final public void stop() {
        // Interrupts callbacks that are running and drops queued ones; any callback submitted
        // after this is rejected by the executor.
        executor.shutdownNow();
    }

    @Override
    final public void onPrice(Price price) {
        // The caller returns at once; with a cached pool, separate callbacks can run at the same
        // time and finish in any order.
        this.executor.submit(() -> {
            delegate.onPrice(price);
        });
    }

    @Override
    final public void setBank(Bank bank) {
        delegate.setBank(bank);
    }

    @Override
    final public void onInit() {
        this.executor.submit(() -> {
           delegate.onInit();
        });
    }

    @Override
    final public void onTrade(Trade trade) {
        this.executor.submit(() -> {
            delegate.onTrade(trade);
        });
    }
}
