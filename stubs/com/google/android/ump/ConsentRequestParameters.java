package com.google.android.ump;

/** Stand-in for Google's consent SDK (see README): the parameters of a consent update. */
public class ConsentRequestParameters {
	public final boolean tagForUnderAgeOfConsent;

	ConsentRequestParameters(boolean underAge) {
		tagForUnderAgeOfConsent = underAge;
	}

	public static class Builder {
		private boolean underAge;

		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			this.underAge = underAge;
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(underAge);
		}
	}
}
