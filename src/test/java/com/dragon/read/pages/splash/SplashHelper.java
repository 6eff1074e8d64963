package com.dragon.read.pages.splash;

/** Fake of the target app's splash decisions: W() says whether to show the splash ad. */
public class SplashHelper {
    public boolean W() {
        return true;
    }
}
