/*
 * Builds a PamInterstitialAdImpl from a config object whose type is "pam". Each element of its
 * "ad" array becomes a child ad through AdManager.parseInterstitialAd, and only those that are
 * PamInterstitialAd with a valid range are kept. Other configs and other ad kinds yield null.
 */
package com.utility.ad.parser;

import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.interstitial.PamInterstitialAd;
import com.utility.ad.interstitial.PamInterstitialAdImpl;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.view.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PamAdParser extends AdParser {
    @Override
    public String getStatus() {
        // Fixed status text naming this parser.
        return "PARSER: pam. VERSION: 1.2.69";
    }

    @Override
    public boolean isSatisfied() {
        // No precondition: this parser always reports itself usable.
        return true;
    }

    @Override
    public InterstitialAd parseInterstitialAd(JSONObject json) {
        try {
            String type = json.getString("type");
            // Any other type is not handled here and gives null.
            if (!"pam".equals(type)) {
                return null;
            }
            JSONArray partners = json.getJSONArray("ad");
            List<PamInterstitialAd> partnerEntries = new ArrayList<>(partners.length());
            for (int i = 0; i < partners.length(); ++i) {
                JSONObject partnerJson = partners.getJSONObject(i);
                InterstitialAd partner = AdManager.parseInterstitialAd(partnerJson);
                // Entries that fail to parse (null) or parse to another ad class are dropped
                // silently.
                if (partner instanceof PamInterstitialAd) {
                    PamInterstitialAd adEntry = (PamInterstitialAd) partner;
                    JSONArray adRange = partnerJson.optJSONArray("range");
                    // An entry needs exactly two range values; a missing range or one of another
                    // length drops it.
                    if (adRange != null && adRange.length() == 2) {
                        double pLeft = adRange.optDouble(0);
                        double pRight = adRange.optDouble(1);
                        // Example: [0.5, 2.0] is kept, while [2.0, 0.5] or [-1, 3] is skipped.
                        if (pLeft < 0.0 || pRight < 0.0 || pRight < pLeft) {
                            continue;
                        }
                        adEntry.setRange(pLeft, pRight);
                        partnerEntries.add(adEntry);
                    }
                }
            }
            // Defaults to 1 when absent; an empty partner list is still wrapped.
            int windowLth = json.optInt("window_lth", 1);
            return new PamInterstitialAdImpl(partnerEntries, windowLth);
        } catch (JSONException je) {
            return null;
        }
    }

    @Override
    public AdView parseAdView(JSONObject jsonObject) {
        return null;
    }

    @Override
    public RewardedAd parseRewardedAd(JSONObject json) {
        return null;
    }
}
