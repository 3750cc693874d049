/*
 * Wraps a subclass's raw open-ad loading (_isLoaded, _reloadAd) with automatic retries and acts as
 * its own InterstitialAdListener, forwarding every event to the listener passed to load. A failure
 * schedules one retry 30 seconds later on a Handler. After three retries in a row fail, the next
 * scheduled run marks retries exhausted and stops. isLoaded, network recovery and dismissal
 * restart loading. isLoaded also abandons a waiting retry once the last load result is over 120
 * seconds old. The loading flag, handler, task, counters and paused flag are shared state read and
 * written by all these paths.
 */
package com.utility.ad.openad;

import android.app.Activity;
import android.os.Handler;

import com.utility.CULogUtil;
import com.utility.ad.AdManager;
import com.utility.ad.common.AbstractAd;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.interstitial.InterstitialAdListener;

public abstract class RetryableOpenAd extends OpenAd implements InterstitialAdListener {
    protected InterstitialAdListener adListener;
    /**
     * Set by the retry task once every retry has failed; the next isLoaded or network change then
     * starts over with a fresh count.
     */
    private boolean retriesExhausted;
    /**
     * Non-null while a retry is scheduled or running; its presence is what stops onFailure from
     * scheduling a second retry.
     */
    private Handler retryHandler;

    private int maxRetries = 3;
    private int retryCount = 0;
    private Runnable retryTask;
    /**
     * Starts true, so scheduled retries keep postponing themselves until onResume has been called
     * once.
     */
    private boolean paused = true;

    private boolean loading = false;
    /**
     * Time of the latest load result, success or failure, not of the request; zero until the first
     * result, which disables the timeout check.
     */
    private long lastTryTime = 0;

    private void resetRetryState() {
        retriesExhausted = false;
        retryCount = 0;
    }

    abstract protected boolean _isLoaded();

    abstract protected void _reloadAd();

    /**
     * Every reload goes through here so the loading flag is set before the subclass starts its
     * request.
     */
    public final void _reloadAdWrap() {
        loading = true;
        _reloadAd();
    }

    @Override
    public final boolean isLoaded() {
        if (_isLoaded()) {
            return true;
        }

        // Automatic retries have stopped, so a fresh cycle starts immediately.
        if (retriesExhausted) {
            resetRetryState();
            _reloadAdWrap();
            return false;
        }
        if (loading || retryHandler != null) {
            if (lastTryTime > 0) {
                long tryTime = System.currentTimeMillis() - lastTryTime;
                CULogUtil.LogFullScreenAdLastTryTime(getID(), level, "isLoaded", tryTime);
                // a load pending for more than two minutes is treated as timed out
                if (tryTime / 1000 > 120) {

                    // Integer division means 120999 ms counts as 120 s and does not time out;
                    // 121000 ms is the first timed-out value. Only a waiting retry is cancelled
                    // and replaced by an immediate reload; a request that is merely in flight is
                    // left alone.
                    if (retryHandler != null && retryTask != null) {
                        retryHandler.removeCallbacks(retryTask);
                        retryHandler = null;
                        retryTask = null;
                        _reloadAdWrap();
                        CULogUtil.LogManuallyRetry(getID(), level, "LoadTimeout");
                    }
                }
            }
        } else {
            // Nothing loaded, nothing loading and no retry queued: start a new load with a reset
            // counter.
            resetRetryState();
            _reloadAdWrap();
            CULogUtil.LogManuallyRetry(getID(), level, "isLoaded");
        }

        return false;
    }

    @Override
    public final void load(InterstitialAdListener listener) {
        // Replaces any earlier listener; all later callbacks go to this one.
        this.adListener = listener;
        resetRetryState();
        _reloadAdWrap();
    }

    //////////////////////////////////////////////////////////////////////////////////
    ////////////////// implements from InterstitialAdListener //////////////////////
    @Override
    public void onSuccess(InterstitialAd ad) {
        loading = false;
        lastTryTime = System.currentTimeMillis();

        if (adListener != null) {
            adListener.onSuccess(ad);
        }
        // A success ends the current retry cycle, so the next failure gets the full three retries
        // again.
        retriesExhausted = false;
        retryCount = 0;
        CULogUtil.LogOpenAdSuccess(getID(), level);
    }

