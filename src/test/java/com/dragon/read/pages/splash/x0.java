package com.dragon.read.pages.splash;

/** Fake of the target app's splash-ad step (AdBlockHook skips its run()). */
public class x0 implements Runnable {
    public static boolean ran;

    @Override
    public void run() {
        ran = true;
    }
}
