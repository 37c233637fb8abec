package concurrency;

public final class ScopeImpl implements Scope {

    private final Settings2 settings;

    public ScopeImpl(Settings2 settings) {
        this.settings = settings;
    }

    @Override
    public boolean isActive() {
        // Always returns false. The settings have no effect on it.
        return false;
    }

    @Override
    public Settings2 getSettings() {
        // Returns the settings object exactly as passed to the constructor.
        return settings;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
