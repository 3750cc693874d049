/*
 * Entry point of the ad configs: asks the project's parsers, in turn, for the ad a config
 * describes. openPlace is the placement that open-ad logs carry; the app sets it.
 */
package com.utility.ad;

import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.parser.AdParser;
import com.utility.ad.parser.PamAdParser;
import com.utility.ad.parser.PamPriorityAdParser;

import org.json.JSONObject;

public class AdManager {
    public static String openPlace;

    private static final AdParser[] PARSERS = {new PamAdParser(), new PamPriorityAdParser()};

    public static InterstitialAd parseInterstitialAd(JSONObject json) {
        for (AdParser parser : PARSERS) {
            if (parser.isSatisfied()) {
                InterstitialAd ad = parser.parseInterstitialAd(json);
                if (ad != null) {
                    return ad;
                }
            }
        }
        return null;
    }
}
