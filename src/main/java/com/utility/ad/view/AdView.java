/*
 * View ad type; it adds nothing to AbstractAd's id and level.
 */
package com.utility.ad.view;

import com.utility.ad.common.AbstractAd;

public abstract class AdView extends AbstractAd {
}
