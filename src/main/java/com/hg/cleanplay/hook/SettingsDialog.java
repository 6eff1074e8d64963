/*
 * Builds the module's settings dialog in code inside the host Activity and persists each switch,
 * input and option straight to the module's SharedPreferences. show and showHomeCleanDirect create
 * a Page, which resolves the Activity and prefs and appends titled sections of switches, numeric
 * or text inputs, single choices and multi-select toggles to a vertical root. showDialog then
 * wraps that root in a scrolling frame with a title and a close button and displays it. Plain
 * controls store under their own key, while home-clean sub-items are read from and written back
 * into one JSON string; on dismiss, the tab-hiding and home-clean hooks reapply their onResume
 * work.
 */
package com.hg.cleanplay.hook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.hg.cleanplay.util.LogUtil;
import com.hg.cleanplay.util.PrefManager;

import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * 模块设置弹窗：模块资源在目标 App 内不可用，界面全部用代码构建。
 * 开关直接写入 SharedPreferences（PrefManager 的监听器随即触发开关变化回调）；
 * 数字与文本在输入框中填写，输入为空或不是数字时保留原值。
 * 首页清屏的各子项保存在 home_clean_config JSON 中（键为 HomeCleanHook.CFG_*）。
 */
public class SettingsDialog {

    /**
     * Opaque ARGB colors for body text, hints and unselected outlines; the accent color comes from
     * SettingsInjectionHook.
     */
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_HINT = 0xFF888888;
    private static final int COLOR_NORMAL = 0xFFDDDDDD;

