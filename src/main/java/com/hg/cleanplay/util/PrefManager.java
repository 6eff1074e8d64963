/*
 * Keeps the module's settings in a SharedPreferences file of the process it runs in, behind static
 * getters that read the shared sPrefs field on every call, so the next read sees a saved change.
 * initWithContext has to run in a process before anything here returns saved values; until then
 * every getter returns its default and every write through put is dropped. Initialisation also
 * installs a change listener that forwards boolean changes to one registered
 * OnSwitchChangedListener. It also registers a receiver so that a broadcast from
 * sendStopAppBroadcast reaches every initialised process of the package.
 */
package com.hg.cleanplay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.hg.cleanplay.hook.IdleKillHook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 模块设置：保存在目标 App 自己的 SharedPreferences 中（模块运行于目标 App 进程）。
 * 初始化前所有 getter 返回默认值，不抛异常。
 */
public final class PrefManager {

    /**
     * Any code that writes settings through its own SharedPreferences instance must open this same
     * name, or the getters here keep returning defaults.
     */
    public static final String PREFS_NAME = "cleanplay_settings";
    public static final String KEY_HOME_CLEAN_CONFIG = "home_clean_config";
    /** 「停止运行」广播：目标 App 的每个已初始化进程收到后结束自身 */
    public static final String ACTION_STOP_APP = "com.hg.cleanplay.action.STOP_APP";

