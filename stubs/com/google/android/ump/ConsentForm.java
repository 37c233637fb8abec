package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's consent SDK (see README): a consent form; none is ever loaded here. */
public interface ConsentForm {
	void show(Activity activity, OnConsentFormDismissedListener listener);

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
