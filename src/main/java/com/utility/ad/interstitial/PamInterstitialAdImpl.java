/*
 * A "pam" group: its ranged partners and window length. Being a PamInterstitialAd itself, it can
 * be a partner of another group.
 */
package com.utility.ad.interstitial;

import java.util.List;

public class PamInterstitialAdImpl extends PamInterstitialAd {
    final List<PamInterstitialAd> partners;
    final int windowLth;

    public PamInterstitialAdImpl(List<PamInterstitialAd> partners, int windowLth) {
        this.partners = partners;
        this.windowLth = windowLth;
    }
}
