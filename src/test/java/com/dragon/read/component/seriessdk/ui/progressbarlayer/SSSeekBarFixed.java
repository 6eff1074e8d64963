package com.dragon.read.component.seriessdk.ui.progressbarlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Fake of the target app's player seek bar: only the drawing CleanPlayHook intercepts. */
public class SSSeekBarFixed extends View {
    public int draws;

    public SSSeekBarFixed(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draws++;
    }
}
