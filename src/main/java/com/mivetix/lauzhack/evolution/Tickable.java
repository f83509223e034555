/*
 * Callback that TickScheduler invokes once per tick, in registration order.
 */
package com.mivetix.lauzhack.evolution;

interface Tickable {
    void tick();
}
