/*
 * An ad that a "pam" group picks by its range.
 */
package com.utility.ad.interstitial;

public abstract class PamInterstitialAd extends InterstitialAd {
    double rangeLeft;
    double rangeRight;

    public void setRange(double left, double right) {
        this.rangeLeft = left;
        this.rangeRight = right;
    }
}
