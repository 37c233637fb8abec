package store;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which cannot be had here. It has no store behind
 * it: it lists no offers, starts no purchase and answers unpaid. Only a test's own call to
 * setPaid changes that answer.
 */
public final class BillingService {
	/** Response codes of the store: 0 OK, 3 billing unavailable. */
	public static final int OK = 0;
	public static final int BILLING_UNAVAILABLE = 3;

	private static boolean paid;

	private BillingService() {
	}

	/** For tests only: makes the store answer that the user holds a paid purchase. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Whether the user holds a paid purchase of the unlock. */
	public static boolean isPaid() {
		return paid;
	}

	/** Offers of the store; here none. */
	public static List<Offer> queryOffers() {
		return new ArrayList<>();
	}

	/** Whether the store sells subscriptions here; it does not. */
	public static boolean isSubscriptionSupported() {
		return false;
	}

	/** Starts the store's purchase screen for an offer; with no store nothing is bought. */
	public static int launchPurchase(Activity activity, String productId, String offerToken) {
		return BILLING_UNAVAILABLE;
	}

	/** One offer of the store. */
	public static final class Offer {
		public String productId, offerToken, price, billingPeriod;
		public boolean subscription;
		public long priceMicros;
	}
}
