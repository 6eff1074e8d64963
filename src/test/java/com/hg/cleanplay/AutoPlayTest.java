/*
 * Drives the module's end-of-episode paths under Robolectric: each test flips one or more autoplay
 * switches, then calls target methods through XposedHost.call so the module's interceptors run,
 * and checks counters and state on the objects involved. Switches are written through
 * TestHost.prefs() before the calls that read them.
 */
package com.hg.cleanplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dragon.read.pages.video.layers.videoendguidelayer.AutoVideoPagerPlayLayer;
import com.hg.cleanplay.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import io.github.libxposed.api.XposedHost;
import target.app.autoplay.FeedActivity;

/** Autoplay jobs: stop auto-next, home auto-continue, replay on completion. */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayTest {

    /**
     * Used only as keys for setTag and getTag on the layer's media view.
     */
    private static final int NEXT_VIDEO_TAG = 2131835937;
    private static final int NEXT_CHAPTER_TAG = 2131835833;

    @Before
    public void start() throws Exception {
        TestHost.startModule();
    }

    private static void set(String key, boolean on) {
        // commit writes synchronously, so the switch is stored before the next intercepted call
        // reads it.
        TestHost.prefs().edit().putBoolean(key, on).commit();
    }

    /** The end-guide layer's handleVideoEvent(event), through the module's interceptors. */
    private static Object event(AutoVideoPagerPlayLayer pager, int type) throws Throwable {
        Method handle = TestHost.method(AutoVideoPagerPlayLayer.class, "handleVideoEvent", AutoVideoPagerPlayLayer.Event.class);
        return XposedHost.call(handle, pager, new AutoVideoPagerPlayLayer.Event(type));
    }

    /** The target app's completion callback dw4.a.H1(player), through the module's interceptors. */
    private static dw4.a complete(ov4.f player) throws Throwable {
        dw4.a callback = new dw4.a();
        XposedHost.call(TestHost.method(dw4.a.class, "H1", ov4.f.class), callback, player);
        return callback;
    }

    @Test
    public void stopAutoNextKeepsTheNextEpisodeFromStarting() throws Throwable {
        AutoVideoPagerPlayLayer pager = new AutoVideoPagerPlayLayer(RuntimeEnvironment.getApplication());
        // With no switch on, event 102 plays the next chapter once; after stop auto-next is set,
        // the same event must leave nextPlayed at 1.
        event(pager, 102);
        assertEquals(1, pager.nextPlayed);

        set(PrefManager.KEY_STOP_AUTO_NEXT, true);
        event(pager, 102);
        assertEquals(1, pager.nextPlayed);

        ov4.f player = new ov4.f();
        player.engine.play();
        // The completion path is expected to start nothing and to leave the engine paused.
        assertEquals(0, complete(player).nextStarted);
        assertTrue(player.engine.isPaused());
    }

    @Test
    public void homeAutoContinueScrollsTheFeedInsteadOfEnteringTheSeries() throws Throwable {
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        TestHost.resume(feed);
        set(PrefManager.KEY_HOME_AUTO_CONTINUE, true);

        assertEquals(0, complete(new ov4.f()).nextStarted);
        // Home auto-continue is expected to move the feed to item 1 instead of starting the next
        // episode.
        assertEquals(1, feed.feed.currentItem);
    }

    @Test
    public void replayOnCompletionPlaysTheEpisodeAgainFromTheStart() throws Throwable {
        set(PrefManager.KEY_STOP_AUTO_NEXT, true);
        set(PrefManager.KEY_REPLAY_ON_COMPLETE, true);
        ov4.f player = new ov4.f();
        player.engine.play();

        assertEquals(0, complete(player).nextStarted);
        assertTrue(player.engine.isPaused());
        // The replay is expected only after 1500 ms of idle time: by then position reads 1, the
        // engine is playing, and plays has gone from 1 to 2.
        TestHost.idle(1500);
        assertEquals(1, player.engine.position);
        assertFalse(player.engine.isPaused());
        assertEquals(2, player.engine.plays);
    }

    @Test
    public void endGuideLayerPlaysTheNextVideoUnderAutoContinueAndDropsRecordedRunnablesUnderStop() throws Throwable {
        AutoVideoPagerPlayLayer pager = new AutoVideoPagerPlayLayer(RuntimeEnvironment.getApplication());
        Method setTag = TestHost.method(View.class, "setTag", int.class, Object.class);
        // ran[0] counts next-video runnable runs and ran[1] next-chapter runs; setTag goes through
        // XposedHost.call so the interceptors see both tags.
        int[] ran = new int[2];
        XposedHost.call(setTag, pager.media, NEXT_VIDEO_TAG, (Runnable) () -> ran[0]++);
        XposedHost.call(setTag, pager.media, NEXT_CHAPTER_TAG, (Runnable) () -> ran[1]++);
        set(PrefManager.KEY_HOME_AUTO_CONTINUE, true);
        // Under auto-continue, event 104 runs only the next-video runnable, does not reach the
        // layer's own handling, and clears the next-chapter tag.
        event(pager, 104);
        assertEquals(1, ran[0]);
        assertEquals(0, ran[1]);
        assertEquals(0, pager.handled104);
        assertNull(pager.media.getTag(NEXT_CHAPTER_TAG));

        set(PrefManager.KEY_HOME_AUTO_CONTINUE, false);
        set(PrefManager.KEY_STOP_AUTO_NEXT, true);
        XposedHost.call(setTag, pager.media, NEXT_CHAPTER_TAG, (Runnable) () -> ran[1]++);
        // Under stop with a next chapter available, event 104 still clears the tag but the layer
        // handles it; once has_next_video_chapter is false, the event is swallowed and handled104
        // stays at 1.
        event(pager, 104);
        assertNull(pager.media.getTag(NEXT_CHAPTER_TAG));
        assertEquals(1, pager.handled104);
        pager.media.entity.bundle.putBoolean("has_next_video_chapter", false);
        event(pager, 104);
        assertEquals(1, pager.handled104);
        assertEquals(0, ran[1]);
    }

    @Test
    public void anEndGuideEventTheModuleSwallowsStillAnswersABoolean() throws Throwable {
        AutoVideoPagerPlayLayer pager = new AutoVideoPagerPlayLayer(RuntimeEnvironment.getApplication());
        pager.media.entity.bundle.putBoolean("has_next_video_chapter", false);
        set(PrefManager.KEY_STOP_AUTO_NEXT, true);
        // handleVideoEvent returns a boolean: the framework unboxes what the interceptor returns
        assertEquals(false, event(pager, 104));
        // The swallowed call must not reach the layer's counter.
        assertEquals(0, pager.handled104);
    }

    @Test
    public void aViewWhoseRunnableTagRefersToItCanStillBeCollected() throws Throwable {
        View view = new View(RuntimeEnvironment.getApplication());
        // The method reference captures view, so the tag value holds a strong reference back to
        // the view it is set on.
        XposedHost.call(TestHost.method(View.class, "setTag", int.class, Object.class), view, NEXT_VIDEO_TAG, (Runnable) view::invalidate);
        WeakReference<View> ref = new WeakReference<>(view);
        view = null;
        // Up to 50 collection attempts 20 ms apart, about one second in all, waiting for the weak
        // reference to clear, which the test expects.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }
}
