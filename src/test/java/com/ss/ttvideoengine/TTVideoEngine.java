package com.ss.ttvideoengine;

/** Fake of the target app's video engine: only the members the module calls (play, pause, isPaused, seekTo). */
public class TTVideoEngine {
    public int plays;
    public int position = -1;
    private boolean paused;

    public void play() {
        plays++;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void seekTo(int msec, Object listener) {
        position = msec;
    }
}
