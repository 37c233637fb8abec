package app.consent.ui;

public final class SequenceCounter {

    /**
     * Starts at Integer.MIN_VALUE, so the full int range is available before wraparound.
     */
    private volatile int value = Integer.MIN_VALUE;

    /** Returns whether the given state equals the current value. */
    public final boolean matches(int state) {
        return state == value;
    }

    /** Returns the current value. */
    public final int current() {
        return value;
    }

    /** Increments the value and returns it. */
    public final int advance() {
        value++;
        return value;
    }
}
