package com.mivetix.lauzhack.evolution;

import java.util.Collection;
import java.util.Random;
import java.util.function.Function;

final class RandomSource {

    private Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /**
     * The result lies strictly between min and max. Draws are repeated until |g| < 3, and ±3 maps
     * onto the ends. For (0, 3.5), g = 0 gives 1.75.
     */
    final public double nextTruncatedGaussian(double min, double max) {
        double middle = (min + max)/2;
        double gaussFactor = -3.0;
        while(Math.abs(gaussFactor) >= 3.0) {
            gaussFactor = random.nextGaussian();
        }
        return (gaussFactor/6.0)*(max-min) + middle;
    }

    final public double nextDouble() {
        return random.nextDouble();
    }

    final public <E> E pickWeighted(Collection<? extends E> items, Function<E, Number> weight) {
        // the total of weights
        double totalWeight = items.stream().map(weight).mapToDouble(Number::doubleValue).sum();

        // We generate a random number between 0 and the total of weights.
        double number = this.random.nextDouble() * totalWeight;

        // Once we have this number, just remove the weight of each trader until we arrive to 0 or below.
        // This way we don't even need to compute a % on each item, especially once we have N traders.
        for (E item : items) {
            number -= weight.apply(item).doubleValue();
            if (number < 0) {
                return item;
            }
        }
        // Reached only when rounding leaves a remainder after all the weights. An empty collection
        // throws NoSuchElementException here.
        return items.iterator().next();
    }

}
