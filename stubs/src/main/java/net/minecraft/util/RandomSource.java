// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.util;

import java.util.Random;

/** The game's random numbers; backed by java.util.Random here. */
public interface RandomSource {
    /**
     * The game's RandomSource also reseeds, forks and draws Gaussians; this stub has only the five
     * draws below.
     */
    static RandomSource m_216327_() {
        return new Impl(new Random());
    }

    static RandomSource m_216335_(long seed) {
        return new Impl(new Random(seed));
    }

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    final class Impl implements RandomSource {
        private final Random random;

        Impl(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}
