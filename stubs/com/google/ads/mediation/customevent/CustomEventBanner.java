/*
 * Stand-in for the legacy ad SDK's custom-event banner interface: the SDK is not available here
 * and ad services are not rebuilt. The SDK calls its one method to have the custom event load a
 * banner; only the parameters the app uses.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

public interface CustomEventBanner
{
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter);
}
