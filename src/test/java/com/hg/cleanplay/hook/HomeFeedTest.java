/*
 * Tests the home-feed hooks against the target app's MainActivity, SearchActivity and
 * ShortSeriesActivity. The jobs covered are home cleaning from a JSON config, red-packet hiding,
 * double-tap comments, bottom-tab hiding, keyword filtering of cards and titles, non-feed-tab
 * detection, and restoring the tree. home() reloads the module, clears HomeCleanHook's two marker
 * timestamps, turns on the given prefs and builds a MainActivity. cleaned() stores the config
 * before resuming, so the first pass already reads it. Later changes to the config or switches
 * take effect after a short idle, without another resume.
 */
package com.hg.cleanplay.hook;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hg.cleanplay.TestHost;
import com.hg.cleanplay.util.PrefManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.github.libxposed.api.XposedHost;
import target.app.ShortSeriesActivity;
import target.app.home.MainActivity;
import target.app.home.SearchActivity;

/** Home-feed jobs on a 1080x2400 phone, from the module's start. */
@RunWith(RobolectricTestRunner.class)
// the hooks read System.currentTimeMillis (double tap): follow the looper clock
@Config(qualifiers = "w360dp-h800dp-xxhdpi", instrumentedPackages = "com.hg.cleanplay.hook")
public class HomeFeedTest {

    /** Starts the module with these switches on and opens the home page, past the first 4 s. */
    private static MainActivity home(String... switches) throws Throwable {
        // Resets host hooks and PrefManager's cached prefs before loading, so switches from an
        // earlier test don't leak in.
        TestHost.startModule();
        // the clock starts again each test: forget the last test's marker hits
        for (String name : new String[]{"sNonFeedTabLastHitTime", "sNonFeedTabDetectTime"}) {
            Field f = HomeCleanHook.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, 0L);
        }
        // Switches are committed before the activity is built and resumed, so the first hook pass
        // sees them.
        for (String key : switches) TestHost.prefs().edit().putBoolean(key, true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(4000);
        return a;
    }

    /**
     * Replaces the whole config: keys left out count as off, as the menu and welfare views coming
     * back after the second config show.
     */
    private static void config(String json) {
        TestHost.prefs().edit().putString(PrefManager.KEY_HOME_CLEAN_CONFIG, json).commit();
    }

    /** The home page resumed with home clean on per this config, after its first passes. */
    private static MainActivity cleaned(String json) throws Throwable {
        MainActivity a = home(PrefManager.KEY_HOME_CLEAN);
        config(json);
        TestHost.resume(a);
        TestHost.idle(800);
        return a;
    }

