package com.mivetix.lauzhack.evolution.api;

/**
 * To be implemented
 */
public interface BBook {

    /**
     * Each rate update calls onPrice; onTrade runs after treasury and journal.
     */
    void onInit();

    /**
     * Called by the infrastructure
     *
     * @param trade the trade that has been done by a client
     */
    void onTrade(final Trade trade);

    /**
     * @param p the new exchange rate
     */
    void onPrice(final Price p);

    void setBank(final Bank bank);
}
