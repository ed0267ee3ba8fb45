/*
 * Stand-in for Google Mobile Ads' old formats.UnifiedNativeAd, because the Mobile Ads SDK is not
 * served by Maven Central. The app only declares fields and lists of this type and never fills
 * them, so it has no members.
 */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