    @Test
    public void homeCleanHidesAndFadesPerConfigAndLeavesNonFeedTabsAlone() throws Throwable {
        // right_alpha 60 gives the right column alpha 1 - 60/100 = 0.4, and bt_alpha 100 gives the
        // title alpha 0. hide_keywords '福利' hides welfare. The drama and rec tabs go, while
        // tabComic, which has no key here, stays.
        MainActivity a = cleaned("{hide_menu:true,hide_tab_drama:true,hide_tab_rec:true,hide_search:true,hide_kw_en:true,"
                + "hide_keywords:'福利',right_en:true,right_alpha:60,bt_en:true,bt_alpha:100}");
        for (View v : new View[]{a.menu, a.tabDrama, a.tabRec, a.search, a.welfare}) assertEquals(View.INVISIBLE, v.getVisibility());
        assertEquals(View.VISIBLE, a.tabComic.getVisibility());
        assertEquals(0.4f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(0f, a.title.getAlpha(), 0.001f);

        // Without another resume, 300 ms is enough for menu and welfare to return while the
        // still-listed drama tab stays hidden.
        config("{hide_tab_drama:true,right_en:true,right_alpha:60}");
        TestHost.idle(300);
        assertEquals(View.VISIBLE, a.menu.getVisibility());
        assertEquals(View.VISIBLE, a.welfare.getVisibility());
        assertEquals(View.INVISIBLE, a.tabDrama.getVisibility());

        // A 我的收藏 label marks a non-feed tab, and cleaning is undone there: the drama tab shows and
        // the right column returns to alpha 1.
        a.text("我的收藏", 40, 600, 300, 60);
        TestHost.idle(1000);
        assertEquals(View.VISIBLE, a.tabDrama.getVisibility());
        assertEquals(1f, a.rightColumn.getAlpha(), 0.001f);
    }

    @Test
    public void menuHidingSparesTheBackIconOfAnotherListPage() throws Throwable {
        MainActivity a = cleaned("{hide_menu:true}");
        assertEquals(View.INVISIBLE, a.menu.getVisibility());
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ImageView back = new ImageView(s);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(66, 66);
        lp.leftMargin = 30;
        // The back icon sits at the menu's offset, a.sbH + 27 from the top and 30 from the left,
        // but on a different page; the menu rule must not touch it.
        lp.topMargin = a.sbH + 27;
        s.addContentView(back, lp);
        TestHost.resume(s);
        TestHost.idle(1000);
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void redPacketAddedOnTheHomeFeedIsHidden() throws Throwable {
        MainActivity a = home(PrefManager.KEY_HOME_HIDE_RED_PACKET);
        TestHost.resume(a);
        View onFeed = new MainActivity.RedPacketView(a);
        // Hiding happens inside the intercepted addView itself, so no idle is needed before the
        // check.
        XposedHost.call(ViewGroup.class.getMethod("addView", View.class), a.root, onFeed);
        assertEquals(View.INVISIBLE, onFeed.getVisibility());
        // a new, not yet laid out row holding one: only the packet goes
        FrameLayout row = new FrameLayout(a);
        View inRow = new MainActivity.RedPacketView(a);
        row.addView(inRow);
        // The row has not been laid out yet, and only the packet inside it must go: the row stays
        // VISIBLE.
        XposedHost.call(ViewGroup.class.getMethod("addView", View.class), a.root, row);
        assertEquals(View.INVISIBLE, inRow.getVisibility());
        assertEquals(View.VISIBLE, row.getVisibility());

        ShortSeriesActivity player = Robolectric.buildActivity(ShortSeriesActivity.class).setup().get();
        TestHost.resume(player);
        View onPlayer = new MainActivity.RedPacketView(player);
        // The same view added on the player page stays VISIBLE: packet hiding applies only on the
        // home feed.
        XposedHost.call(ViewGroup.class.getMethod("addView", View.class), (ViewGroup) player.title.getParent(), onPlayer);
        assertEquals(View.VISIBLE, onPlayer.getVisibility());
    }

    @Test
    public void doubleTapOnTheHomeFeedOpensComments() throws Throwable {
        MainActivity a = home(PrefManager.KEY_HOME_DOUBLE_CLICK_COMMENT);
        TestHost.resume(a);
        TestHost.idle(500);
        TestHost.tap(a, 540, 1200);
        // One tap alone must not open comments; the second tap, about 150 ms later by the looper
        // clock, does.
        TestHost.idle(100);
        assertFalse(a.clicks.contains("评论"));
        TestHost.tap(a, 540, 1200);
        // Checked with no idle after the tap, so the comment click happens during the intercepted
        // UP event.
        assertTrue(a.clicks.contains("评论"));
    }

    @Test
    public void bottomTabsHideAndOneComesBackWhenItsSwitchGoesOff() throws Throwable {
        MainActivity a = home(PrefManager.KEY_HIDE_TAB_HOME, PrefManager.KEY_HIDE_TAB_THEATER, PrefManager.KEY_HIDE_TAB_MALL,
                PrefManager.KEY_HIDE_TAB_EARN, PrefManager.KEY_HIDE_TAB_MINE);
        TestHost.resume(a);
        TestHost.idle(600);
        // All five tab switches are on, so each of the five tabs is GONE.
        for (View tab : a.tabs) assertEquals(View.GONE, tab.getVisibility());

        TestHost.prefs().edit().putBoolean(PrefManager.KEY_HIDE_TAB_MINE, false).commit();
        // Tab hiding is worked out again at resume: only a.tabs index 4, the tab KEY_HIDE_TAB_MINE
        // governs, comes back.
        TestHost.resume(a);
        TestHost.idle(600);
        assertEquals(View.VISIBLE, a.tabs.get(4).getVisibility());
        for (View tab : a.tabs.subList(0, 4)) assertEquals(View.GONE, tab.getVisibility());
    }

    @Test
    public void feedCardWhoseTitleHoldsAKeywordIsHidden() throws Throwable {
        MainActivity a = home(PrefManager.KEY_VIDEO_FILTER);
        TestHost.prefs().edit().putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "霸总").commit();
        TestHost.resume(a);
        a.showCards("甜宠日常", "霸总的替身新娘", "乡村往事");
        TestHost.idle(200);
        View card = a.feed.getChildAt(1);
        // Only the middle card's title holds 霸总, so only that card goes, and its neighbours stay
        // VISIBLE.
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, a.feed.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, a.feed.getChildAt(0).getVisibility());
        // The app setting the card VISIBLE through the hooked setVisibility is overridden, and the
        // card stays GONE.
        XposedHost.call(View.class.getMethod("setVisibility", int.class), card, View.VISIBLE);
        assertEquals(View.GONE, card.getVisibility());
        // the list rebinds the card to a clean title: card and title show again
        TextView title = (TextView) ((ViewGroup) card).getChildAt(0);
        XposedHost.call(TextView.class.getMethod("setText", CharSequence.class), title, "乡村往事 2");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());