    /** 弹出完整设置；取不到 Activity 或构建失败时抛异常（调用方捕获） */
    public static void show(Context context) {
        // Page throws IllegalStateException when no Activity can be derived from context, and show
        // lets it propagate.
        Page p = new Page(context);
        p.section("清屏播放");
        p.sw("点击切换清屏", PrefManager.KEY_CLEAN_PLAY, true);
        p.sw("清屏时保留弹幕", PrefManager.KEY_KEEP_DANMAKU, false);
        p.sw("透明控件不可点击", PrefManager.KEY_TRANSPARENT_UNCLICKABLE, false);
        p.sw("双击打开评论", PrefManager.KEY_DOUBLE_CLICK_COMMENT, false);

        p.section("区域清屏");
        p.sw("区域清屏（只在选中区域点击时切换）", PrefManager.KEY_AREA_CLEAN, false);
        // Nine area labels in a three-column grid. The index saved for each is row*3+column, so 中间
        // is 4 and 右下 is 8.
        p.toggles(PrefManager.KEY_AREA_CLEAN_SELECTIONS, PrefManager.getAreaCleanSelections(), 3,
                "左上", "中上", "右上", "左中", "中间", "右中", "左下", "中下", "右下");

        p.section("独立隐藏控件（透明度为透明百分比，上滑后恢复显示的时长为毫秒）");
        p.control("顶部控件", PrefManager.KEY_HIDE_TOP, PrefManager.KEY_TOP_ALPHA, PrefManager.KEY_TOP_DELAY);
        p.control("右侧控件", PrefManager.KEY_HIDE_RIGHT, PrefManager.KEY_RIGHT_ALPHA, PrefManager.KEY_RIGHT_DELAY);
        p.control("底部信息", PrefManager.KEY_HIDE_BOTTOM_INFO, PrefManager.KEY_BOTTOM_INFO_ALPHA, PrefManager.KEY_BOTTOM_INFO_DELAY);
        p.control("底部选集", PrefManager.KEY_HIDE_BOTTOM_EPISODES, PrefManager.KEY_BOTTOM_EPISODES_ALPHA, PrefManager.KEY_BOTTOM_EPISODES_DELAY);
        p.control("底部进度条", PrefManager.KEY_HIDE_BOTTOM_PROGRESS, PrefManager.KEY_BOTTOM_PROGRESS_ALPHA, PrefManager.KEY_BOTTOM_PROGRESS_DELAY);
        p.control("弹幕按钮", PrefManager.KEY_HIDE_DANMAKU_BUTTON, PrefManager.KEY_DANMAKU_BUTTON_ALPHA, PrefManager.KEY_DANMAKU_BUTTON_DELAY);
        p.control("横屏锁定按钮", PrefManager.KEY_LANDSCAPE_LOCK, PrefManager.KEY_LANDSCAPE_LOCK_ALPHA, PrefManager.KEY_LANDSCAPE_LOCK_DELAY);

        p.section("播放页其它");
        p.sw("隐藏状态栏", PrefManager.KEY_HIDE_STATUS_BAR, false);
        // Two columns put both options in one row, with index 0 for portrait and 1 for landscape.
        p.toggles(PrefManager.KEY_HIDE_STATUS_BAR_SELECTIONS, PrefManager.getHideStatusBarSelections(), 2, "竖屏", "横屏");
        p.sw("全屏按钮透明", PrefManager.KEY_PLAYER_FS, false);
        // Default 100, allowed 0 to 100; input outside the range is not saved.
        p.intIn("全屏按钮透明度", PrefManager.KEY_PLAYER_FS_ALPHA, false, 100, 0, 100);
        p.sw("按关键词隐藏播放页文字", PrefManager.KEY_PLAYER_HIDE_KW, false);
        p.text("播放页隐藏关键词（逗号分隔）", PrefManager.KEY_PLAYER_HIDE_KEYWORDS, false);
        p.sw("全屏红包透明", PrefManager.KEY_FULL_RED_PACKET, false);
        p.intIn("全屏红包透明度", PrefManager.KEY_FULL_RED_PACKET_ALPHA, false, 100, 0, 100);
        p.sw("锁定清晰度", PrefManager.KEY_QUALITY_LOCK, false);
        // Default index 3 highlights 720P when nothing is stored yet.
        p.choice(PrefManager.KEY_QUALITY_LOCK_SELECTION, 3, "360P", "480P", "540P", "720P", "1080P");

        addHomeCleanSection(p);

        p.section("首页其它");
        p.sw("隐藏底部「首页」", PrefManager.KEY_HIDE_TAB_HOME, false);
        p.sw("隐藏底部「剧场」", PrefManager.KEY_HIDE_TAB_THEATER, false);
        p.sw("隐藏底部「赚钱」", PrefManager.KEY_HIDE_TAB_EARN, false);
        p.sw("隐藏底部「商城」", PrefManager.KEY_HIDE_TAB_MALL, false);
        p.sw("隐藏底部「我的」", PrefManager.KEY_HIDE_TAB_MINE, false);
        p.sw("按关键词过滤视频", PrefManager.KEY_VIDEO_FILTER, false);
        p.text("视频过滤关键词（逗号分隔）", PrefManager.KEY_VIDEO_FILTER_KEYWORDS, false);
        p.sw("拦截开屏与暂停广告", PrefManager.KEY_AD_BLOCK, false);
        p.sw("信息流广告自动跳过", PrefManager.KEY_AUTO_SKIP, false);

        p.section("启动");
        p.sw("启动后切换到指定页面", PrefManager.KEY_LAUNCH_THEATER, false);
        // Default index 0 highlights the first option.
        p.choice(PrefManager.KEY_LAUNCH_TAB, 0, "剧场", "商城", "赚钱", "我的");
        p.sw("启动时不自动播放（静音）", PrefManager.KEY_DISABLE_AUTOPLAY, false);
        p.sw("启动自动播放指定剧集", PrefManager.KEY_AUTO_PLAY_HISTORY, false);
        p.text("指定剧集搜索词", PrefManager.KEY_AUTO_PLAY_TARGET_KEYWORD, false);

        p.section("连播");
        p.sw("停止自动播放下一集", PrefManager.KEY_STOP_AUTO_NEXT, false);
        p.sw("首页自动续播", PrefManager.KEY_HOME_AUTO_CONTINUE, false);
        p.sw("播完后重播", PrefManager.KEY_REPLAY_ON_COMPLETE, false);

        p.section("弹窗关键词拦截");
        p.sw("拦截含关键词的弹窗", PrefManager.KEY_KEYWORD_BLOCK, false);
        p.text("拦截关键词（逗号分隔）", PrefManager.KEY_KEYWORD_BLOCK_LIST, false);

        addIdleSection(p);

        p.section("设置入口");
        // Adds its own switch, summary line and two-option row ahead of the remaining entry
        // switches.
        addHomeLongPressEntryGroup(p);
        p.sw("长按「我的」打开设置", PrefManager.KEY_ENTRY_MINE_LONGPRESS, true);
        p.sw("长按底部角落打开设置", PrefManager.KEY_ENTRY_CORNER_LONGPRESS, false);
        p.sw("「分享至」面板中添加入口", PrefManager.KEY_ENTRY_SHARE_MENU, true);

        showDialog(p, "清屏助手设置");
    }

