/*
 * Tests WebActivity, the tabbed browser where each tab is a WebFragment and the tab on screen is
 * the only one not hidden. The controller field keeps the ActivityController, so tests can pause
 * and resume the activity to make it reread stored desktop entries. Helpers find the shown tab,
 * its WebView and its views, and replay engine callbacks (page) so that history, title and
 * progress handling run without a real engine. search types into the top field, and menuItem opens
 * the shown tab's MainMenu dialog. Tests cover the home view with weather and banners from the
 * test server, search history, navigation, desktop tiles, menu modes, tab thumbnails and the back
 * key.
 */
package com.vellatra.browser.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.db.SearchInfo;
import com.vellatra.browser.model.CollectModel;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.Web2Activity;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.ui.download.DownloadActivity;
import com.vellatra.browser.ui.login.LoginActivity;
import com.vellatra.browser.ui.setting.SettingActivity;
import com.vellatra.browser.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class WebActivityTest extends AppTestCase {

    private static final String HOME = "file:///android_asset/home.html";

    /**
     * Set by each call to start. Tests call pause().resume() on it to make the activity reload
     * desktop entries.
     */
    private ActivityController<WebActivity> controller;

    /**
     * Starts the app; the engine reports the home page it loads.
     */
    private WebActivity start() {
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        android.webkit.WebView web = web(controller.get());
        // No real engine runs, so the activity learns the home page finished only through these
        // two reported callbacks; no title is reported.
        shadowOf(web).getWebViewClient().onPageStarted(web, HOME, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        return controller.get();
    }

    /**
     * A view of the tab shown.
     */
    private static View view(WebActivity activity, int id) {
        // Looks the id up in the shown tab's own view, not the activity, for views that each tab
        // owns.
        return shown(activity).requireView().findViewById(id);
    }

    /**
     * The web view of the tab shown.
     */
    private static android.webkit.WebView web(WebActivity activity) {
        return findWebView(shown(activity).requireView());
    }

    private static WebFragment shown(WebActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Hidden tabs stay attached to the fragment manager, so only the isHidden check
            // separates the tab on screen from the others.
            if (fragment instanceof WebFragment && !fragment.isHidden()) {
                return (WebFragment) fragment;
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static String next(WebActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String loaded(WebActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * The engine's callbacks for a page that loads with a title.
     */
    private static void page(WebActivity activity, String url, String title) {
        android.webkit.WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        // Progress 100 is reported between the title and the finish, the way an engine reports the
        // end of a load.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static void search(WebActivity activity, String text) {
        // Tapping lyWeb_Search opens the search bar, and IME_ACTION_GO on etWeb_search submits
        // what was typed.
        activity.findViewById(R.id.lyWeb_Search).performClick();
        EditText field = activity.findViewById(R.id.etWeb_search);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static void saveDesktop(String text, String url) {
        MainUrl entry = new MainUrl();
        entry.setText(text);
        entry.setUrl(url);
        new DesktopInfo(RuntimeEnvironment.getApplication()).saveData(entry);
    }

    private static View menuItem(WebActivity activity, int id) {
        activity.findViewById(R.id.ivWeb_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is a MainListDialogFragment in the shown tab's child manager under the tag
        // MainMenu, so it is found only after the looper has been idled.
        return ((MainListDialogFragment) shown(activity).getChildFragmentManager().findFragmentByTag("MainMenu")).requireView().findViewById(id);
    }

    private static String text(WebActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnTheHomeView() {
        saveDesktop("淘宝", "https://www.taobao.com/");
        WebActivity activity = start();
        assertEquals(HOME, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeView).getVisibility());
        RecyclerView desktop = activity.findViewById(R.id.rvWeb_Table);
        // One stored entry plus the add tile makes 2 desktop items. The add tile is last, and
        // flWeb_dot holds a single child.
        assertEquals(2, desktop.getAdapter().getItemCount());
        assertEquals("添加", ((TextView) desktop.getChildAt(1).findViewById(R.id.tvSimple_text)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.flWeb_dot)).getChildCount());
        RecyclerView sites = activity.findViewById(R.id.rvWeb_list);
        // The site list starts with a bracketed category header at position 0, followed by that
        // category's sites.
        assertEquals("[新闻]", ((TextView) sites.getLayoutManager().findViewByPosition(0)).getText().toString());
        assertEquals("搜狐", ((TextView) sites.getLayoutManager().findViewByPosition(1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyWeb_Search).getVisibility());
        // Weather data arrives from an asynchronous request, so idleUntil waits for the city line.
        // Then the temperature, the cloud icon and the city saved under weather_name are checked.
        idleUntil(() -> text(activity, R.id.tvWeb_city).equals("良 52 | 北京"));
        assertEquals("18°", text(activity, R.id.tvWeb_temperature));
        assertEquals(R.mipmap.cloud, shadowOf(((ImageView) activity.findViewById(R.id.ivWeb_weather)).getDrawable()).getCreatedFromResId());
        assertEquals("北京", SPUtil.get(activity, "weather_name", ""));
        ViewPager banner = (ViewPager) ((android.view.ViewGroup) activity.findViewById(R.id.vpWeb)).getChildAt(0);
        // The banner pager fills once more than one banner has loaded.
        idleUntil(() -> banner.getAdapter().getCount() > 1);
    }

    @Test
    public void searchLoadsAddressesAndWordsAndKeepsThem() {
        WebActivity activity = start();
        search(activity, "天气");
        // A plain word becomes the search URL with its text percent-encoded.
        assertEquals("http://www.baidu.com/s?wd=%E5%A4%A9%E6%B0%94", loaded(activity));
        search(activity, "a&b #1");
        // Reserved characters are encoded as well: in "a&b #1", & becomes %26, the space %20 and #
        // %23, giving a%26b%20%231.
        assertEquals("http://www.baidu.com/s?wd=a%26b%20%231", loaded(activity));
        search(activity, "https://example.com/a");
        assertEquals("https://example.com/a", loaded(activity));
        search(activity, "www.example.com");
        assertEquals("https://www.example.com", loaded(activity));
        search(activity, "");
        // An empty submission loads nothing new, and it is not stored: the four non-empty searches
        // give 4 history rows.
        assertEquals("https://www.example.com", loaded(activity));
        assertEquals(4, new SearchInfo(activity).getHistory().size());

        activity.findViewById(R.id.lyWeb_Search).performClick();
        RecyclerView history = activity.findViewById(R.id.rvWeb_SearchHistory);
        assertEquals(View.VISIBLE, history.getVisibility());
        // The open history list shows the 4 stored searches plus one extra item, 5 in all. The
        // extra item is the clear footer used below.
        assertEquals(5, history.getAdapter().getItemCount());
        tap(history, 0);
        assertEquals("http://www.baidu.com/s?wd=%E5%A4%A9%E6%B0%94", loaded(activity));
        for (int i = 0; i < 20; i++) {
            new SearchInfo(activity).saveData("词" + i, "2026-1-1");
        }
        // The store now holds 25 rows: the 4 earlier searches, the 20 written above and this one.
        // Tapping a history row added none, so the footer sits at position 25.
        search(activity, "新闻");
        activity.findViewById(R.id.lyWeb_Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The large scroll brings the last position into layout, so findViewByPosition can return
        // it.
        history.scrollBy(0, 100000);
        TextView footer = history.getLayoutManager().findViewByPosition(25).findViewById(R.id.tvSimple_title);
        // The footer's title view is either hidden or empty, which sets it apart from a real
        // history row.
        assertTrue(footer.getVisibility() != View.VISIBLE || footer.length() == 0);
        tap(history, 25);
        // Tapping the footer clears both the list and the SearchInfo table.
        assertEquals(0, history.getAdapter().getItemCount());
        assertFalse(new SearchInfo(activity).hasData());
    }

    @Test
    public void browsingFollowsThePageAndRecordsHistory() {
        WebActivity activity = start();
        android.webkit.WebView web = web(activity);
        page(activity, "https://a.example.com/", "A");
        // A finished page hides the home view, shows its title in the search field and is recorded
        // in history with its title and URL.
        assertEquals(View.GONE, activity.findViewById(R.id.homeView).getVisibility());
        assertEquals("A", text(activity, R.id.etWeb_search));
        List<CollectModel> history = new HistoryInfo(activity).getHistory();
        assertEquals("A", history.get(0).getTitle());
        assertEquals("https://a.example.com/", history.get(0).getUrl());

        shadowOf(web).pushEntryToHistory("https://a.example.com/");
        shadowOf(web).pushEntryToHistory("https://b.example.com/");
        activity.findViewById(R.id.ivWeb_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        activity.findViewById(R.id.ivWeb_right).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        activity.findViewById(R.id.ivWeb_state).performClick();
        // Here the state button calls reload on the WebView.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.ivWeb_home).performClick();
        assertEquals(HOME, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeView).getVisibility());

        // a video goes fullscreen and back
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
        // A video's custom view is attached to a parent on show and detached on hide.
        assertNotNull(video.getParent());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
    }

    @Test
    public void siteNavigationLoadsEntriesButNotHeaders() {
        WebActivity activity = start();
        RecyclerView sites = activity.findViewById(R.id.rvWeb_list);
        tap(sites, 0);
        // Position 0 is a header, so tapping it leaves HOME as the last loaded page. Position 2 is
        // a site entry and loads its URL.
        assertEquals(HOME, loaded(activity));
        tap(sites, 2);
        assertEquals("https://sina.cn/", loaded(activity));
    }

    @Test
    public void desktopTilesOpenTheSitePickerTheAddScreenOrTheirSite() {
        saveDesktop("新闻", "https://news.example.com/");
        saveDesktop("淘宝", "https://www.taobao.com/");
        saveDesktop("", "https://untitled.example.com/");
        WebActivity activity = start();
        RecyclerView desktop = activity.findViewById(R.id.rvWeb_Table);
        // Three stored entries plus the add tile give children 0 to 3. Child 3 opens
        // AddToMainActivity, child 2 loads its URL even though its name is empty, and child 1
        // loads its site.
        desktop.getChildAt(3).performClick();
        assertEquals(AddToMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        desktop.getChildAt(2).performClick();
        assertEquals("https://untitled.example.com/", loaded(activity));
        desktop.getChildAt(1).performClick();
        assertEquals("https://www.taobao.com/", loaded(activity));

        // Child 0 opens the picker dialog tagged remind instead of loading its URL.
        desktop.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RemindDialogFragment picker = (RemindDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("remind");
        ViewPager tabs = picker.requireView().findViewById(R.id.vpRemind);
        tabs.setCurrentItem(3, false);
        tabs.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Jumping to page 3 and back to 0 must leave only pages 0 and 1 attached, because a
        // ViewPager keeps one neighbour on each side by default.
        assertEquals(2, tabs.getChildCount());
        tabs.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap((RecyclerView) tabs.getChildAt(1), 0);
        // The first entry of picker tab 1 loads the same site as the desktop tile.
        assertEquals("https://www.taobao.com/", loaded(activity));

        saveDesktop("知乎", "https://www.zhihu.com/");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming rereads the desktop: four entries plus the add tile make 5.
        assertEquals(5, desktop.getAdapter().getItemCount());
    }

    @Test
    public void menuItemsDoWhatTheyName() {
        WebActivity activity = start();
        page(activity, "https://a.example.com/", "A");
        menuItem(activity, R.id.lyDialog_login).performClick();
        // Login, download and settings each start their own activity, and next reads the class
        // name of each started intent in turn.
        assertEquals(LoginActivity.class.getName(), next(activity));
        menuItem(activity, R.id.lyDialog_download).performClick();
        assertEquals(DownloadActivity.class.getName(), next(activity));
        menuItem(activity, R.id.lyDialog_setting).performClick();
        assertEquals(SettingActivity.class.getName(), next(activity));
        menuItem(activity, R.id.lyDialog_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser that wraps a send intent, with the page URL as EXTRA_TEXT.
        assertEquals("https://a.example.com/", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menuItem(activity, R.id.lyDialog_refresh).performClick();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

        menuItem(activity, R.id.lyDialog_history).performClick();
        Intent history = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CollectActivity.class.getName(), history.getComponent().getClassName());
        // As in MainActivity, the history screen returns the URL as the action of the result
        // intent, and the shown tab loads it.
        shadowOf(activity).receiveResult(history, android.app.Activity.RESULT_OK, new Intent("https://h.example.com/"));
        assertEquals("https://h.example.com/", loaded(activity));

        menuItem(activity, R.id.lyDialog_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nightNoImageAndNoRecordModes() {
        WebActivity activity = start();
        android.content.ContentResolver settings = activity.getContentResolver();
        android.provider.Settings.System.putInt(settings, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // writing system settings is not yet allowed: the user allows it on the system's screen
        android.app.AppOpsManager ops = activity.getSystemService(android.app.AppOpsManager.class);
        // Automatic brightness is on, and writing system settings is refused. So night mode first
        // sends the user to ACTION_MANAGE_WRITE_SETTINGS and leaves auto brightness on for now.
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        menuItem(activity, R.id.lyDialog_night).performClick();
        assertTrue(activity.isAutoBrightness());
        org.robolectric.shadows.ShadowActivity.IntentForResult allow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, allow.intent.getAction());
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Once the permission has been granted, coming back from that screen switches auto
        // brightness off and applies night brightness 10/255, even with RESULT_CANCELED. The next
        // tap sets 180/255.
        shadowOf(activity).receiveResult(allow.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(activity.isAutoBrightness());
        assertEquals(10 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        menuItem(activity, R.id.lyDialog_night).performClick();
        assertEquals(180 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        menuItem(activity, R.id.lyDialog_image).performClick();
        // The no-image item turns off automatic image loading in the shown tab's WebView settings.
        assertFalse(web(activity).getSettings().getLoadsImagesAutomatically());
        menuItem(activity, R.id.lyDialog_no).performClick();
        page(activity, "https://a.example.com/", "A");
        // With recording off, a finished page is not written to history, so the table stays empty.
        assertFalse(new HistoryInfo(activity).hasData());
    }

    @Test
    public void pageIsBookmarkedOrPutOnTheDesktop() {
        WebActivity activity = start();
        page(activity, "https://a.example.com/", "A");
        menuItem(activity, R.id.lyDialog_collect).performClick();
        // lyDialog_collect in the second dialog saves a bookmark with the page's title and URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyDialog_collect).performClick();
        CollectModel bookmark = new CollectInfo(activity).getCollect().get(0);
        assertEquals("A", bookmark.getTitle());
        assertEquals("https://a.example.com/", bookmark.getUrl());
        menuItem(activity, R.id.lyDialog_collect).performClick();
        // lyDialog_main puts the page on the desktop. The tile appears as child 0 only after pause
        // and resume have reloaded the entries and the home view is shown again.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyDialog_main).performClick();
        controller.pause().resume();
        activity.findViewById(R.id.ivWeb_home).performClick();
        RecyclerView desktop = activity.findViewById(R.id.rvWeb_Table);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", ((TextView) desktop.getChildAt(0).findViewById(R.id.tvSimple_text)).getText().toString());
    }

    private static void swipeAway(RecyclerView list, int position) {
        // Simulates a horizontal drag on the item: down at its centre, ten moves of width/8 each,
        // then up 1.25 widths right of the centre. For a width of 800 that is 100 px per step and
        // 1000 px in total. Idling two seconds lets the swipe animation and the removal finish.
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x + i * item.getWidth() / 8f, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x + item.getWidth() * 1.25f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void tabsHaveThumbnailsThatSwitchCloseAndReturn() {
        WebActivity activity = start();
        RecyclerView thumbnails = activity.findViewById(R.id.rvWeb_pagers);
        page(activity, "https://a.example.com/", "A");
        view(activity, R.id.ivWeb_pager).performClick();
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        // The tab button shows the thumbnail list and hides flMain; one tab gives one thumbnail.
        assertEquals(View.GONE, activity.findViewById(R.id.flMain).getVisibility());
        assertEquals(1, thumbnails.getAdapter().getItemCount());
        activity.findViewById(R.id.ivWeb_add_pager).performClick();
        WebFragment second = shown(activity);
        // Adding a tab from the thumbnail view shows the new tab at once and restores flMain.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMain).getVisibility());
        page(activity, "https://b.example.com/", "B");
        view(activity, R.id.ivWeb_pager).performClick();
        assertEquals(2, thumbnails.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Each thumbnail's title follows its tab's page title, so position 1 shows B.
        assertEquals("B", ((TextView) thumbnails.getLayoutManager().findViewByPosition(1).findViewById(R.id.tvSimple_title)).getText().toString());
        tap(thumbnails, 0);
        assertNotSame(second, shown(activity));
        view(activity, R.id.ivWeb_pager).performClick();
        tap(thumbnails, 1);
        // Tapping a thumbnail brings back that same fragment instance, not a new one.
        assertSame(second, shown(activity));

        view(activity, R.id.ivWeb_pager).performClick();
        swipeAway(thumbnails, 0);
        assertEquals(1, thumbnails.getAdapter().getItemCount());
        // Swiping thumbnail 0 away closes that tab and removes its fragment, so the second tab is
        // the only one left and is shown.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertSame(second, shown(activity));
        back(activity);
        // Back in the thumbnail view returns to the tab and shows flMain again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMain).getVisibility());
        back(activity);

        activity.findViewById(R.id.ivWeb_add_pager).performClick();
        view(activity, R.id.ivWeb_pager).performClick();
        activity.findViewById(R.id.tvWeb_closeAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, thumbnails.getAdapter().getItemCount());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Close all empties the thumbnail list. The fragment manager still holds one fragment, and
        // flMain is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMain).getVisibility());

        // a tab added before the fresh tab's first snapshot
        activity.findViewById(R.id.ivWeb_add_pager).performClick();
        page(activity, "https://d.example.com/", "D");
        view(activity, R.id.ivWeb_pager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, thumbnails.getAdapter().getItemCount());
        // After close all, a new tab is listed together with the previous one, and its title D is
        // shown at position 1.
        assertEquals("D", ((TextView) thumbnails.getLayoutManager().findViewByPosition(1).findViewById(R.id.tvSimple_title)).getText().toString());
        activity.findViewById(R.id.tvWeb_closeAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // every tab swiped away, then a new one
        view(activity, R.id.ivWeb_pager).performClick();
        swipeAway(thumbnails, 0);
        // Swiping away the only thumbnail leaves no fragments at all. Adding then creates a
        // working tab whose finished page puts its title C in the search field.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
        activity.findViewById(R.id.ivWeb_add_pager).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMain).getVisibility());
        page(activity, "https://c.example.com/", "C");
        assertEquals("C", ((TextView) view(activity, R.id.etWeb_search)).getText().toString());
        back(activity);
    }

    @Test
    public void bannerTapOpensItsPage() {
        WebActivity activity = start();
        ViewPager banner = (ViewPager) ((android.view.ViewGroup) activity.findViewById(R.id.vpWeb)).getChildAt(0);
        idleUntil(() -> banner.getAdapter().getCount() > 1 && banner.getChildCount() > 0);
        View shownPage = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            if (banner.getChildAt(i).getLeft() == banner.getScrollX()) {
                shownPage = banner.getChildAt(i);
            }
        }
        shownPage.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web2Activity.class.getName(), open.getComponent().getClassName());
        // The first banner opens Web2Activity with its link in the url extra. Web2Activity, built
        // from that intent, loads the link.
        assertEquals("https://m.sohu.com/", open.getStringExtra("url"));
        Web2Activity page = Robolectric.buildActivity(Web2Activity.class, open).setup().get();
        assertEquals("https://m.sohu.com/", shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void noBannersHideTheBanner() throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("banners");
        // Serves banners.json as an empty array from a temporary directory. The browser.server.url
        // property points the next started activity at that server.
        java.nio.file.Files.writeString(data.resolve("banners.json"), "[]");
        com.vellatra.stub.StandInServer empty = new com.vellatra.stub.StandInServer(0, data);
        empty.start();
        System.setProperty("browser.server.url", empty.url());
        try {
            WebActivity activity = start();
            idleUntil(() -> activity.findViewById(R.id.vpWeb).getVisibility() == View.GONE);
            // An empty banner list hides both the banner pager and its index view.
            assertEquals(View.GONE, activity.findViewById(R.id.tvWeb_index).getVisibility());
            // a failed request hides them as well
            empty.stop();
            WebActivity failed = start();
            idleUntil(() -> failed.findViewById(R.id.vpWeb).getVisibility() == View.GONE);
        } finally {
            // Restores the shared server URL for later tests. stop is called again so the server
            // is also stopped when the try block ended early.
            System.setProperty("browser.server.url", server.url());
            empty.stop();
        }
    }

    private static void back(WebActivity activity) {
        // Calls onKeyDown directly and then idles the looper, so any work the key handler posts
        // has run before the caller asserts.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyGoesBackThenHomeThenExitsOnASecondPress() {
        WebActivity activity = start();
        page(activity, "https://a.example.com/", "A");
        shadowOf(web(activity)).pushEntryToHistory("https://a.example.com/");
        shadowOf(web(activity)).pushEntryToHistory("https://b.example.com/");
        back(activity);
        // With history to go back to, the back key calls goBack instead of leaving the page.
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        activity.findViewById(R.id.ivWeb_pager).performClick();
        back(activity);
        // In the thumbnail view, back closes the list and shows flMain again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMain).getVisibility());

        activity.findViewById(R.id.lyWeb_Search).performClick();
        back(activity);
        // With the search bar open, back leaves HOME as the loaded page.
        assertEquals(HOME, loaded(activity));
        page(activity, HOME, "主页");
        back(activity);
        // On the home page the first back only shows the press-again toast and does not finish. A
        // second press finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
