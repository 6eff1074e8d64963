/*
 * Models a player layer whose handleVideoEvent reads its state from a view, through that view's
 * entity and bundle, and records its effects in public counters that a test can assert on.
 */
package com.dragon.read.pages.video.layers.videoendguidelayer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/** Fake end-of-video layer: event 102 plays the next chapter when the entity's bundle says there is one; 104 is counted. */
public class AutoVideoPagerPlayLayer {
    public final MediaView media;
    public int nextPlayed;
    public int handled104;

    public AutoVideoPagerPlayLayer(Context context) {
        media = new MediaView(context);
        // Starts with a next chapter available, so event 102 counts a play until a caller stores
        // false under the same key.
        media.entity.bundle.putBoolean("has_next_video_chapter", true);
    }

    public Object G() {
        // G hands out the same MediaView that is held in media.
        return media;
    }

    public boolean handleVideoEvent(Event event) {
        if (event.type == 102 && media.entity.bundle.getBoolean("has_next_video_chapter")) nextPlayed++;
        if (event.type == 104) handled104++;
        // Always false, whatever the event type.
        return false;
    }

    public static class Event {
        final int type;

        public Event(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class MediaView extends View {
        public final Entity entity = new Entity();

        public MediaView(Context context) {
            super(context);
        }

        public Entity getPlayEntity() {
            return entity;
        }
    }

    public static class Entity {
        public final Bundle bundle = new Bundle();

        public Bundle getBundle() {
            return bundle;
        }
    }
}