    /** 直接弹出首页清屏设置；不抛异常，弹出成功返回 true */
    public static boolean showHomeCleanDirect(Context context) {
        // Unlike show, every failure, including a missing Activity, is caught and logged, so
        // callers only get a boolean.
        try {
            Page p = new Page(context);
            addHomeCleanSection(p);
            showDialog(p, "首页清屏设置");
            return true;
        } catch (Throwable t) {
            LogUtil.e("弹出首页清屏设置失败", t);
            return false;
        }
    }

    private static void addHomeCleanSection(Page p) {
        p.section("首页清屏");
        // This master switch is a plain preference; the cfgSw, cfgAlpha and cfg text rows below
        // are stored inside the home_clean_config JSON.
        p.sw("开启首页清屏", PrefManager.KEY_HOME_CLEAN, false);
        p.cfgSw("隐藏左上角菜单", HomeCleanHook.CFG_HIDE_MENU);
        p.cfgSw("隐藏顶部「短剧」", HomeCleanHook.CFG_HIDE_TAB_DRAMA);
        p.cfgSw("隐藏顶部「漫剧」", HomeCleanHook.CFG_HIDE_TAB_COMIC);
        p.cfgSw("隐藏顶部「真人剧」", HomeCleanHook.CFG_HIDE_TAB_REAL);
        p.cfgSw("隐藏顶部「推荐」", HomeCleanHook.CFG_HIDE_TAB_REC);
        p.cfgSw("隐藏搜索", HomeCleanHook.CFG_HIDE_SEARCH);
        p.cfgSw("按关键词隐藏文字", HomeCleanHook.CFG_HIDE_KW_EN);
        // cfg is true, so the keyword string is stored inside the JSON under the HomeCleanHook
        // key, not as its own preference.
        p.text("隐藏关键词（逗号分隔）", HomeCleanHook.CFG_HIDE_KEYWORDS, true);
        p.cfgAlpha("右侧控件", HomeCleanHook.CFG_RIGHT_EN, HomeCleanHook.CFG_RIGHT_ALPHA);
        p.cfgAlpha("弹幕按钮", HomeCleanHook.CFG_DMK_EN, HomeCleanHook.CFG_DMK_ALPHA);
        p.cfgAlpha("全屏按钮", HomeCleanHook.CFG_FS_EN, HomeCleanHook.CFG_FS_ALPHA);
        p.cfgAlpha("看完整剧按钮", HomeCleanHook.CFG_BW_EN, HomeCleanHook.CFG_BW_ALPHA);
        p.cfgAlpha("底部进度条", HomeCleanHook.CFG_BP_EN, HomeCleanHook.CFG_BP_ALPHA);
        p.cfgAlpha("横屏锁定按钮", HomeCleanHook.CFG_LS_EN, HomeCleanHook.CFG_LS_ALPHA);
        p.cfgAlpha("顶部控件", HomeCleanHook.CFG_TOP_EN, HomeCleanHook.CFG_TOP_ALPHA);
        p.cfgAlpha("底部剧名与热评", HomeCleanHook.CFG_BT_EN, HomeCleanHook.CFG_BT_ALPHA);
        p.text("底部另按关键词透明（逗号分隔）", HomeCleanHook.CFG_BT_KEYWORDS, true);
        p.cfgAlpha("红包", HomeCleanHook.CFG_RP_EN, HomeCleanHook.CFG_RP_ALPHA);
        // Back to plain preference keys for the last three rows.
        p.sw("隐藏首页红包", PrefManager.KEY_HOME_HIDE_RED_PACKET, false);
        p.sw("首页透明控件不可点击", PrefManager.KEY_HOME_TRANSPARENT_UNCLICKABLE, false);
        p.sw("首页双击打开评论", PrefManager.KEY_HOME_DOUBLE_CLICK_COMMENT, false);
    }

