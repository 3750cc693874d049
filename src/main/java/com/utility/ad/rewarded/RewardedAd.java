/*
 * Rewarded ad type; it adds nothing to AbstractAd's id and level.
 */
package com.utility.ad.rewarded;

import com.utility.ad.common.AbstractAd;

public abstract class RewardedAd extends AbstractAd {
}
