/*
 * Drives RetryableOpenAd's retry rules through NetworkOpenAd, whose _reloadAd only increments
 * requests, while each test plays the network by calling onSuccess or onFailure itself.
 * Robolectric holds posted retries on the main looper until pass moves its clock. This lets the
 * tests check the 30-second retry delay, the pause and resume gate, the limit of three retries, a
 * single waiting retry, and replacement of that retry on network recovery. heard records, in
 * order, what reached the listener.
 */
package com.utility.ad.openad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adnetwork.NetworkOpenAd;

import com.utility.ad.common.AbstractAd;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.interstitial.InterstitialAdListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryableOpenAdTest {
    /**
     * JUnit builds a new test instance per test method, so each test starts with requests at 0.
     */
    private final NetworkOpenAd ad = new NetworkOpenAd("open-unit");
    /** What the listener heard, with the ad requests made by then. */
    private final List<String> heard = new ArrayList<>();
    private AbstractAd revenueAd;

    private final InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onSuccess(InterstitialAd ad) {
            heard.add("success");
        }

        @Override
        public void onFailure(InterstitialAd ad) {
            heard.add("failure");
        }

        @Override
        public void onDismiss(InterstitialAd ad) {
            // The qualified name reaches the test's ad, since the parameter ad hides it. requests
            // is read at dismissal, so the test sees whether a reload was sent before the listener
            // heard of it.
            heard.add("dismiss after " + RetryableOpenAdTest.this.ad.requests);
        }

        @Override
        public void onClick(InterstitialAd ad) {
        }

        @Override
        public void onAdRevenuePaid(AbstractAd interstitialAd, double value, String valueMicros, String currencyCode, String iso2Country, String precisionType, String writerId) {
            revenueAd = interstitialAd;
        }

        @Override
        public void onShow(InterstitialAd ad, String placeType, String unitId) {
        }
    };

    private static void pass(int seconds) {
        // Moves the main looper's clock by that many seconds, running every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadForwardsAnswersAndRetriesAFailure() {
        ad.load(listener);
        assertEquals(1, ad.requests);
        ad.onSuccess(ad);
        assertTrue(ad.isLoaded());

        // After a success, a failure while resumed is expected to bring one reload exactly 30 s
        // later: at 29 s requests is still 1, and at 30 s it is 2.
        ad.onFailure(ad);
        ad.onResume(null);
        pass(29);
        assertEquals(1, ad.requests);
        pass(1);
        assertEquals(2, ad.requests);
        assertEquals(List.of("success", "failure"), heard);
    }

    @Test
    public void noRetryWhilePaused() {
        ad.load(listener);
        ad.onFailure(ad);
        // Before any onResume the ad is expected to count as paused, so 90 s pass with no retry. A
        // reload follows 30 s after onResume.
        pass(90);
        assertEquals(1, ad.requests);

        ad.onResume(null);
        pass(30);
        assertEquals(2, ad.requests);

        ad.onPause(null);
        // After onPause, a new failure is expected to schedule nothing within 60 s.
        ad.onFailure(ad);
        pass(60);
        assertEquals(2, ad.requests);
    }

    @Test
    public void threeRetriesThenAStopUntilIsLoaded() {
        ad.load(listener);
        ad.onResume(null);
        // Each of three failures is expected to bring one reload 30 s later, so requests goes 2,
        // 3, 4. The fourth failure brings none, even after 300 s.
        for (int retry = 1; retry <= 3; retry++) {
            ad.onFailure(ad);
            pass(30);
            assertEquals(1 + retry, ad.requests);
        }
        ad.onFailure(ad);
        pass(300);
        assertEquals(4, ad.requests);

        // With retries used up, isLoaded is expected to report false and to send a new request,
        // taking requests from 4 to 5.
        assertFalse(ad.isLoaded());
        assertEquals(5, ad.requests);
    }

    @Test
    public void onlyOneRetryWaitsAtATime() {
        ad.load(listener);
        ad.onResume(null);
        // Two failures in a row are expected to leave only one retry waiting. After 60 s a single
        // reload has been made, though the listener heard both failures.
        ad.onFailure(ad);
        ad.onFailure(ad);
        pass(60);
        assertEquals(2, ad.requests);
        assertEquals(List.of("failure", "failure"), heard);
    }

    @Test
    public void networkRecoveryReplacesAWaitingRetryButNotARequest() {
        ad.load(listener);
        ad.onResume(null);
        // With a request outstanding and no failure, network recovery is expected to send nothing.
        ad.onNetworkBecomeAvailable();
        assertEquals(1, ad.requests);

        ad.onFailure(ad);
        // With a retry waiting, recovery is expected to reload at once and cancel that retry, so
        // 60 s later requests is still 2.
        ad.onNetworkBecomeAvailable();
        assertEquals(2, ad.requests);
        pass(60);
        assertEquals(2, ad.requests);
    }

    @Test
    public void dismissalAndRevenue() {
        ad.load(listener);
        ad.onDismiss(ad);
        assertEquals(List.of("dismiss after 2"), heard);

        // The listener is expected to receive this test's ad as the revenue's ad, not the other ad
        // passed in.
        ad.onAdRevenuePaid(new NetworkOpenAd("other"), 0.01, "10000", "USD", "US", "exact", "network");
        assertSame(ad, revenueAd);
    }
}
