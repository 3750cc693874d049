/*
 * Interstitial ad type; it adds nothing to AbstractAd's id and level.
 */
package com.utility.ad.interstitial;

import com.utility.ad.common.AbstractAd;

public abstract class InterstitialAd extends AbstractAd {
}
