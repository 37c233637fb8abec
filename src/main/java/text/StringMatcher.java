package text;

import java.text.Normalizer;
import java.util.Locale;

/** The search filter: whether a text contains the query, ignoring letter case and accents. */
public final class StringMatcher {
	public static boolean matches(String text, String query) {
		// A null text never matches. An empty query matches any other text.
		return text != null && fold(text).contains(fold(query));
	}

	private static String fold(String s) {
		// NFD splits accents into marks, which are then removed. For example, "É" becomes "e".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
	}
}
