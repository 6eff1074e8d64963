package com.ss.ttvideoengine;

/** Fake of the player SDK's engine: only the members the hooks call. */
public class TTVideoEngine {
    public Resolution resolution;
    public int plays;
    public int position = -1;
    public boolean paused;

    public void configResolution(Resolution resolution) {
        this.resolution = resolution;
    }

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