        // the video title sits in no list: it goes alone, not the page or the window
        XposedHost.call(TextView.class.getMethod("setText", CharSequence.class), a.title, "霸总归来 第1集");
        TestHost.idle(200);
        assertEquals(View.GONE, a.title.getVisibility());
        assertTrue(a.root.isShown());
    }

    @Test
    public void selfDrawnTextAfterSuperOnDrawIsFiltered() throws Throwable {
        MainActivity a = home(PrefManager.KEY_VIDEO_FILTER);
        TestHost.prefs().edit().putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "霸总").commit();
        View drawn = new MainActivity.DrawnTitle(a, "霸总的替身新娘");
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // DrawnTitle paints its text itself after super.onDraw, so the filter must catch it in the
        // hooked draw rather than in setText.
        XposedHost.call(View.class.getMethod("draw", Canvas.class), drawn, canvas);
        assertEquals(View.GONE, drawn.getVisibility());
    }

    @Test
    public void dataBindHidesCardsOnlyWhileTheFilterIsOn() throws Throwable {
        // No switches: with the filter off, binding matching data must leave both views VISIBLE
        // even though keywords are set.
        MainActivity a = home();
        TestHost.prefs().edit().putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "霸总").commit();
        View item = new FrameLayout(a), game = new FrameLayout(a);
        Object data = new dw4.l.Card("霸总的替身新娘");
        Method feedBind = dw4.l.class.getMethod("E4", Object.class);
        Method gameBind = lq4.g.class.getMethod("onBind", Object.class, int.class);
        XposedHost.call(feedBind, new dw4.l(item), data);
        XposedHost.call(gameBind, new lq4.g(game), data, 0);
        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());

        // Turning the filter on takes effect at the next bind, with no resume needed.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_VIDEO_FILTER, true).commit();
        XposedHost.call(feedBind, new dw4.l(item), data);
        XposedHost.call(gameBind, new lq4.g(game), data, 0);
        assertEquals(View.GONE, item.getVisibility());
        assertEquals(View.GONE, game.getVisibility());
        // recycled and bound to clean data, they show again
        XposedHost.call(feedBind, new dw4.l(item), new dw4.l.Card("乡村往事"));
        XposedHost.call(gameBind, new lq4.g(game), new dw4.l.Card("乡村往事"), 1);
        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());
    }

    @Test
    public void keywordListsSplitOnCommasAndSkipBlanks() throws Throwable {
        MainActivity a = home(PrefManager.KEY_HOME_CLEAN, PrefManager.KEY_VIDEO_FILTER);
        // ' 福利 ,, 热播 ' must split on commas, trim spaces and drop the blank entry, leaving 福利 and
        // 热播. The filter list also splits on the full-width comma, since both 甜宠 and 霸总 cards must
        // go.
        config("{hide_kw_en:true,hide_keywords:' 福利 ,, 热播 '}");
        TestHost.prefs().edit().putString(PrefManager.KEY_VIDEO_FILTER_KEYWORDS, "甜宠， 霸总 ,").commit();
        TextView hot = a.text("热播好剧", 40, 1400, 200, 60), single = a.text("播", 40, 1500, 60, 60);
        TestHost.resume(a);
        a.showCards("甜宠日常", "霸总的替身新娘", "乡村往事");
        TestHost.idle(800);
        assertEquals(View.INVISIBLE, a.welfare.getVisibility());
        assertEquals(View.INVISIBLE, hot.getVisibility());
        // The one-character 播 must stay VISIBLE: it holds neither keyword in full.
        assertEquals(View.VISIBLE, single.getVisibility());
        for (int i = 0; i < 3; i++) {
            View card = a.feed.getChildAt(i);
            // Setting each card's own title again through the hooked setText makes the filter
            // check it: cards 0 and 1 go and card 2 stays.
            XposedHost.call(TextView.class.getMethod("setText", CharSequence.class), ((ViewGroup) card).getChildAt(0),
                    ((TextView) ((ViewGroup) card).getChildAt(0)).getText());
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, card.getVisibility());
        }
    }

    @Test
    public void alphaIsTheComplementOfTheTransparencyPercentAndGoesBackWithItsSwitch() throws Throwable {
        // right_alpha 30 gives 1 - 0.30 = 0.7, and bt_en without bt_alpha leaves the title at
        // alpha 1.
        MainActivity a = cleaned("{right_en:true,right_alpha:30,bt_en:true}");
        assertEquals(0.7f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(1f, a.title.getAlpha(), 0.001f);
        // 100 percent gives alpha 0, and 45 percent gives 0.55.
        config("{right_en:true,right_alpha:100,bt_en:true,bt_alpha:45}");
        TestHost.idle(300);
        assertEquals(0f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(0.55f, a.title.getAlpha(), 0.001f);
        // right_en false puts the column back to 1 even though right_alpha is still 100; the title
        // keeps 0.55.
        config("{right_en:false,right_alpha:100,bt_en:true,bt_alpha:45}");
        TestHost.idle(300);
        assertEquals(1f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(0.55f, a.title.getAlpha(), 0.001f);
    }

    @Test
    public void nonFeedTabNeedsItsMarkersOnScreenAndHoldsFourSeconds() throws Throwable {
        MainActivity a = home();
        View decor = a.getWindow().getDecorView();
        // Detection is asked of the decor view; a bare feed has no markers yet.
        assertFalse(HomeCleanHook.isNonFeedTabDetected(decor));
        TextView rank = a.text("排行榜", 40, 600, 200, 60);
        TextView find = a.text("找剧", 40, 2000, 200, 60);
        TestHost.idle(600);
        assertFalse("one theater marker, and 找剧 low on screen, are not enough", HomeCleanHook.isNonFeedTabDetected(decor));
        ((FrameLayout.LayoutParams) find.getLayoutParams()).topMargin = 300;
        find.requestLayout();
        TestHost.idle(600);
        // With 找剧 moved up to y 300, the two markers on screen together count as a hit.
        assertTrue(HomeCleanHook.isNonFeedTabDetected(decor));
        a.root.removeView(rank);
        a.root.removeView(find);
        // The last hit came before the removal, so it still holds 3 s later and has lapsed by 4 s.
        TestHost.idle(3000);
        assertTrue("a hit holds for 4 s", HomeCleanHook.isNonFeedTabDetected(decor));
        TestHost.idle(1000);
        assertFalse(HomeCleanHook.isNonFeedTabDetected(decor));
        TextView wallet = a.text("我的钱包", 40, 2600, 300, 60);
        TestHost.idle(600);
        // 我的钱包 at y 2600 lies below the 2400-pixel screen, so it does not count until it is moved
        // to y 900.
        assertFalse("off screen", HomeCleanHook.isNonFeedTabDetected(decor));
        ((FrameLayout.LayoutParams) wallet.getLayoutParams()).topMargin = 900;
        wallet.requestLayout();
        TestHost.idle(600);
        assertTrue(HomeCleanHook.isNonFeedTabDetected(decor));
    }

    @Test
    public void turningHomeCleanOffRestoresTheTree() throws Throwable {
        MainActivity a = cleaned("{hide_menu:true,hide_tab_drama:true,right_en:true,right_alpha:100}");
        // The row is declared 150 high with one child 100 high; cleaning cuts it to 100 with
        // mIndicatorHeight 0.
        MainActivity.SlidingTabRow row = new MainActivity.SlidingTabRow(a);
        row.addView(new TextView(a), new FrameLayout.LayoutParams(-1, 100));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(800, 150);
        lp.topMargin = a.sbH + 100;
        a.root.addView(row, lp);
        TestHost.idle(600);
        assertEquals(0f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(100, row.getLayoutParams().height);
        assertEquals(0, row.mIndicatorHeight);
        // Turning home clean off, with no resume, must restore the menu, the column alpha and the
        // row's 150 height and indicator height of 6 within 300 ms.
        TestHost.prefs().edit().putBoolean(PrefManager.KEY_HOME_CLEAN, false).commit();
        TestHost.idle(300);
        assertEquals(View.VISIBLE, a.menu.getVisibility());
        assertEquals(1f, a.rightColumn.getAlpha(), 0.001f);
        assertEquals(150, row.getLayoutParams().height);
        assertEquals(6, row.mIndicatorHeight);
    }
}
