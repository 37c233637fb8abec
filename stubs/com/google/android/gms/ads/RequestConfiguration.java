package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for Google Mobile Ads (see README): the settings that apply to every request. */
public class RequestConfiguration {
	/**
	 * These are public fields, where the real SDK offers getters such as getMaxAdContentRating.
	 */
	public final String maxAdContentRating;
	public final int tagForChildDirectedTreatment, tagForUnderAgeOfConsent;
	public final List<String> testDeviceIds;

	RequestConfiguration(Builder b) {
		maxAdContentRating = b.rating;
		tagForChildDirectedTreatment = b.child;
		tagForUnderAgeOfConsent = b.underAge;
		testDeviceIds = b.testDeviceIds;
	}

	public Builder toBuilder() {
		Builder b = new Builder();
		b.rating = maxAdContentRating;
		b.child = tagForChildDirectedTreatment;
		b.underAge = tagForUnderAgeOfConsent;
		b.testDeviceIds = testDeviceIds;
		return b;
	}

	public static class Builder {
		String rating = "";
		int child = -1, underAge = -1;
		List<String> testDeviceIds;

		public Builder setMaxAdContentRating(String rating) {
			this.rating = rating;
			return this;
		}

		public Builder setTagForChildDirectedTreatment(int tag) {
			child = tag;
			return this;
		}

		public Builder setTagForUnderAgeOfConsent(int tag) {
			underAge = tag;
			return this;
		}

		public Builder setTestDeviceIds(List<String> ids) {
			testDeviceIds = ids;
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(this);
		}
	}
}
