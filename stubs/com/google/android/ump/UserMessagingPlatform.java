package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's consent SDK (User Messaging Platform), part of an ad service that cannot
 * be had here (see README). With no consent server it answers that consent is not required and
 * offers no form.
 */
public final class UserMessagingPlatform {
	private static ConsentInformation information;

	private UserMessagingPlatform() {
	}

	public static ConsentInformation getConsentInformation(Context context) {
		if (information == null) information = new ConsentInformation();
		return information;
	}

	/** There is no form to load here. */
	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
		// Always fails here; the real SDK succeeds when a form exists.
		failure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR, "No consent form"));
	}

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}
}
