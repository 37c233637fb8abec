package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads (see README). */
public class InitializationStatus {
}
