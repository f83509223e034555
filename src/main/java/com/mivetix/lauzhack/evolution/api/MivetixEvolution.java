package com.mivetix.lauzhack.evolution.api;

/**
 * Running this performs the simulation; logBook returns the same JSON that run writes.
 */
public interface MivetixEvolution extends Runnable {


    /**
     * @return the log book serialized as JSON
     */
    String logBook();

}
