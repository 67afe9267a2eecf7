package random;

/** The process-wide {@link RandomProvider}. */
public final class RandomHolder {
    public static final RandomProvider DEFAULT = new RandomProvider();

    private RandomHolder() {
    }
}
