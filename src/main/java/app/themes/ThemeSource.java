package app.themes;

/** A theme preset: a built-in one (Light, Dark, ...) or one the user saved under a name. */
public class ThemeSource {
	public final String name;
	public final boolean saved;

	public ThemeSource(String name, boolean saved) {
		this.name = name;
		this.saved = saved;
	}

	/** The built-in preset of that name. */
	public static ThemeSource resolve(String name) {
		return new ThemeSource(name, false);
	}

	/** Reads the form that toString() writes ("1:name" saved, "0:name" built in); null gives null. */
	public static ThemeSource fromString(String text) {
		// Needs a one-character flag, then ':'. Any flag but '1' reads as built in, e.g. "0:Dark".
		if (text == null || text.length() < 2 || text.charAt(1) != ':') return null;
		return new ThemeSource(text.substring(2), text.charAt(0) == '1');
	}

	@Override
	public String toString() {
		return (saved ? "1:" : "0:") + name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ThemeSource && ((ThemeSource) other).saved == saved && ((ThemeSource) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		// A saved and a built-in preset of the same name hash apart, in step with equals.
		return name.hashCode() * 2 + (saved ? 1 : 0);
	}
}
