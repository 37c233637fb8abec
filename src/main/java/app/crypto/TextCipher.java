package app.crypto;

/**
 * The cipher of the strings that the code hides (UiUtils' probe hosts, PlayerPrefsFragment's lookup
 * value). By the project's rules nothing hidden is decoded here: both calls give no text (null), and
 * their callers take that as "nothing to use".
 */
public final class TextCipher {
	public static String decrypt(String encoded, byte[] key) {
		return null;
	}

	/**
	 * Like decrypt, this gives null for every input.
	 */
	public static String decipher(String encoded, byte[] key) {
		return null;
	}
}
