/*
 * Stand-in for Google Mobile Ads' InitializationStatus, because the Mobile Ads SDK is not served
 * by Maven Central. The app only receives it in onInitializationComplete and reads nothing from
 * it, so it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
