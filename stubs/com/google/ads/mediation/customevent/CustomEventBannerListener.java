/*
 * Stand-in for the legacy ad SDK's custom-event banner listener interface: the SDK is not
 * available here and ad services are not rebuilt. Only the methods the app calls.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener
{
    void onReceivedAd(View view);
    void onFailedToReceiveAd();
    void onClick();
    void onPresentScreen();
    void onLeaveApplication();
}
