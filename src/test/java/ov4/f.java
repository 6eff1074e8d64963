package ov4;

import com.ss.ttvideoengine.TTVideoEngine;

/** Fake player handed to the completion callback: C() gives its engine, pause() pauses it. */
public class f {
    public final TTVideoEngine engine = new TTVideoEngine();

    public TTVideoEngine C() {
        return engine;
    }

    public void pause() {
        engine.pause();
    }
}
