/*
 * Stores and loads colour presets. Built-in names get their colours generated again on every load,
 * while saved presets live as strings in a private preferences file keyed by preset name.
 * ThemeSource's saved flag picks which of the two paths loadColors takes. rename, deleteTheme and
 * loadAll keep saved names apart from the built-in list.
 */
package app.themes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import app.diff.ThemeColors;
import app.util.AppPrefs;
import mr.dzianis.music_player.App;

/**
 * The saved colour presets: one entry per name in the "themes" preferences file, its 63 colours as
 * comma-separated hex. The built-in presets are generated from ThemeColors.
 */
public abstract class ThemeStorage {

    private static SharedPreferences prefs() {
        return App.instance().getSharedPreferences("themes", Context.MODE_PRIVATE);
    }

    public static int[] loadColors(ThemeSource source) {
        if (source == null) return null;
        // Built-in presets are never read from preferences; their colours are rebuilt on each
        // call.
        if (!source.saved) {
            return builtInColors(source.name);
        }
        String value = prefs().getString(source.name, null);
        if (value == null) return null;
        String[] parts = value.split(",");
        int[] colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parsed as a long and then narrowed, because an opaque colour is above
            // Integer.MAX_VALUE. For example, "ff112233" parses to 4279312947, and the cast gives
            // 0xff112233, where Integer.parseInt would throw.
            colors[i] = (int) Long.parseLong(parts[i], 16);
        }
        return colors;
    }

    private static int[] builtInColors(String name) {
        String[] names = ThemeColors.themeNames();
        if (name == null || !isBuiltIn(name)) return null;
        // The boolean is true only for the first built-in name. The third name then has six slots
        // overwritten below.
        int[] colors = ThemeColors.buildColors(AppPrefs.defaultThemeColor, name.equals(names[0]));
        if (name.equals(names[2])) {
            // OLED: the dark palette on black backgrounds.
            for (int slot : new int[] {17, 18, 27, 37, 51, 52}) colors[slot] = 0xff000000;
        }
        return colors;
    }

    private static boolean isBuiltIn(String name) {
        for (String builtIn : ThemeColors.themeNames()) {
            if (builtIn.equals(name)) return true;
        }
        return false;
    }

    public static boolean saveThemeColors(String name, int[] colors) {
        if (!isValidName(name)) return false;
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) value.append(',');
            // toHexString drops leading zeros, so 0x0000ff is stored as "ff", which loadColors
            // parses back to the same value.
            value.append(Integer.toHexString(colors[i]));
        }
        return prefs().edit().putString(name, value.toString()).commit();
    }

    public static boolean isValidName(String name) {
        // Only a trimmed copy is tested; the name is stored as given, spaces included. Since
        // saveThemeColors is the only writer here and it rejects built-in names, loadAll never
        // lists a name twice.
        return name != null && !name.trim().isEmpty() && !isBuiltIn(name);
    }

    /** Saves the preset's colours under the new name (a saved one loses its old name); null on failure. */
    public static ThemeSource rename(ThemeSource source, String name) {
        int[] colors = loadColors(source);
        if (colors == null || !saveThemeColors(name, colors)) return null;
        // The new name is written before the old one is removed, so a failed save leaves the
        // preset where it was. Renaming to the same name keeps it.
        if (source.saved && !name.equals(source.name)) prefs().edit().remove(source.name).commit();
        return new ThemeSource(name, true);
    }

    public static boolean deleteTheme(ThemeSource source) {
        // Built-in presets and names missing from the file give false, and preferences are left
        // untouched.
        return source.saved && prefs().contains(source.name) && prefs().edit().remove(source.name).commit();
    }

    /** The built-in presets, then the saved ones by name. */
    public static List<ThemeSource> loadAll() {
        List<ThemeSource> all = new ArrayList<>();
        for (String name : ThemeColors.themeNames()) all.add(ThemeSource.resolve(name));
        // TreeSet orders keys by String.compareTo, so "Zed" sorts before "apple".
        for (String name : new TreeSet<>(prefs().getAll().keySet())) all.add(new ThemeSource(name, true));
        return all;
    }
}
