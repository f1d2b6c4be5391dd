/*
 * Tests the pager-based browser screen, where each page is a MainFragment with its own WebView,
 * home grid and toolbar. The page helper idles the looper and returns the view of the single
 * resumed fragment, because the pager resumes only the page it shows; web and menuItem build on
 * it. Engine behaviour is faked by calling the WebViewClient and WebChromeClient that the page
 * registered, reached through Robolectric shadows. Tests cover the page count limits, home grid
 * entries, both search fields, the navigation buttons, the file chooser, menu actions and a
 * download routed through DownloadService.
 */
package com.vellatra.browser.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.db.DownloadInfo;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.service.DownloadService;
import com.vellatra.browser.ui.collect.CollectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class MainActivityTest extends AppTestCase {

    /**
     * Asset URL that the home button is expected to load, and that a newly added page shows; it is
     * compared with getLastLoadedUrl.
     */
    private static final String HOME = "file:///android_asset/home.html";

    /**
     * The older screen, started by explicit intent.
     */
    private static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets the first page fragment attach and resume, so page can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The view of the page shown: the pager resumes only that one.
     */
    private static View page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only the shown page is resumed, so isResumed picks it out from neighbours that the
            // pager keeps created.
            if (fragment instanceof MainFragment && fragment.isResumed()) {
                return fragment.requireView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static WebView web(MainActivity activity) {
        return page(activity).findViewById(R.id.webMain);
    }

    /**
     * Replays the callbacks in the order an engine sends them for one load: start, then title,
     * then finish. The history assertions read the title recorded from this sequence.
     */
    private static void load(WebView web, String url, String title) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void upToFivePagesAndNeverLessThanOne() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Five taps try to go from one page to six. The fifth is refused with the toast that caps
        // pages at five, so the adapter ends at 5.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.ivMain_add).performClick();
        }
        assertEquals("最多不得超过五个", ShadowToast.getTextOfLatestToast());
        assertEquals(5, pager.getAdapter().getCount());
        activity.findViewById(R.id.ivMain_return).performClick();
        // The return button starts an animation. Idling one second lets it finish, so the pager
        // reads the overview scale 0.6 and the shown page shows its delete bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.6f, pager.getScaleX(), 0.01);
        View shown = page(activity);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.lyMain_delete).getVisibility());
        // Five closes from five pages end at one page: the last close is ignored, so the count
        // never drops below one.
        for (int i = 0; i < 5; i++) {
            page(activity).findViewById(R.id.ivMain_close).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getAdapter().getCount());
        activity.findViewById(R.id.ivMain_return).performClick();
        // Leaving the overview animates the pager scale back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, pager.getScaleX(), 0.01);

        // a page removed before the kept one, then a page added: each position shows its own page
        activity.findViewById(R.id.ivMain_add).performClick();
        EditText search = page(activity).findViewById(R.id.etMain_search);
        search.setText("https://kept.example.com/");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        activity.findViewById(R.id.ivMain_return).performClick();
        // The pages are [original, kept]. Closing position 0 and adding a page must give [kept,
        // new home], with the new page current at 1. This checks that each position still maps to
        // its own fragment after a removal.
        pager.setCurrentItem(0, false);
        page(activity).findViewById(R.id.ivMain_close).performClick();
        activity.findViewById(R.id.ivMain_add).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
        pager.setCurrentItem(0, false);
        assertEquals("https://kept.example.com/", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void homeGridSearchFieldsAndPageButtons() {
        MainUrl entry = new MainUrl();
        entry.setText("淘宝");
        entry.setUrl("https://www.taobao.com/");
        // One stored entry gives a grid of that entry plus the add tile, so child 1 is the add
        // tile that opens the dialog.
        new DesktopInfo(RuntimeEnvironment.getApplication()).saveData(entry);
        MainActivity activity = start();
        View page = page(activity);
        WebView web = web(activity);
        RecyclerView grid = page.findViewById(R.id.rvMain_label);
        grid.getChildAt(1).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.vEdit)).setText("示例");
        ((EditText) add.findViewById(R.id.vEdit_u)).setText("https://example.com/");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the add, two entries plus the add tile make 3 items, and the store holds 2 rows.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(2, new DesktopInfo(activity).getMainUrl().size());
        grid.getChildAt(0).performClick();
        assertEquals("https://www.taobao.com/", shadowOf(web).getLastLoadedUrl());
        // Tapping an entry loads its site and hides the home layout.
        assertEquals(View.GONE, page.findViewById(R.id.lyMain_home).getVisibility());

        EditText search = page.findViewById(R.id.etMain_search);
        search.setText("天气");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A plain word goes to the search engine URL with the word percent-encoded as UTF-8. An
        // address typed into the second field and sent with IME_ACTION_GO is loaded as it is.
        assertEquals("http://www.baidu.com/s?wd=%E5%A4%A9%E6%B0%94", shadowOf(web).getLastLoadedUrl());
        EditText title = page.findViewById(R.id.etMain_search2);
        title.setText("https://example.com/b");
        title.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.com/b", shadowOf(web).getLastLoadedUrl());

        load(web, "https://example.com/b", "B");
        // The saved history entry carries the title reported between start and finish.
        assertEquals("B", new HistoryInfo(activity).getHistory().get(0).getTitle());
        // Two pushed entries make going back possible, and going back makes going forward
        // possible, so each arrow reaches the WebView once.
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        page.findViewById(R.id.ivMain_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.findViewById(R.id.ivMain_right).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        page.findViewById(R.id.ivMain_state).performClick();
        assertEquals("https://example.com/b", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.ivMain_home).performClick();
        // The home button reloads the home asset and shows the home layout again.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyMain_home).getVisibility());

        // a file input: the file picked reaches the page, and a cancelled pick answers null
        android.net.Uri[][] picked = new android.net.Uri[1][];
        // The callback stores whatever array the page would receive. The chooser is started for a
        // result, and its answer is fed back with receiveResult.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.net.Uri file = android.net.Uri.parse("content://files/a.txt");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new android.net.Uri[]{file}, picked[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the page's callback, but with null instead of an array.
        assertNull(picked[0]);
    }

    /**
     * The menu is a dialog fragment tagged MainMenu in a page's child fragment manager, so every
     * page fragment is searched for it after the menu button is tapped and the looper is idled.
     */
    private static View menuItem(MainActivity activity, int id) {
        page(activity).findViewById(R.id.ivMain_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Fragment menu = fragment.getChildFragmentManager().findFragmentByTag("MainMenu");
            if (menu != null && menu.isAdded()) {
                return menu.requireView().findViewById(id);
            }
        }
        throw new AssertionError("no menu");
    }

    @Test
    public void menuBookmarksHistoryNightImagesRecordingAndExit() {
        MainActivity activity = start();
        WebView web = web(activity);
        load(web, "https://example.com/", "例子");
        menuItem(activity, R.id.lyDialog_collect).performClick();
        // The collect item opens a second dialog, and its lyDialog_collect entry bookmarks the
        // current page.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyDialog_collect).performClick();
        assertEquals("https://example.com/", new CollectInfo(activity).getCollect().get(0).getUrl());

        menuItem(activity, R.id.lyDialog_history).performClick();
        Intent history = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CollectActivity.class.getName(), history.getComponent().getClassName());
        // The history screen answers with the chosen URL as the action of the result intent, and
        // the page loads it.
        shadowOf(activity).receiveResult(history, Activity.RESULT_OK, new Intent("https://h.example.com/"));
        assertEquals("https://h.example.com/", shadowOf(web).getLastLoadedUrl());

        menuItem(activity, R.id.lyDialog_night).performClick();
        // Night mode sets the window brightness to 40/255, and a second tap restores 200/255.
        assertEquals(40 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        menuItem(activity, R.id.lyDialog_night).performClick();
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        menuItem(activity, R.id.lyDialog_image).performClick();
        assertFalse(web.getSettings().getLoadsImagesAutomatically());
        menuItem(activity, R.id.lyDialog_no).performClick();
        load(web, "https://example.com/c", "C");
        // With recording off, loading page C adds nothing, so history still holds only the
        // example.com entry recorded first. The h.example.com load added none because no page
        // callbacks were replayed for it.
        assertEquals(1, new HistoryInfo(activity).getHistory().size());
        menuItem(activity, R.id.lyDialog_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDownloadGoesThroughTheService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService returns the binder of a real instance set up here, so the
        // page's download runs through the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        MainActivity activity = start();
        WebView web = web(activity);
        // The file name is taken from the last path segment of the URL, banner1.png. It becomes
        // the record title and the file name under YaQi in external storage; idleUntil waits for
        // the record to appear.
        shadowOf(web).getDownloadListener().onDownloadStart(server.url() + "img/banner1.png", "", "", "image/png", 0);
        allowRequested(activity);
        idleUntil(() -> new DownloadInfo(app).hasData());
        assertEquals("banner1.png", new DownloadInfo(app).getDownload().get(0).getTitle());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "YaQi/banner1.png").isFile());
    }
}
