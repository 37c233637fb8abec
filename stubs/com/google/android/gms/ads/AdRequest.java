package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (see README): a request for one ad. */
public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
