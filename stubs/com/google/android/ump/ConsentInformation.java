package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's consent SDK (see README): the user's consent status. */
public class ConsentInformation {
	private int status = ConsentStatus.UNKNOWN;

	/** With no consent server, the update answers that consent is not required. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		status = ConsentStatus.NOT_REQUIRED;
		success.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus() {
		return status;
	}

	public boolean isConsentFormAvailable() {
		return false;
	}

	public static final class ConsentStatus {
		public static final int UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2, OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}
}
