/*
 * Checks, through AdManager.parseInterstitialAd, how "pam" and "pampriority" JSON configs become
 * PamInterstitialAdImpl and PriorityAdChooser objects. The tests cover which partners are kept,
 * the defaults for window length, tier count and alpha, and which configs give null. The tests
 * read package-private fields, which is why they sit in the ads' package, and the configs use
 * single quotes, which org.json accepts.
 */
package com.utility.ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.utility.ad.AdManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * Opens an empty nested pam group but leaves it unclosed, so each use appends its own keys
     * before "}". For example, GROUP + ",'floor':1.5}" gives {'type':'pam','ad':[],'floor':1.5}.
     */
    private static final String GROUP = "{'type':'pam','ad':[]";

    private static InterstitialAd parse(String config) throws JSONException {
        return AdManager.parseInterstitialAd(new JSONObject(config));
    }

    @Test
    public void pamKeepsRangedPartners() throws Exception {
        // The test expects the partner with range [0.5,2.0] to be kept as set and the one with
        // [2.0,0.5], whose left bound exceeds its right, to be dropped.
        PamInterstitialAdImpl pam = (PamInterstitialAdImpl) parse("{'type':'pam','window_lth':5,'ad':["
                + GROUP + ",'range':[0.5,2.0]}," + GROUP + ",'range':[2.0,0.5]}]}");
        assertEquals(5, pam.windowLth);
        assertEquals(1, pam.partners.size());
        assertEquals(0.5, pam.partners.get(0).rangeLeft, 0);
        assertEquals(2.0, pam.partners.get(0).rangeRight, 0);
    }

    @Test
    public void pamDropsPartnersWithoutTwoNonNegativeBounds() throws Exception {
        // Five partners, none with a usable range: no range, one bound, three bounds, a negative
        // left bound and a negative right bound. All are expected dropped, and the missing
        // window_lth is expected to default to 1.
        PamInterstitialAdImpl pam = (PamInterstitialAdImpl) parse("{'type':'pam','ad':[" + GROUP + "},"
                + GROUP + ",'range':[1]}," + GROUP + ",'range':[1,2,3]}," + GROUP + ",'range':[-1,3]},"
                + GROUP + ",'range':[1,-3]}]}");
        assertTrue(pam.partners.isEmpty());
        assertEquals(1, pam.windowLth);
    }

    @Test
    public void pamPriorityKeepsFloorsTiersAndAlpha() throws Exception {
        // The entry of unknown type is expected to be skipped, leaving two entries in config
        // order. tier_count 0 is expected to be raised to 1, and alpha 0.2 is expected to be kept.
        PriorityAdChooser chooser = (PriorityAdChooser) parse("{'type':'pampriority','tier_count':0,'alpha':0.2,'ad':["
                + GROUP + ",'floor':1.5}," + GROUP + ",'floor':0.5},{'type':'unknown'}]}");
        assertEquals(2, chooser.entries.size());
        assertEquals(1.5, chooser.entries.get(0).floor, 0);
        assertEquals(0.5, chooser.entries.get(1).floor, 0);
        assertTrue(chooser.entries.get(0).ad instanceof PamInterstitialAdImpl);
        assertEquals(1, chooser.ntiers);
        assertEquals(0.2, chooser.alpha, 0);
    }

    @Test
    public void pamPriorityFallsBackToAWindowOutsideZeroToOne() throws Exception {
        // With no alpha given, the expected defaults are a window of 30, 3 tiers and a floor of 0
        // for an entry without one.
        PriorityAdChooser noAlpha = (PriorityAdChooser) parse("{'type':'pampriority','ad':[" + GROUP + "}]}");
        assertEquals(30, noAlpha.windowLth);
        assertEquals(3, noAlpha.ntiers);
        assertEquals(0, noAlpha.entries.get(0).floor, 0);
        assertEquals(0, noAlpha.alpha, 0);

        // Alpha values of 0 and 1 are both expected to be treated as absent. The chooser then
        // takes a window instead, 30 by default or 10 when window_lth gives it, and alpha reads 0.
        PriorityAdChooser alphaZero = (PriorityAdChooser) parse("{'type':'pampriority','alpha':0,'ad':[]}");
        assertEquals(30, alphaZero.windowLth);
        assertEquals(0, alphaZero.alpha, 0);

        PriorityAdChooser alphaOne = (PriorityAdChooser) parse("{'type':'pampriority','alpha':1,'window_lth':10,'ad':[]}");
        assertEquals(10, alphaOne.windowLth);
        assertEquals(0, alphaOne.alpha, 0);
    }

    @Test
    public void badConfigsGiveNull() throws Exception {
        // With an unknown type or no type at all, no parser is expected to yield an ad, so
        // AdManager falls through and returns null.
        assertNull(parse("{'type':'other','ad':[]}"));
        assertNull(parse("{'ad':[]}"));
        for (String type : new String[] {"pam", "pampriority"}) {
            // Each known type is also expected to give null when "ad" is missing or holds a
            // non-object such as 1.
            assertNull(parse("{'type':'" + type + "'}"));
            assertNull(parse("{'type':'" + type + "','ad':[1]}"));
        }
    }
}
