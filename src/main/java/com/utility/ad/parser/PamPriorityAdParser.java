/*
 * Builds a PriorityAdChooser from a config whose type is "pampriority". Each "ad" element is
 * parsed into a child interstitial ad and paired with its "floor" value. Top-level settings pick
 * the tier count and either an alpha or a window length.
 */
package com.utility.ad.parser;

import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.interstitial.PriorityAdChooser;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.view.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PamPriorityAdParser extends AdParser {

    @Override
    public String getStatus() {
        return "PARSER: pampriority. VERSION: 1.2.69";
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }

    @Override
    public AdView parseAdView(JSONObject jsonObject) {
        // This parser produces only interstitial ads; banners and rewarded ads always give null.
        return null;
    }

    @Override
    public InterstitialAd parseInterstitialAd(JSONObject json) {
        try {
            String type = json.getString("type");
            if (!"pampriority".equals(type)) {
                return null;
            }
            JSONArray partners = json.getJSONArray("ad");
            List<PriorityAdChooser.FloorAdEntry> partnerEntries = new ArrayList<>(partners.length());
            for (int i = 0; i < partners.length(); ++i) {
                JSONObject partnerJson = partners.getJSONObject(i);
                InterstitialAd partner = AdManager.parseInterstitialAd(partnerJson);
                // Elements no parser recognises are skipped; any ad class is accepted, with no
                // range check.
                if (partner == null) {
                    continue;
                }
                // A missing or non-numeric floor becomes 0.
                double floor = partnerJson.optDouble("floor", 0);
                partnerEntries.add(new PriorityAdChooser.FloorAdEntry(partner, floor));
            }
            int tierCount = json.optInt("tier_count", 3);
            // Clamps to at least one tier: 0 or -2 becomes 1, and an absent value gives 3.
            int ntiers = Math.max(1, tierCount);
            double alpha = json.optDouble("alpha", Double.NaN);
            // Alpha must lie strictly between 0 and 1: 0.2 selects the alpha constructor, while 0,
            // 1 or an absent value falls back to a window length that defaults to 30.
            if (Double.isNaN(alpha) || alpha <= 0 || alpha >= 1) {
                int windowLth = json.optInt("window_lth", 30);
                return new PriorityAdChooser(partnerEntries, windowLth, ntiers);
            } else {
                return new PriorityAdChooser(partnerEntries, alpha, ntiers);
            }
        } catch (JSONException je) {
            // A missing type or ad array, or a non-object element, rejects the whole config with
            // null.
            return null;
        }
    }

    @Override
    public RewardedAd parseRewardedAd(JSONObject json) {
        return null;
    }
}
