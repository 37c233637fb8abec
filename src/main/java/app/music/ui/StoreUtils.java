package app.music.ui;

public abstract class StoreUtils {
    public static boolean installedFromStore;

    /**
     * Exact, case-sensitive match; a null buildType throws NullPointerException.
     */
    public static boolean isInstalledFrom(final String buildType) {
        return buildType.equals("googlePlayStore");
    }
}
