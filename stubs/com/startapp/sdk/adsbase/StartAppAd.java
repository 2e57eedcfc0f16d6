/*
 * Stand-in for the StartApp ad SDK, which no package registry here serves. It holds the one call
 * that BoostUtils makes and shows no ad.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public static void showAd(Context context) {
    }
}