    // 清屏 / 区域清屏 / 双击评论
    public static final String KEY_CLEAN_PLAY = "clean_play_enabled";
    public static final String KEY_AREA_CLEAN = "area_clean_enabled";
    public static final String KEY_AREA_CLEAN_SELECTIONS = "area_clean_selections";
    public static final String KEY_DOUBLE_CLICK_COMMENT = "double_click_comment";
    public static final String KEY_HOME_DOUBLE_CLICK_COMMENT = "home_double_click_comment";
    public static final String KEY_KEEP_DANMAKU = "keep_danmaku";
    public static final String KEY_TRANSPARENT_UNCLICKABLE = "transparent_unclickable";
    public static final String KEY_HOME_TRANSPARENT_UNCLICKABLE = "home_transparent_unclickable";
    // 独立隐藏控件：开关 / 透明度 / 上滑恢复时长
    public static final String KEY_HIDE_TOP = "hide_top_controls";
    public static final String KEY_TOP_ALPHA = "top_controls_alpha";
    public static final String KEY_TOP_DELAY = "top_restore_delay_ms";
    public static final String KEY_HIDE_RIGHT = "hide_right_controls";
    public static final String KEY_RIGHT_ALPHA = "right_controls_alpha";
    public static final String KEY_RIGHT_DELAY = "right_restore_delay_ms";
    public static final String KEY_HIDE_BOTTOM_INFO = "hide_bottom_info";
    public static final String KEY_BOTTOM_INFO_ALPHA = "bottom_info_alpha";
    public static final String KEY_BOTTOM_INFO_DELAY = "bottom_info_restore_delay_ms";
    public static final String KEY_HIDE_BOTTOM_EPISODES = "hide_bottom_episodes";
    public static final String KEY_BOTTOM_EPISODES_ALPHA = "bottom_episodes_alpha";
    public static final String KEY_BOTTOM_EPISODES_DELAY = "bottom_episodes_restore_delay_ms";
    public static final String KEY_HIDE_BOTTOM_PROGRESS = "hide_bottom_progress";
    public static final String KEY_BOTTOM_PROGRESS_ALPHA = "bottom_progress_alpha";
    public static final String KEY_BOTTOM_PROGRESS_DELAY = "bottom_progress_restore_delay_ms";
    public static final String KEY_HIDE_DANMAKU_BUTTON = "hide_danmaku_button";
    public static final String KEY_DANMAKU_BUTTON_ALPHA = "danmaku_button_alpha";
    public static final String KEY_DANMAKU_BUTTON_DELAY = "danmaku_button_restore_delay_ms";
    public static final String KEY_LANDSCAPE_LOCK = "landscape_lock_enabled";
    public static final String KEY_LANDSCAPE_LOCK_ALPHA = "landscape_lock_alpha";
    public static final String KEY_LANDSCAPE_LOCK_DELAY = "landscape_lock_restore_delay_ms";
    // 播放页其它
    public static final String KEY_HIDE_STATUS_BAR = "hide_status_bar";
    public static final String KEY_HIDE_STATUS_BAR_SELECTIONS = "hide_status_bar_selections";
    public static final String KEY_PLAYER_FS = "player_fs_enabled";
    public static final String KEY_PLAYER_FS_ALPHA = "player_fs_alpha";
    public static final String KEY_PLAYER_HIDE_KW = "player_hide_kw_enabled";
    public static final String KEY_PLAYER_HIDE_KEYWORDS = "player_hide_keywords";
    public static final String KEY_FULL_RED_PACKET = "full_red_packet_enabled";
    public static final String KEY_FULL_RED_PACKET_ALPHA = "full_red_packet_alpha";
    public static final String KEY_QUALITY_LOCK = "quality_lock_enabled";
    public static final String KEY_QUALITY_LOCK_SELECTION = "quality_lock_selection";
    // 首页
    public static final String KEY_HOME_CLEAN = "home_clean_enabled";
    public static final String KEY_HOME_HIDE_RED_PACKET = "home_clean_hide_red_packet";
    public static final String KEY_HIDE_TAB_HOME = "hide_tab_home";
    public static final String KEY_HIDE_TAB_THEATER = "hide_tab_theater";
    public static final String KEY_HIDE_TAB_EARN = "hide_tab_earn";
    public static final String KEY_HIDE_TAB_MALL = "hide_tab_mall";
    public static final String KEY_HIDE_TAB_MINE = "hide_tab_mine";
    public static final String KEY_VIDEO_FILTER = "video_filter_enabled";
    public static final String KEY_VIDEO_FILTER_KEYWORDS = "video_filter_keywords";
    public static final String KEY_AD_BLOCK = "ad_block_enabled";
    public static final String KEY_AUTO_SKIP = "auto_skip_enabled";
    // 启动
    public static final String KEY_LAUNCH_THEATER = "launch_theater_enabled";
    public static final String KEY_LAUNCH_TAB = "launch_tab";
    public static final String KEY_DISABLE_AUTOPLAY = "disable_autoplay";
    public static final String KEY_AUTO_PLAY_HISTORY = "auto_play_history";
    public static final String KEY_AUTO_PLAY_TARGET_KEYWORD = "auto_play_target_keyword";
    // 连播
    public static final String KEY_STOP_AUTO_NEXT = "stop_auto_next";
    public static final String KEY_HOME_AUTO_CONTINUE = "home_auto_continue";
    public static final String KEY_REPLAY_ON_COMPLETE = "replay_on_complete";
    // 弹窗关键词拦截
    public static final String KEY_KEYWORD_BLOCK = "keyword_block_enabled";
    public static final String KEY_KEYWORD_BLOCK_LIST = "keyword_block_list";
    // 定时结束运行
    public static final String KEY_IDLE_KILL = "idle_kill_enabled";
    public static final String KEY_IDLE_MODE = "idle_mode_enabled";
    public static final String KEY_IDLE_MINUTES = "idle_minutes";
    public static final String KEY_SCHEDULE_MODE = "schedule_mode_enabled";
    public static final String KEY_SCHEDULE_TIME = "schedule_time";
    public static final String KEY_COUNTDOWN_MODE = "countdown_mode_enabled";
    public static final String KEY_COUNTDOWN_MINUTES = "countdown_minutes";
    public static final String KEY_COUNTDOWN_START_TIME = "countdown_start_time";
    public static final String KEY_END_TOAST = "end_toast_enabled";
    public static final String KEY_END_TOAST_ADVANCE = "end_toast_advance_seconds";
    public static final String KEY_END_TOAST_TEXT_COLOR = "end_toast_text_color";
    public static final String KEY_END_TOAST_BG_COLOR = "end_toast_bg_color";
    // 设置入口
    public static final String KEY_ENTRY_HOME_LONGPRESS = "entry_home_longpress";
    public static final String KEY_HOME_LONGPRESS_HOME_CLEAN = "home_longpress_home_clean_direct";
    public static final String KEY_ENTRY_MINE_LONGPRESS = "entry_mine_longpress";
    public static final String KEY_ENTRY_CORNER_LONGPRESS = "entry_corner_longpress";
    public static final String KEY_ENTRY_SHARE_MENU = "entry_share_menu";

    /**
     * Shared default of all seven restore-delay getters below, 2500 ms, used whenever the matching
     * key has never been saved.
     */
    public static final long DEFAULT_RESTORE_DELAY_MS = 2500L;

