/*
 * Turns an ad config of one type into ads; AdManager asks each parser in turn.
 */
package com.utility.ad.parser;

import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.view.AdView;

import org.json.JSONObject;

public abstract class AdParser {

    public abstract String getStatus();

    public abstract boolean isSatisfied();

    public abstract InterstitialAd parseInterstitialAd(JSONObject json);

    public abstract AdView parseAdView(JSONObject json);

    public abstract RewardedAd parseRewardedAd(JSONObject json);
}
