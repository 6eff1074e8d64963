package com.dragon.read.ad.onestop.seriespause.impl;

/** Fake of the target app's pause-ad implementation. */
public class SeriesPauseAdImpl {
    public static boolean requested;

    public boolean canShowPauseAd(String seriesId) {
        return true;
    }

    public void requestAd() {
        requested = true;
    }
}
