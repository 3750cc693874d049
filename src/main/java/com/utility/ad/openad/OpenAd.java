/*
 * An app-open ad: loads on request and follows the activity's pause and resume.
 */
package com.utility.ad.openad;

import android.app.Activity;

import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.interstitial.InterstitialAdListener;

public abstract class OpenAd extends InterstitialAd {

    public abstract boolean isLoaded();

    public abstract void load(InterstitialAdListener listener);

    public abstract void onNetworkBecomeAvailable();

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }
}
