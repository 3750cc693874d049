/*
 * Stand-in for an ad network's open ad: no ad network runs here. _reloadAd only counts the
 * request; the caller answers as the network would, through onSuccess(ad) or onFailure(ad).
 */
package adnetwork;

import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.openad.RetryableOpenAd;

public class NetworkOpenAd extends RetryableOpenAd {
    /** How many ad requests the network has been sent. */
    public int requests;
    private boolean filled;

    public NetworkOpenAd(String adUnitId) {
        this.id = adUnitId;
    }

    @Override
    protected boolean _isLoaded() {
        return filled;
    }

    @Override
    protected void _reloadAd() {
        requests++;
    }

    @Override
    public void onSuccess(InterstitialAd ad) {
        filled = true;
        super.onSuccess(ad);
    }

    @Override
    public void onFailure(InterstitialAd ad) {
        filled = false;
        super.onFailure(ad);
    }
}