    /** 设置开关变化回调（主线程） */
    public interface OnSwitchChangedListener {
        /**
         * Receives no key or value, so the listener has to re-read the getters it cares about;
         * changes to int, long or string keys never trigger it.
         */
        void onSwitchChanged();
    }

    /**
     * Null until initWithContext finishes, then set once and never cleared; volatile lets getters
     * on any thread read it without taking the class lock.
     */
    private static volatile SharedPreferences sPrefs;
    /**
     * Single slot: each call to setOnSwitchChangedListener replaces the previous listener, and
     * null turns forwarding off.
     */
    private static volatile OnSwitchChangedListener sSwitchListener;
    // SharedPreferences 只弱引用监听器，这里持有强引用
    private static final SharedPreferences.OnSharedPreferenceChangeListener sPrefsListener = (prefs, key) -> {
        // Read once into a local so that a concurrent clear of the slot cannot turn the check
        // below into a call on null.
        OnSwitchChangedListener listener = sSwitchListener;
        // Looks up the value stored now, so a removed key (value null) or a non-boolean key does
        // nothing; for example toggling clean_play_enabled fires the listener, while changing
        // top_controls_alpha does not.
        if (listener != null && key != null && prefs.getAll().get(key) instanceof Boolean) {
            listener.onSwitchChanged();
        }
    };
    /**
     * One static instance per process; since initWithContext returns early once sPrefs is set, it
     * is registered at most once, and a failed registration is not retried.
     */
    private static final BroadcastReceiver sStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i("收到停止运行广播，结束进程");
            IdleKillHook.killApp();
        }
    };

    private PrefManager() {}

    /** 用目标 App 的 Context 初始化（每个进程一次），并注册停止运行广播接收器。 */
    public static synchronized void initWithContext(Context context) {
        // Repeat calls are no-ops once initialised, and a null context leaves the class
        // uninitialised, so a later call with a real context can still succeed.
        if (sPrefs != null || context == null) return;
        // The application context keeps the preferences and the receiver independent of whichever
        // component's context was passed; if it is null the given context is used directly.
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Registered before sPrefs is published, so no boolean change made after initialisation is
        // missed by the switch listener.
        prefs.registerOnSharedPreferenceChangeListener(sPrefsListener);
        try {
            IntentFilter filter = new IntentFilter(ACTION_STOP_APP);
            // The three-argument overload exists from API 33; RECEIVER_NOT_EXPORTED admits only
            // broadcasts from this app's own UID and the system, which sendStopAppBroadcast meets
            // when called from a process of this app.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(sStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(sStopReceiver, filter);
            }
        } catch (Throwable t) {
            LogUtil.w("注册停止运行广播失败", t);
        }
        // Assigned last, so isInitialized turns true only after the listener and receiver steps
        // above have run.
        sPrefs = prefs;
        LogUtil.i("PrefManager 已初始化");
    }

    public static boolean isInitialized() {
        return sPrefs != null;
    }

    /** 未初始化时为 null */
    public static SharedPreferences getPrefs() {
        // Writes made directly on the returned instance bypass put and can store any type, but
        // each key still has to hold the type its getter reads.
        return sPrefs;
    }

    public static void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        sSwitchListener = listener;
    }

    /** 通知目标 App 的所有进程停止运行（包括当前进程）。 */
    public static void sendStopAppBroadcast(Context context) {
        // setPackage restricts delivery to receivers of the caller's package, so with the target
        // app's context it reaches the receiver in every process that ran initWithContext, the
        // sending one included; context must not be null.
        context.sendBroadcast(new Intent(ACTION_STOP_APP).setPackage(context.getPackageName()));
    }

    // ===== 读写工具 =====

    private static boolean bool(String key, boolean def) {
        // Copied to a local so the null check and the read use the same instance; the other
        // readers below do the same.
        SharedPreferences p = sPrefs;
        return p == null ? def : p.getBoolean(key, def);
    }

    private static int integer(String key, int def) {
        SharedPreferences p = sPrefs;
        return p == null ? def : p.getInt(key, def);
    }

    private static long longValue(String key, long def) {
        SharedPreferences p = sPrefs;
        return p == null ? def : p.getLong(key, def);
    }

    private static String string(String key, String def) {
        SharedPreferences p = sPrefs;
        // The key must hold a string, since SharedPreferences throws ClassCastException on a type
        // mismatch; def is returned only when the key is absent.
        return p == null ? def : p.getString(key, def);
    }

    /** 以逗号分隔保存的整数集合（格子编号 / 方向） */
    private static Set<Integer> intSet(String key, String def) {
        // Builds a fresh set per call; for example a stored "0, 1,,x" yields {0, 1}, because parts
        // are trimmed, blank parts are skipped and the unparsable x is dropped.
        Set<Integer> result = new HashSet<>();
        // An empty stored string splits into one blank part and yields an empty set, not the
        // default, which applies only when the key is absent.
        for (String part : string(key, def).split(",")) {
            try {
                if (!part.trim().isEmpty()) result.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        // Unmodifiable, so callers cannot change the set; nothing is cached, so the next call
        // reflects the value stored at that time.
        return Collections.unmodifiableSet(result);
    }

    /**
     * Only Boolean and Long keep their type; everything else, an Integer included, is saved as its
     * String.valueOf text, so keys read through integer() cannot be written here. Before
     * initialisation the write is silently dropped.
     */
    private static void put(String key, Object value) {
        SharedPreferences p = sPrefs;
        if (p == null) return;
        SharedPreferences.Editor editor = p.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, String.valueOf(value));
        // apply updates the in-memory values at once and writes the file in the background, so the
        // next getter already sees the new value; a boolean write also reaches sPrefsListener.
        editor.apply();
    }

    // ===== 清屏 =====

    public static boolean isCleanPlayEnabled() { return bool(KEY_CLEAN_PLAY, true); }
    /**
     * Area clean starts off; its selection getter below falls back to "4", the centre cell of the
     * 3x3 grid (row 1, col 1: 1*3+1), only while the key is absent.
     */
    public static boolean isAreaCleanEnabled() { return bool(KEY_AREA_CLEAN, false); }
    /** 3x3 格子编号 row*3+col */
    public static Set<Integer> getAreaCleanSelections() { return intSet(KEY_AREA_CLEAN_SELECTIONS, "4"); }
    public static boolean isDoubleClickCommentEnabled() { return bool(KEY_DOUBLE_CLICK_COMMENT, false); }
    public static boolean isHomeDoubleClickCommentEnabled() { return bool(KEY_HOME_DOUBLE_CLICK_COMMENT, false); }
    /**
     * Reads both keys on each call and is true when either the player variant or the home variant
     * is on.
     */
    public static boolean isAnyDoubleClickCommentEnabled() {
        return isDoubleClickCommentEnabled() || isHomeDoubleClickCommentEnabled();
    }
    public static boolean isKeepDanmakuEnabled() { return bool(KEY_KEEP_DANMAKU, false); }
    public static boolean isTransparentUnclickableEnabled() { return bool(KEY_TRANSPARENT_UNCLICKABLE, false); }
    public static boolean isHomeTransparentUnclickableEnabled() { return bool(KEY_HOME_TRANSPARENT_UNCLICKABLE, false); }

    // ===== 独立隐藏（透明度为 0..100 的透明百分比） =====

    public static boolean isHideTopControlsEnabled() { return bool(KEY_HIDE_TOP, false); }
    /**
     * Alpha getters return the stored number unchanged, with no clamping to 0..100, and each
     * defaults to 100 when its key is absent.
     */
    public static int getTopControlsAlpha() { return integer(KEY_TOP_ALPHA, 100); }
    /**
     * Delay keys are longs and must be stored with putLong, since getLong on an int value throws
     * ClassCastException.
     */
    public static long getTopRestoreDelayMs() { return longValue(KEY_TOP_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isHideRightControlsEnabled() { return bool(KEY_HIDE_RIGHT, false); }
    public static int getRightControlsAlpha() { return integer(KEY_RIGHT_ALPHA, 100); }
    public static long getRightRestoreDelayMs() { return longValue(KEY_RIGHT_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isHideBottomInfoEnabled() { return bool(KEY_HIDE_BOTTOM_INFO, false); }
    public static int getBottomInfoAlpha() { return integer(KEY_BOTTOM_INFO_ALPHA, 100); }
    public static long getBottomInfoRestoreDelayMs() { return longValue(KEY_BOTTOM_INFO_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isHideBottomEpisodesEnabled() { return bool(KEY_HIDE_BOTTOM_EPISODES, false); }
    public static int getBottomEpisodesAlpha() { return integer(KEY_BOTTOM_EPISODES_ALPHA, 100); }
    public static long getBottomEpisodesRestoreDelayMs() { return longValue(KEY_BOTTOM_EPISODES_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isHideBottomProgressEnabled() { return bool(KEY_HIDE_BOTTOM_PROGRESS, false); }
    public static int getBottomProgressAlpha() { return integer(KEY_BOTTOM_PROGRESS_ALPHA, 100); }
    public static long getBottomProgressRestoreDelayMs() { return longValue(KEY_BOTTOM_PROGRESS_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isHideDanmakuButtonEnabled() { return bool(KEY_HIDE_DANMAKU_BUTTON, false); }
    public static int getDanmakuButtonAlpha() { return integer(KEY_DANMAKU_BUTTON_ALPHA, 100); }
    public static long getDanmakuButtonRestoreDelayMs() { return longValue(KEY_DANMAKU_BUTTON_DELAY, DEFAULT_RESTORE_DELAY_MS); }
    public static boolean isLandscapeLockEnabled() { return bool(KEY_LANDSCAPE_LOCK, false); }
    public static int getLandscapeLockAlpha() { return integer(KEY_LANDSCAPE_LOCK_ALPHA, 100); }
    public static long getLandscapeLockRestoreDelayMs() { return longValue(KEY_LANDSCAPE_LOCK_DELAY, DEFAULT_RESTORE_DELAY_MS); }

    // ===== 播放页其它 =====

    public static boolean isHideStatusBarEnabled() { return bool(KEY_HIDE_STATUS_BAR, false); }
    /** 0 竖屏，1 横屏 */
    public static Set<Integer> getHideStatusBarSelections() { return intSet(KEY_HIDE_STATUS_BAR_SELECTIONS, "0,1"); }
    /**
     * The status-bar selection above defaults to "0,1", both orientations, so turning on the
     * switch without choosing covers portrait and landscape.
     */
    public static boolean isPlayerFsEnabled() { return bool(KEY_PLAYER_FS, false); }
    public static int getPlayerFsAlpha() { return integer(KEY_PLAYER_FS_ALPHA, 100); }
    public static boolean isPlayerHideKwEnabled() { return bool(KEY_PLAYER_HIDE_KW, false); }
    /**
     * Returned as the raw stored text with an empty default; splitting it into keywords is left to
     * the caller.
     */
    public static String getPlayerHideKeywords() { return string(KEY_PLAYER_HIDE_KEYWORDS, ""); }
    public static boolean isFullRedPacketEnabled() { return bool(KEY_FULL_RED_PACKET, false); }
    public static int getFullRedPacketAlpha() { return integer(KEY_FULL_RED_PACKET_ALPHA, 100); }
    public static boolean isQualityLockEnabled() { return bool(KEY_QUALITY_LOCK, false); }
    /** 0..4，越界时调用方按 3 处理 */
    public static int getQualityLockSelection() { return integer(KEY_QUALITY_LOCK_SELECTION, 3); }

    // ===== 首页 =====

    public static boolean isHomeCleanEnabled() { return bool(KEY_HOME_CLEAN, false); }
    public static boolean isHomeCleanHideRedPacketEnabled() { return bool(KEY_HOME_HIDE_RED_PACKET, false); }
    /**
     * Each tab switch is read independently; nothing here stops all five from being on at once.
     */
    public static boolean isHideTabHome() { return bool(KEY_HIDE_TAB_HOME, false); }
    public static boolean isHideTabTheater() { return bool(KEY_HIDE_TAB_THEATER, false); }
    public static boolean isHideTabEarn() { return bool(KEY_HIDE_TAB_EARN, false); }
    public static boolean isHideTabMall() { return bool(KEY_HIDE_TAB_MALL, false); }
    public static boolean isHideTabMine() { return bool(KEY_HIDE_TAB_MINE, false); }
    public static boolean isVideoFilterEnabled() { return bool(KEY_VIDEO_FILTER, false); }
    public static String getVideoFilterKeywords() { return string(KEY_VIDEO_FILTER_KEYWORDS, ""); }
    public static boolean isAdBlockEnabled() { return bool(KEY_AD_BLOCK, false); }
    public static boolean isAutoSkipEnabled() { return bool(KEY_AUTO_SKIP, false); }

    // ===== 启动 =====

    public static boolean isLaunchTheaterEnabled() { return bool(KEY_LAUNCH_THEATER, false); }
    /** 0..3 */
    public static int getLaunchTab() { return integer(KEY_LAUNCH_TAB, 0); }
    public static boolean isDisableAutoplayEnabled() { return bool(KEY_DISABLE_AUTOPLAY, false); }
    public static boolean isAutoPlayHistoryEnabled() { return bool(KEY_AUTO_PLAY_HISTORY, false); }
    /**
     * Stored as a Boolean, so besides updating the value this also fires the registered switch
     * listener through sPrefsListener.
     */
    public static void setAutoPlayHistoryEnabled(boolean enabled) { put(KEY_AUTO_PLAY_HISTORY, enabled); }
    public static String getAutoPlayTargetKeyword() { return string(KEY_AUTO_PLAY_TARGET_KEYWORD, ""); }
    /**
     * Null becomes an empty string first, because put would otherwise store String.valueOf(null),
     * the text "null".
     */
    public static void setAutoPlayTargetKeyword(String keyword) { put(KEY_AUTO_PLAY_TARGET_KEYWORD, keyword == null ? "" : keyword); }

    // ===== 连播（每次调用读取当前保存的值） =====

    public static boolean isStopAutoNextEnabledLive() { return bool(KEY_STOP_AUTO_NEXT, false); }
    public static boolean isHomeAutoContinueEnabledLive() { return bool(KEY_HOME_AUTO_CONTINUE, false); }
    public static boolean isReplayOnCompleteEnabledLive() { return bool(KEY_REPLAY_ON_COMPLETE, false); }

    // ===== 弹窗关键词拦截 =====

    public static boolean isKeywordBlockEnabled() { return bool(KEY_KEYWORD_BLOCK, false); }
    /** 逗号分隔 */
    public static String getKeywordBlockList() { return string(KEY_KEYWORD_BLOCK_LIST, ""); }

    // ===== 定时结束运行 =====

    public static boolean isIdleKillEnabled() { return bool(KEY_IDLE_KILL, false); }
    /**
     * Idle, schedule and countdown modes each have their own switch, and none excludes another
     * here; their defaults are 30 minutes, 23:00 and 20 minutes.
     */
    public static boolean isIdleModeEnabled() { return bool(KEY_IDLE_MODE, false); }
    public static int getIdleMinutes() { return integer(KEY_IDLE_MINUTES, 30); }
    public static boolean isScheduleModeEnabled() { return bool(KEY_SCHEDULE_MODE, false); }
    /** HH:mm */
    public static String getScheduleTime() { return string(KEY_SCHEDULE_TIME, "23:00"); }
    public static boolean isCountdownModeEnabled() { return bool(KEY_COUNTDOWN_MODE, false); }
    public static int getCountdownMinutes() { return integer(KEY_COUNTDOWN_MINUTES, 20); }
    /** 倒计时开始时间（epoch ms），0 表示未开始 */
    public static long getCountdownStartTime() { return longValue(KEY_COUNTDOWN_START_TIME, 0L); }
    /**
     * Goes through put's Long branch, so getCountdownStartTime reads it back with getLong; passing
     * 0 marks the countdown as not started.
     */
    public static void setCountdownStartTime(long startTime) { put(KEY_COUNTDOWN_START_TIME, startTime); }
    public static boolean isEndToastEnabled() { return bool(KEY_END_TOAST, false); }
    /** 秒，调用方限定在 10..30 */
    public static int getEndToastAdvanceSeconds() { return integer(KEY_END_TOAST_ADVANCE, 10); }
    /**
     * Colours are ARGB ints: the text default 0xFFFFFFFF is opaque white, and the background
     * default 0xCC000000 is black at alpha 0xCC, 204 of 255, about 80 percent opaque.
     */
    public static int getEndToastTextColor() { return integer(KEY_END_TOAST_TEXT_COLOR, 0xFFFFFFFF); }
    public static int getEndToastBgColor() { return integer(KEY_END_TOAST_BG_COLOR, 0xCC000000); }

    // ===== 设置入口 =====

    public static boolean isEntryHomeLongpressEnabled() { return bool(KEY_ENTRY_HOME_LONGPRESS, true); }
    public static boolean isHomeLongPressHomeCleanDirect() { return bool(KEY_HOME_LONGPRESS_HOME_CLEAN, false); }
    /**
     * Of the four KEY_ENTRY_* switches, the home, mine and share entries default on, and only the
     * corner long-press defaults off.
     */
    public static boolean isEntryMineLongpressEnabled() { return bool(KEY_ENTRY_MINE_LONGPRESS, true); }
    public static boolean isEntryCornerLongpressEnabled() { return bool(KEY_ENTRY_CORNER_LONGPRESS, false); }
    public static boolean isEntryShareMenuEnabled() { return bool(KEY_ENTRY_SHARE_MENU, true); }
}
