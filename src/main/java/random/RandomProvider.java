package random;

import java.util.Random;

/** Hands out one shared random source. */
public final class RandomProvider {
    private final Random random = new Random();

    public Random getRandom() {
        return random;
    }
}
