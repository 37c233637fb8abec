package app.config;

/** The store's public key that signed purchases are checked against. None is given in this build. */
public abstract class KeyProvider {
	public static String getEncodedPublicKey() {
		// Always null here, so callers must cope with having no key.
		return null;
	}
}
