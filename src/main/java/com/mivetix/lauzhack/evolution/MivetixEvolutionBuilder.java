package com.mivetix.lauzhack.evolution;

import com.mivetix.lauzhack.evolution.api.BBook;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.MivetixEvolution;

/**
 * Fluent builder in which every setter returns this. Nothing is validated here, and unset options
 * reach the simulator as null.
 */
public class MivetixEvolutionBuilder {

    /**
     * The directory where to push all results.
     */
    private String filePath;

    /**
     * The name of the team
     */
    private String team;

    /**
     * A seed to reproduce a run
     */
    private Integer seed;

    /**
     * The instance of the class that will be notified by the simulation
     */
    private BBook bBook;

    /**
     * The market profile
     */
    private MarketProfile profile;

    /**
     * The number of steps to launch. Optional.
     */
    private Integer steps;

    /**
     * The number of milliseconds to wait between each step
     */
    private Integer interval;

    /**
     * The name of the team. e.g. best.
     */
    public MivetixEvolutionBuilder team(String team) {
        this.team = team;
        return this;
    }

    /**
     * A seed is a reproducible source of random numbers.
     * Using the same seed always generates the same evolution.
     */
    public MivetixEvolutionBuilder seed(Integer seed) {
        this.seed = seed;
        return this;
    }

    /**
     * The passed instance will be notified by the evolution of the market and passed trades.
     * It can then receive and send orders.
     */
    public MivetixEvolutionBuilder bBook(BBook bBook) {
        this.bBook = bBook;
        return this;
    }

    /**
     * Choose a market profile.
     */
    public MivetixEvolutionBuilder profile(MarketProfile profile) {
        this.profile = profile;
        return this;
    }

    /**
     * Set the maximum number of steps to run. Optional.
     */
    public MivetixEvolutionBuilder steps(Integer steps) {
        this.steps = steps;
        return this;
    }

    /**
     * Set the delay in milliseconds to wait between each simulation step.
     */
    public MivetixEvolutionBuilder interval(Integer interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The directory where traces will be written.
     * Optional.
     */
    public MivetixEvolutionBuilder filePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /**
     * This create the instance.
     */
    public MivetixEvolution build() {
        // The arguments are passed positionally, so their order must match the EvolutionSimulator
        // constructor.
        return new EvolutionSimulator(filePath, team, seed, bBook, profile, steps, interval);
    }


}
