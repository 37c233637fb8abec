/*
 * Unlike the real SDK, loadAd here draws a local placeholder and always reports success, and pause
 * and resume do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for Google Mobile Ads (see README): a banner that shows a plain placeholder ad. */
public class BaseAdView extends FrameLayout {
	private AdListener listener;

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdListener getAdListener() {
		return listener;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Shows the placeholder ad and reports it loaded and seen. */
	public void loadAd(AdRequest request) {
		removeAllViews();
		TextView ad = new TextView(getContext());
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(0xFFFFD54F);
		ad.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onAdLoaded();
				listener.onAdImpression();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
		listener = null;
	}
}
