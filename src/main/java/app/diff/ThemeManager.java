/*
 * Holds the current ThemeColors and pushes it to registered listeners whenever it is loaded,
 * replaced or edited. The constructor loads the trial preset through loadConfig, which falls back
 * step by step to a default palette, so config is set before any listener can be added. Every push
 * passes a color index and a shadow alpha along with the config. An index of -1 means all keys
 * changed, and ThemeTints.isAnyOf treats it as matching every key; updateColorAlpha passes the
 * single edited index instead. Dialogs register through the same listener list.
 */
package app.diff;

import androidx.appcompat.app.AppCompatActivity;

import app.themes.ThemeSource;
import app.themes.ThemeStorage;
import app.util.AppPrefs;
import app.util.ColorUtils;

public class ThemeManager {

    public interface ThemeListener {
        void onThemeChanged(ThemeColors themeConfig, int colorIndex, int shadowAlpha);
    }

    private final ListenerList listeners = new ListenerList(5);
    private ThemeColors config;

    public ThemeManager() {
        loadConfig(AppPrefs.getTrialPreset());
    }

    public static void applyTheme(AppCompatActivity activity) {
        activity.setTheme(ColorUtils.getAccentColor());
        ThemedLayoutFactory.install(activity);
    }

    /**
     * Walks the array from the end and skips null slots, so it accepts ListenerList's backing
     * array with its empty tail. If a listener removes itself during its callback, only entries
     * the loop has already passed shift down.
     */
    private void notifyListeners(ThemeColors themeConfig, int activeItemIndex, int shadowAlpha, ThemeListener... listeners) {
        for (int i = listeners.length; i-- > 0; ) {
            ThemeListener listener = listeners[i];
            if (listener == null) continue;
            listener.onThemeChanged(themeConfig, activeItemIndex, shadowAlpha);
        }
    }

    private void setConfig(ThemeColors themeConfig) {
        this.config = themeConfig;
        notifyListeners(themeConfig, -1, ThemeTints.shadowAlpha, listeners.getItems());
    }

    public void addListener(ThemeListener listener) {
        this.listeners.add(listener);
        // Only the new listener gets an immediate push, so it starts with the current theme
        // without notifying everyone else again.
        notifyListeners(this.config, -1, ThemeTints.shadowAlpha, listener);
    }

    public void setColors(int[] newColors) {
        this.config.setColors(newColors);
        notifyListeners(this.config, -1, ThemeTints.shadowAlpha, this.listeners.getItems());
    }

    public void updateColorAlpha(int oldIndex, int newIndex, int newAlpha) {
        this.config.setColor(oldIndex, newIndex, newAlpha);
        // Here the edited index and the new alpha replace the usual -1 and default shadow alpha,
        // so listeners can retint just that key.
        notifyListeners(this.config, oldIndex, newAlpha, this.listeners.getItems());
    }

    public ThemeColors getConfig() {
        return this.config;
    }

    public ThemeColors getThemeColors() {
        return getConfig();
    }

    public ThemeColors getCurrentColors() {
        return getConfig();
    }

    public ThemeColors getColors() {
        return getConfig();
    }

    public ThemeColors getTheme() {
        return getConfig();
    }

    public ThemeColors getPalette() {
        return getConfig();
    }

    public ThemeColors e() {
        return getConfig();
    }

    /** Open dialogs get theme pushes like any other listener while they are shown. */
    public void addDialog(ThemeListener dialog) {
        addListener(dialog);
    }

    public void removeDialog(ThemeListener dialog) {
        removeListener(dialog);
    }

    public void loadConfig(ThemeSource themeSource) {
        int[] primaryColors = null;
        if (themeSource != null) {
            primaryColors = ThemeStorage.loadColors(themeSource);
        }

        // Falls back to the first named theme when no source was given or its colors could not be
        // loaded. If that also yields null, a palette is built from the default color.
        if (primaryColors == null) {
            ThemeSource fallbackSource = ThemeSource.resolve(ThemeColors.themeNames()[0]);
            primaryColors = ThemeStorage.loadColors(fallbackSource);
        }

        ThemeColors themeConfig;
        if (primaryColors != null) {
            themeConfig = ThemeColors.fromColors(primaryColors);
        } else {
            themeConfig = ThemeColors.create(AppPrefs.defaultThemeColor, AppPrefs.isAllowed());
        }

        setConfig(themeConfig);
    }

    public void removeListener(ThemeListener listener) {
        this.listeners.remove(listener);
    }
}