    @Override
    public void onFailure(InterstitialAd ad) {
        CULogUtil.LogOpenAdFailed(getID(), level);
        try {
            // Only one retry may be pending; failures while it waits are reported but schedule
            // nothing.
            if (retryHandler == null) {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one, which the catch below logs.
                retryHandler = new Handler();
                retryTask = new Runnable() {
                    @Override
                    public void run() {
                        retryTask = null;
                        if (retriesExhausted) {
                            retryHandler = null;
                            return;
                        }
                        if (paused) {
                            // while paused, keep rescheduling instead of retrying
                            retryTask = this;
                            retryHandler.postDelayed(this, 30 * 1000);
                            CULogUtil.d(String.format("OpensAD paused and don't retry load %d", RetryableOpenAd.this.hashCode()));
                            return;
                        }
                        String logstr = "";
                        // Trace with maxRetries 3: runs after the first, second and third failures
                        // reload with retryCount 1, 2 and 3; the run after the fourth failure
                        // takes the else branch and stops.
                        if (retryCount < maxRetries) {
                            retryCount++;
                            _reloadAdWrap();
                            logstr = String.format("InterAD retry load %d times, desc %s", retryCount, getDescription());
                        } else {
                            retryCount = 0;
                            retriesExhausted = true;
                            logstr = String.format("InterAD retry load final, desc %s", getDescription());
                        }
                        CULogUtil.d(logstr);

                        // Releasing the handler lets a failure of this reload schedule the next
                        // retry through onFailure.
                        retryHandler = null;
                    }
                };
                retryHandler.postDelayed(retryTask, 30 * 1000);
            }
        } catch (Exception e) {
            CULogUtil.LogCrash("InterAdRetry", e);
        }
        // These run even if scheduling threw, so the failure still reaches the listener and
        // updates the timestamp.
        loading = false;
        lastTryTime = System.currentTimeMillis();
        if (adListener != null) {
            adListener.onFailure(ad);
        }
    }

    @Override
    public void onDismiss(InterstitialAd ad) {
        // CLOSED
        _reloadAdWrap();
        // The reload above is requested before the listener hears about the dismissal.
        if (adListener != null) {
            adListener.onDismiss(ad);
        }
    }

    @Override
    public void onClick(InterstitialAd ad) {
        // CLICK
        if (adListener != null) {
            adListener.onClick(ad);
        }
        CULogUtil.LogOpenAdClick(getID(), level, AdManager.openPlace);
    }

    @Override
    public void onAdRevenuePaid(AbstractAd interstitialAd, double value, String valueMicros, String currencyCode, String iso2Country, String precisionType, String writerId) {
        if (adListener != null) {
            // Reports this wrapper, not the interstitialAd argument, as the ad that earned
            // revenue.
            adListener.onAdRevenuePaid(this, value, valueMicros, currencyCode, iso2Country, precisionType, writerId);
        }
    }

    @Override
    public void onShow(InterstitialAd ad, String placeType, String unitId) {
        // SHOW
        if (adListener != null) {
            adListener.onShow(ad, placeType, unitId);
        }
        CULogUtil.d(String.format("Interad %d show", ad.hashCode()));

        CULogUtil.LogOpenAdImpressions(getID(), level, AdManager.openPlace);

        // Measured from the latest success or failure timestamp, not from the load request.
        long tryTimeMillis = System.currentTimeMillis() - lastTryTime;
        CULogUtil.LogFullScreenAdShowTimeElapse(getID(), level, null, tryTimeMillis);
    }
    //////////////////////////////////////////////////////////////////////////////////
    ////////////////// implements from InterstitialAdListener //////////////////////

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        // Retry tasks check this flag; while it is true they repost every 30 seconds without
        // loading.
        paused = true;
    }


    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // Lets the next pending retry run its reload instead of postponing again.
        paused = false;
    }

    @Override
    public void onNetworkBecomeAvailable() {
        if (_isLoaded()) {
            return;
        }
        // When retries are exhausted these checks are skipped and loading restarts below.
        if (!retriesExhausted) {
            if (loading || retryHandler != null) {
                // A request is in flight with no retry scheduled, so it is left to finish.
                if (retryHandler == null) {
                    return;
                }
                if (retryTask == null) {
                    return;
                }
                // A retry was waiting out its delay; cancel it and reload now.
                retryHandler.removeCallbacks(retryTask);
                retryHandler = null;
                retryTask = null;
            }
        }

        resetRetryState();
        _reloadAdWrap();

        CULogUtil.LogManuallyRetry(getID(), level, "NetworkChange");
    }
}
