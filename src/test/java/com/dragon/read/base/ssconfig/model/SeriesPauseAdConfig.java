package com.dragon.read.base.ssconfig.model;

/** Fake of the target app's pause-ad server switch. */
public class SeriesPauseAdConfig {
    public boolean getEnablePauseAd() {
        return true;
    }
}
