/*
 * A "pampriority" group: its partners with their floors, the tier count, and either an alpha or a
 * window length.
 */
package com.utility.ad.interstitial;

import java.util.List;

public class PriorityAdChooser extends InterstitialAd {
    final List<FloorAdEntry> entries;
    final int ntiers;
    int windowLth;
    double alpha;

    public PriorityAdChooser(List<FloorAdEntry> entries, int windowLth, int ntiers) {
        this.entries = entries;
        this.windowLth = windowLth;
        this.ntiers = ntiers;
    }

    public PriorityAdChooser(List<FloorAdEntry> entries, double alpha, int ntiers) {
        this.entries = entries;
        this.alpha = alpha;
        this.ntiers = ntiers;
    }

    public static class FloorAdEntry {
        final InterstitialAd ad;
        final double floor;

        public FloorAdEntry(InterstitialAd ad, double floor) {
            this.ad = ad;
            this.floor = floor;
        }
    }
}
