package ads;

/** Asks for the status check that follows each ad load (AdManager). */
public interface AdRequester {
	/**
	 * Called once after each ad load, as AdManager asks.
	 */
	void requestAd();
}
