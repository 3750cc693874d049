/*
 * Callbacks for an interstitial ad's load success or failure, dismissal, click, show and paid
 * revenue. Only the revenue callback takes any AbstractAd rather than an InterstitialAd.
 */
package com.utility.ad.interstitial;

import com.utility.ad.common.AbstractAd;

public interface InterstitialAdListener {

    void onSuccess(InterstitialAd ad);

    void onFailure(InterstitialAd ad);

    void onDismiss(InterstitialAd ad);

    void onClick(InterstitialAd ad);

    void onAdRevenuePaid(AbstractAd interstitialAd, double value, String valueMicros, String currencyCode, String iso2Country, String precisionType, String writerId);

    void onShow(InterstitialAd ad, String placeType, String unitId);
}
