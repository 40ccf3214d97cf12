// Stand-in for the game's RandomSource (net.minecraft.util): only what CoolCatLib calls.
package net.minecraft.util;

import java.util.Random;

/**
 * Backs create() with java.util.Random, where the game's uses its own legacy generator.
 */
public interface RandomSource {
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();
}
