package app.security;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

import store.BillingService;

/**
 * The licence manager behind App.getSettings(): what the store offers for the premium unlock and
 * whether the user holds it. Premium jobs are unlocked by a purchase, by the trial while it runs
 * or, for a while, by a rewarded ad's reward.
 */
public class SecurityMonitor {

	/** One offer of the store, listed by the offer dialog. */
	public static class Report {
		/** Product id and offer token, handed to the store when the offer is picked. */
		public final String title, message;
		/** The price, and the billing period ("P1M", "P1Y") of a subscription. */
		public final String details, source;
		/** A subscription rather than a one-time purchase. */
		public final boolean critical;
		/** Sort order: the price in micros. */
		public final long timestamp;

		Report(String title, String message, String details, String source, boolean critical, long timestamp) {
			this.title = title;
			this.message = message;
			this.details = details;
			this.source = source;
			this.critical = critical;
			this.timestamp = timestamp;
		}
	}

	/** 0 the store answered, 2 the store is not connected, 3 waiting for the store. */
	private byte flags = 3;
	/**
	 * Replaced whole, never changed in place; getItems hands out copies.
	 */
	private List<Report> items = new ArrayList<>();
	private String label;
	/**
	 * Wall-clock ms until which a reward unlocks; 0 until a reward is granted.
	 */
	private long rewardUntil;

	public SecurityMonitor() {
		reset();
	}

	/** Asks the store again for its offers. */
	public void reset() {
		final List<Report> list = new ArrayList<>();
		for (BillingService.Offer o : BillingService.queryOffers()) {
			list.add(new Report(o.productId, o.offerToken, o.price, o.billingPeriod, o.subscription, o.priceMicros));
		}
		// The new list is swapped in only once it is complete.
		items = list;
		label = null;
		flags = 0;
	}

	public byte getFlags() {
		return flags;
	}

	public List<Report> getItems() {
		return new ArrayList<>(items);
	}

	/** A text from the store to show in place of offers, or null. */
	public String getLabel() {
		return label;
	}

	public boolean isSupported() {
		return BillingService.isSubscriptionSupported();
	}

	public boolean isPremium() {
		return BillingService.isPaid();
	}

	/** Whether the unlock is still to be sold, so that offers are shown. */
	public boolean isEnabled() {
		return !isPremium();
	}

	public boolean isUnlocked() {
		// Any one unlocks: the purchase, a running trial or an unexpired reward.
		return isPremium() || App.instance().getTrialClock().isTrialActive() || System.currentTimeMillis() < rewardUntil;
	}

	/** Locked while nothing unlocks: a store that has not answered unlocks nothing. */
	public boolean isLocked() {
		return !isUnlocked();
	}

	/** Starts the store's purchase of the offer picked in the offer dialog. */
	public void showDialog(ActivityMain activity, String title, String message) {
		// A purchase that fails to launch marks the store as not connected (flags 2).
		if (BillingService.launchPurchase(activity, title, message) != BillingService.OK) {
			flags = 2;
		}
	}

	/** A rewarded ad's reward unlocks premium jobs for value ms. */
	public void grantReward(int type, long value) {
		// max keeps a longer earlier reward from being cut short. Example: with 30 minutes left, a
		// 10-minute reward still leaves 30.
		rewardUntil = Math.max(rewardUntil, System.currentTimeMillis() + value);
	}
}
