package concurrency;

/**
 * Exposes an activity check and the settings the scope was built with.
 */
public interface Scope {
    boolean isActive();

    Settings2 getSettings();
}
