/*
 * Opens the comment panel for the video on screen. It walks the window's view tree depth-first for
 * a view whose text or content description contains the comment keyword, then clicks that view or
 * its nearest clickable ancestor. If playback was running before the double tap, it schedules a
 * resume on the main thread. The current player Activity and the pre-tap playing flag are read
 * from CleanPlayHook, and the resume goes through HomeAutoPlayHook.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.hg.cleanplay.R;
import com.hg.cleanplay.util.LogUtil;

/**
 * 双击打开评论：在当前视频页面中找到「评论」入口并点击，之后按双击前的播放状态恢复播放。
 * 由 CleanPlayHook（播放页）与 HomeCleanHook（首页，经 CleanPlayHook.handleDoubleClickCommentTouch）调用。
 */
public class DoubleClickCommentHook {

    /**
     * Matched as a substring, so a label with extra text around the keyword still matches.
     */
    private static final String COMMENT_KEYWORD = "评论";
    /** 评论面板弹出后再恢复播放 */
    private static final long RESUME_DELAY_MS = 300;

    /**
     * Bound to the main looper, so the delayed resume runs on the UI thread whichever thread calls
     * tryOpenComments.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 打开当前视频的评论。
     *
     * @return true 表示找到评论入口并已点击
     */
    public static boolean tryOpenComments(Activity activity) {
        // A null or finishing Activity is replaced by CleanPlayHook's current player Activity,
        // which may itself be null and then yields false.
        if (activity == null || activity.isFinishing()) {
            activity = CleanPlayHook.getCurrentPlayerActivity();
        }
        if (activity == null || activity.getWindow() == null) return false;
        View comment = findClickableComment(activity.getWindow().getDecorView());
        if (comment == null) {
            LogUtil.w("【双击评论】未找到评论入口");
            return false;
        }
        comment.performClick();
        LogUtil.i("【双击评论】已点击评论入口: " + comment.getClass().getName());
        // 双击的第一次单击可能已让 App 暂停播放：双击前在播放则恢复
        if (CleanPlayHook.sDoubleTapWasPlaying) {
            // The delay counts from the click. When the flag is false, no resume is posted at all.
            sHandler.postDelayed(HomeAutoPlayHook::resumePlaybackIfPossible, RESUME_DELAY_MS);
        }
        return true;
    }

    /** 文本或描述含「评论」、位于屏幕内的可见（或仅被清屏隐藏）的 View，取其自身或最近的可点击祖先 */
    private static View findClickableComment(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, unless this
        // module hid it (tag_clean_hidden is TRUE). That way the entry is still found while clean
        // mode has hidden the controls.
        if (view == null || view.getVisibility() != View.VISIBLE
                && !Boolean.TRUE.equals(view.getTag(R.id.tag_clean_hidden))) return null;
        CharSequence desc = view.getContentDescription();
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // getGlobalVisibleRect returns false for a view with no on-screen area, which excludes
        // matches that are scrolled off screen or zero-sized.
        if (((desc != null && desc.toString().contains(COMMENT_KEYWORD))
                || (text != null && text.toString().contains(COMMENT_KEYWORD)))
                && view.getGlobalVisibleRect(new Rect())) {
            // Climbs through the parents to the first clickable one. If the chain reaches a
            // non-View parent without finding one, the search goes on into this view's children.
            for (View v = view; v != null; ) {
                if (v.isClickable()) return v;
                ViewParent parent = v.getParent();
                v = parent instanceof View ? (View) parent : null;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched in index order and the first hit returns, so an earlier
            // sibling wins over a later one.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findClickableComment(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