    private static void addIdleSection(Page p) {
        p.section("定时结束运行");
        // Starts empty; the refresh runnable below replaces the text.
        TextView status = p.label("");
        status.setTextColor(SettingsInjectionHook.ACCENT_COLOR);
        // 每秒刷新剩余时间，弹窗关闭（视图脱离窗口）后停止
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                String s = IdleKillHook.getCountdownString();
                status.setText(s != null ? s : "当前没有进行中的倒计时");
                // Reschedules itself only while the view is attached, so once the dialog closes
                // the chain ends at the next tick.
                if (status.isAttachedToWindow()) status.postDelayed(this, 1000L);
            }
        };
        // This first run fills the text immediately. While the dialog is being built the view is
        // not attached yet, so run() does not reschedule itself, and the extra post below starts
        // the one-second cycle.
        refresh.run();
        status.postDelayed(refresh, 1000L);
        // 倒计时开始时间未记录（0）时由 IdleKillHook 在下次检查时记为当前时间，所以改动倒计时即重新开始计时
        Runnable restartCountdown = () -> PrefManager.setCountdownStartTime(0L);
        p.sw("开启定时结束运行", PrefManager.KEY_IDLE_KILL, false);
        p.sw("闲置一段时间后结束", PrefManager.KEY_IDLE_MODE, false);
        // Default 30 minutes, allowed 1 to 1440, i.e. one day.
        p.intIn("闲置分钟数", PrefManager.KEY_IDLE_MINUTES, false, 30, 1, 24 * 60);
        p.sw("每天到点结束", PrefManager.KEY_SCHEDULE_MODE, false);
        // Only H:mm or HH:mm from 0:00 to 23:59 is saved: 7:05 and 23:59 pass, while 24:00 and 7:5
        // do not. The typed string itself is stored.
        p.input("结束时间（HH:mm）", PrefManager.KEY_SCHEDULE_TIME, false, PrefManager.getScheduleTime(), InputType.TYPE_CLASS_DATETIME,
                s -> s.matches("([01]?\\d|2[0-3]):[0-5]\\d") ? s : null, null);
        // Replaces the listener that sw installed, so the new one repeats the write and also
        // restarts the countdown.
        p.sw("倒计时结束", PrefManager.KEY_COUNTDOWN_MODE, false).setOnCheckedChangeListener((b, on) -> {
            p.write(PrefManager.KEY_COUNTDOWN_MODE, false, on);
            restartCountdown.run();
        });
        // Each valid edit from 1 to 1440 is saved first and then resets the start time, which
        // restarts the countdown.
        p.input("倒计时分钟数", PrefManager.KEY_COUNTDOWN_MINUTES, false, String.valueOf(PrefManager.getCountdownMinutes()), InputType.TYPE_CLASS_NUMBER,
                s -> parse(s, 1, 24 * 60, false), restartCountdown);
        p.sw("结束前显示倒计时提示", PrefManager.KEY_END_TOAST, false);
        p.intIn("提前提示秒数（10~30）", PrefManager.KEY_END_TOAST_ADVANCE, false, 10, 10, 30);
        // Default is opaque white. The color is stored as a signed int and shown as eight hex
        // digits.
        p.color("提示文字颜色（#AARRGGBB）", PrefManager.KEY_END_TOAST_TEXT_COLOR, 0xFFFFFFFF);
        p.color("提示背景颜色（#AARRGGBB）", PrefManager.KEY_END_TOAST_BG_COLOR, 0xCC000000);
    }

    /**
     * 首页长按入口：开关 + 长按后打开的页面（模块设置 / 首页清屏设置）两个选项。
     * 选项点击由 HomeLongPressChoiceListener 转到 onHomeLongPressChoiceClick。
     */
    private static void addHomeLongPressEntryGroup(Page p) {
        p.sw("长按「首页」打开设置", PrefManager.KEY_ENTRY_HOME_LONGPRESS, true);
        TextView summary = p.label("");
        summary.setTextColor(COLOR_HINT);
        LinearLayout options = new LinearLayout(p.activity);
        options.setOrientation(LinearLayout.HORIZONTAL);
        // The option row goes straight into the current section, under the summary label.
        p.section.addView(options, rowParams(p.density));
        // One listener serves both options and tells them apart by their index in options.
        View.OnClickListener listener = new HomeLongPressChoiceListener(
                p.activity, p.prefs, summary, options, SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, p.density);
        for (String name : new String[]{"模块设置", "首页清屏设置"}) {
            TextView option = optionView(p.activity, name, p.density);
            option.setOnClickListener(listener);
            options.addView(option);
        }
        // Applies the initial styling from the stored value, before any click.
        showHomeLongPressChoice(PrefManager.isHomeLongPressHomeCleanDirect(),
                summary, options, SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, p.density);
    }

    /**
     * 首页长按选项点击：第 2 个选项（首页清屏设置）写 true，第 1 个写 false，并刷新说明与选中样式
     * （selectedColor / normalColor 为选中 / 未选中的颜色）。
     */
    static void onHomeLongPressChoiceClick(Context context, SharedPreferences prefs, TextView summary,
            LinearLayout options, int selectedColor, int normalColor, float density, View option) {
        // Index 1 is the home-clean option; the other child, index 0, stores false.
        boolean homeClean = options.indexOfChild(option) == 1;
        // Written directly through prefs with apply, which returns before the write reaches disk.
        prefs.edit().putBoolean(PrefManager.KEY_HOME_LONGPRESS_HOME_CLEAN, homeClean).apply();
        showHomeLongPressChoice(homeClean, summary, options, selectedColor, normalColor, density);
    }

    private static void showHomeLongPressChoice(boolean homeClean, TextView summary, LinearLayout options,
            int selectedColor, int normalColor, float density) {
        summary.setText("长按「首页」将打开：" + (homeClean ? "首页清屏设置" : "模块设置"));
        for (int i = 0; i < options.getChildCount(); i++) {
            // Child 1 is selected when homeClean is true, child 0 otherwise.
            styleOption((TextView) options.getChildAt(i), (i == 1) == homeClean, selectedColor, normalColor, density);
        }
    }

    private static TextView optionView(Context context, String name, float density) {
        TextView option = own(new TextView(context), name);
        option.setTextSize(13);
        option.setGravity(Gravity.CENTER);
        // Sizes are given in dp and scaled by density, so 10 dp at density 3 becomes 30 px.
        int padH = (int) (10 * density);
        int padV = (int) (5 * density);
        option.setPadding(padH, padV, padH, padV);
        option.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) (6 * density);
        lp.bottomMargin = (int) (6 * density);
        option.setLayoutParams(lp);
        return option;
    }

    /** 选中：填充强调色、白字；未选中：灰色描边、深色字 */
    private static void styleOption(TextView option, boolean selected, int selectedColor, int normalColor, float density) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * density);
        // Unselected options get a transparent fill, so only the outline shows.
        bg.setColor(selected ? selectedColor : 0x00000000);
        bg.setStroke((int) (1 * density), selected ? selectedColor : normalColor);
        option.setBackground(bg);
        option.setTextColor(selected ? 0xFFFFFFFF : COLOR_TEXT);
        option.setSelected(selected);
    }

    /**
     * 标记为模块自身 UI（VideoFilterHook / RedPacketHook 跳过带此标记的 View 及其子树）。
     * 在 setText 之前标记：构建时文字还没挂到弹窗里，只靠祖先的标记认不出来。
     */
    private static <T extends TextView> T own(T view, String text) {
        view.setTag(VideoFilterHook.TAG_OWN_UI);
        view.setText(text);
        return view;
    }

    private static LinearLayout.LayoutParams rowParams(float density) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (4 * density);
        return lp;
    }

    /** 范围内的整数按 Integer（asLong 时按 Long）返回；为空、不是数字或超出范围返回 null */
    private static Object parse(String s, long min, long max, boolean asLong) {
        try {
            // Parsing as long first means a value beyond the int range fails the bounds check
            // instead of overflowing, and the int cast only runs after that check. An empty or
            // non-numeric string throws and yields null, and "-5" with min 0 also yields null.
            long v = Long.parseLong(s);
            if (v < min || v > max) return null;
            // The Object casts stop the conditional from promoting both branches to long, so an
            // Integer or a Long comes back as requested.
            return asLong ? (Object) v : (Object) (int) v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 弹出弹窗。show() 前标记为模块自身弹窗（不注入分享面板按钮）并跳过关键词拦截；
     * 关闭时记录入口触发时间（关闭后的长按不再立即重开），并补做一次 Tab 隐藏与首页清屏的
     * onResume 处理，使改动不必等下次 onResume 即生效。
     */
    private static void showDialog(Page p, String title) {
        Activity activity = p.activity;
        float d = p.density;
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * d);
        frame.setPadding(pad, pad, pad, pad);
        TextView titleView = own(new TextView(activity), title);
        titleView.setTextSize(18);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        frame.addView(titleView);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(p.root);
        // Zero height with weight 1 lets the scroll area take the space left between the title and
        // the close button.
        frame.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView close = optionView(activity, "关闭", d);
        styleOption(close, true, SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, d);
        ((LinearLayout.LayoutParams) close.getLayoutParams()).gravity = Gravity.END;
        ((LinearLayout.LayoutParams) close.getLayoutParams()).topMargin = (int) (8 * d);
        frame.addView(close);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frame);
        // The close button only dismisses; the dismiss listener below does the follow-up work.
        close.setOnClickListener(v -> dialog.dismiss());
        // Runs on every dismissal, whether by the close button, the back key or an outside touch.
        dialog.setOnDismissListener(di -> {
            TabHideHook.markEntryTriggered();
            TabHideHook.forceResumeApply(activity);
            HomeCleanHook.forceResumeApply(activity);
        });
        ExtraEntryHook.markOwnDialog(dialog);
        KeywordBlockHook.bypassNextDialogShow();
        dialog.show();
        // Background and size are set after show(). The size is 90% of screen width by 80% of
        // height, e.g. 972 x 1920 px on a 1080 x 2400 display.
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFFFFFF);
            bg.setCornerRadius(12 * d);
            window.setBackgroundDrawable(bg);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            window.setLayout((int) (dm.widthPixels * 0.9f), (int) (dm.heightPixels * 0.8f));
        }
        LogUtil.i("已弹出" + title);
    }

    /** 一页设置的构建器：当前分组、读写（普通键或 home_clean_config 中的键） */
    private static final class Page {
        final Activity activity;
        final SharedPreferences prefs;
        final float density;
        final LinearLayout root;
        LinearLayout section;

        Page(Context context) {
            // Resolves the Activity that the views and the dialog need; without one, construction
            // fails before any view is built.
            activity = ExtraEntryHook.getActivityFromContext(context);
            if (activity == null) throw new IllegalStateException("未找到 Activity: " + context);
            // Initializes PrefManager from this Activity when nothing has done so yet, so getPrefs
            // below has a store to return.
            if (!PrefManager.isInitialized()) PrefManager.initWithContext(activity);
            prefs = PrefManager.getPrefs();
            density = activity.getResources().getDisplayMetrics().density;
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // Tagging the root marks the whole settings tree as the module's own UI.
            root.setTag(VideoFilterHook.TAG_OWN_UI);
        }

        Object read(String key, boolean cfg, Object def) {
            // Plain keys are read through getAll, so the value comes back with its stored type. A
            // key missing from either store falls back to def.
            Object v = cfg ? config().opt(key) : prefs.getAll().get(key);
            return v != null ? v : def;
        }

        void write(String key, boolean cfg, Object value) {
            SharedPreferences.Editor editor = prefs.edit();
            // The JSON is re-read from prefs on every write, updated and stored whole, so each
            // write keeps the sub-items written before it.
            if (cfg) {
                JSONObject config = config();
                try {
                    config.put(key, value);
                } catch (Exception e) {
                    LogUtil.e("写入首页清屏配置失败: " + key, e);
                    return;
                }
                editor.putString(PrefManager.KEY_HOME_CLEAN_CONFIG, config.toString());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                // Any other type, such as the comma-joined toggle string, is stored as a String.
                editor.putString(key, String.valueOf(value));
            }
            editor.apply();
        }

        /** 格式错误的配置按空配置处理（与 HomeCleanHook 一致） */
        JSONObject config() {
            try {
                // A missing config string is treated as an empty object.
                return new JSONObject(prefs.getString(PrefManager.KEY_HOME_CLEAN_CONFIG, "{}"));
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        void section(String title) {
            // label, sw, input, choice and toggles all append to this field, so section must be
            // called before any of them.
            section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (10 * density);
            section.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFF6F2FA);
            bg.setCornerRadius(8 * density);
            section.setBackground(bg);
            LinearLayout.LayoutParams lp = rowParams(density);
            lp.topMargin = (int) (10 * density);
            root.addView(section, lp);
            TextView head = label(title);
            head.setTextColor(SettingsInjectionHook.ACCENT_COLOR);
            head.setTypeface(Typeface.DEFAULT_BOLD);
        }

        TextView label(String text) {
            TextView tv = own(new TextView(activity), text);
            tv.setTextSize(14);
            tv.setTextColor(COLOR_TEXT);
            section.addView(tv, rowParams(density));
            return tv;
        }

        Switch sw(String label, String key, boolean def) {
            return sw(label, key, false, def);
        }

        void cfgSw(String label, String cfgKey) {
            sw(label, cfgKey, true, false);
        }

        Switch sw(String label, String key, boolean cfg, boolean def) {
            Switch s = own(new Switch(activity), label);
            s.setTextSize(14);
            s.setTextColor(COLOR_TEXT);
            s.setChecked((Boolean) read(key, cfg, def));
            // Each flip is written at once; the dialog has no separate save step.
            s.setOnCheckedChangeListener((b, on) -> write(key, cfg, on));
            section.addView(s, rowParams(density));
            return s;
        }

        /** 首页清屏的一组：开关 + 透明度 */
        void cfgAlpha(String name, String enKey, String alphaKey) {
            sw(name + "透明", enKey, true, false);
            // Home-clean alphas default to 0, unlike the player-page alphas, which default to 100.
            intIn(name + "透明度", alphaKey, true, 0, 0, 100);
        }

        /** 播放页独立隐藏的一组：开关 + 透明度 + 上滑恢复时长 */
        void control(String name, String switchKey, String alphaKey, String delayKey) {
            sw("隐藏" + name, switchKey, false);
            intIn(name + "透明度", alphaKey, false, 100, 0, 100);
            // The shown delay falls back to DEFAULT_RESTORE_DELAY_MS. Valid input is 0 to 600000
            // ms (ten minutes) and is stored as a Long.
            input(name + "恢复时长（毫秒）", delayKey, false, String.valueOf(read(delayKey, false, PrefManager.DEFAULT_RESTORE_DELAY_MS)),
                    InputType.TYPE_CLASS_NUMBER, s -> parse(s, 0, 600_000L, true), null);
        }

        void intIn(String label, String key, boolean cfg, int def, int min, int max) {
            input(label, key, cfg, String.valueOf(read(key, cfg, def)), InputType.TYPE_CLASS_NUMBER,
                    s -> parse(s, min, max, false), null);
        }

        /** 文本可以清空（如清空关键词列表） */
        void text(String label, String key, boolean cfg) {
            // The identity parse never returns null, so every edit is saved, including an empty
            // field.
            input(label, key, cfg, (String) read(key, cfg, ""), InputType.TYPE_CLASS_TEXT, s -> s, null);
        }

        void color(String label, String key, int def) {
            // Shows the stored color as eight uppercase hex digits, e.g. 0xCC000000 appears as
            // #CC000000. Input that Color.parseColor rejects is not saved.
            input(label, key, false, String.format("#%08X", (Integer) read(key, false, def)), InputType.TYPE_CLASS_TEXT, s -> {
                try {
                    return Color.parseColor(s);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }, null);
        }

        /** 标签 + 输入框；每次输入后 parse 出的值立即保存，parse 返回 null 时保留原值 */
        void input(String label, String key, boolean cfg, String shown, int inputType,
                Function<String, Object> parse, Runnable afterSave) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = own(new TextView(activity), label);
            tv.setTextSize(13);
            tv.setTextColor(COLOR_HINT);
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            EditText edit = new EditText(activity);
            edit.setTextSize(13);
            edit.setInputType(inputType);
            edit.setText(shown);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every keystroke, so intermediate text is saved too whenever it
                    // parses: typing 25 into an empty 0 to 100 field saves 2 and then 25.
                    Object value = parse.apply(s.toString().trim());
                    if (value == null) return;
                    write(key, cfg, value);
                    if (afterSave != null) afterSave.run();
                }
            });
            row.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            section.addView(row, rowParams(density));
        }

        /** 单选（保存所选序号） */
        void choice(String key, int def, String... names) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The stored index picks the highlighted option; if it is out of range, no option is
            // highlighted.
            int current = (Integer) read(key, false, def);
            for (int i = 0; i < names.length; i++) {
                TextView option = optionView(activity, names[i], density);
                styleOption(option, i == current, SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, density);
                final int index = i;
                // A click saves the index and restyles every option in the row, so only the
                // clicked one stays selected.
                option.setOnClickListener(v -> {
                    write(key, false, index);
                    for (int j = 0; j < row.getChildCount(); j++) {
                        styleOption((TextView) row.getChildAt(j), j == index, SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, density);
                    }
                });
                row.addView(option);
            }
            section.addView(row, rowParams(density));
        }

        /** 多选（编号集合以逗号分隔保存，与 PrefManager 的读取方式一致） */
        void toggles(String key, Set<Integer> current, int columns, String... names) {
            // Works on a sorted copy, so the caller's set is left untouched and the saved string
            // lists the indexes in ascending order.
            Set<Integer> selected = new TreeSet<>(current);
            LinearLayout row = null;
            for (int i = 0; i < names.length; i++) {
                // A new row starts every columns options: with 3 columns, indexes 0-2, 3-5 and 6-8
                // each share a row.
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    section.addView(row, rowParams(density));
                }
                TextView option = optionView(activity, names[i], density);
                styleOption(option, selected.contains(i), SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, density);
                final int index = i;
                option.setOnClickListener(v -> {
                    // remove returns false when the index was absent, and then it is added, so
                    // each click flips the option.
                    if (!selected.remove(index)) selected.add(index);
                    styleOption(option, selected.contains(index), SettingsInjectionHook.ACCENT_COLOR, COLOR_NORMAL, density);
                    StringBuilder sb = new StringBuilder();
                    // Joins the sorted indexes with commas, so {0, 4, 8} becomes "0,4,8"; an empty
                    // selection saves an empty string.
                    for (int n : selected) sb.append(sb.length() > 0 ? "," : "").append(n);
                    write(key, false, sb.toString());
                });
                row.addView(option);
            }
        }
    }
}
