package com.vellatra.browser.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    private ActivityController<WebActivity> controller;

    private WebActivity start() {
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static android.webkit.WebView web(WebActivity activity) {
        return findWebView(activity.findViewById(R.id.flMain));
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
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static void search(WebActivity activity, String text) {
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
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.flMain);
        return ((MainListDialogFragment) tab.getChildFragmentManager().findFragmentByTag("MainMenu")).requireView().findViewById(id);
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
        assertEquals(2, desktop.getAdapter().getItemCount());
        assertEquals("添加", ((TextView) desktop.getChildAt(1).findViewById(R.id.tvSimple_text)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.flWeb_dot)).getChildCount());
        RecyclerView sites = activity.findViewById(R.id.rvWeb_list);
        assertEquals("[新闻]", ((TextView) sites.getLayoutManager().findViewByPosition(0)).getText().toString());
        assertEquals("搜狐", ((TextView) sites.getLayoutManager().findViewByPosition(1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyWeb_Search).getVisibility());
        idleUntil(() -> text(activity, R.id.tvWeb_city).equals("良 52 | 北京"));
        assertEquals("18°", text(activity, R.id.tvWeb_temperature));
        assertEquals(R.mipmap.cloud, shadowOf(((ImageView) activity.findViewById(R.id.ivWeb_weather)).getDrawable()).getCreatedFromResId());
        assertEquals("北京", SPUtil.get(activity, "weather_name", ""));
        ViewPager banner = (ViewPager) ((android.view.ViewGroup) activity.findViewById(R.id.vpWeb)).getChildAt(0);
        idleUntil(() -> banner.getAdapter().getCount() > 1);
    }

    @Test
    public void searchLoadsAddressesAndWordsAndKeepsThem() {
        WebActivity activity = start();
        search(activity, "天气");
        assertEquals("http://www.baidu.com/s?wd=天气", loaded(activity));
        search(activity, "https://example.com/a");
        assertEquals("https://example.com/a", loaded(activity));
        search(activity, "www.example.com");
        assertEquals("https://www.example.com", loaded(activity));
        search(activity, "");
        assertEquals("https://www.example.com", loaded(activity));
        assertEquals(3, new SearchInfo(activity).getHistory().size());

        activity.findViewById(R.id.lyWeb_Search).performClick();
        RecyclerView history = activity.findViewById(R.id.rvWeb_SearchHistory);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(4, history.getAdapter().getItemCount());
        tap(history, 0);
        assertEquals("http://www.baidu.com/s?wd=天气", loaded(activity));
        activity.findViewById(R.id.lyWeb_Search).performClick();
        tap(history, 3);
        assertEquals(0, history.getAdapter().getItemCount());
        assertFalse(new SearchInfo(activity).hasData());
    }

    @Test
    public void browsingFollowsThePageAndRecordsHistory() {
        WebActivity activity = start();
        android.webkit.WebView web = web(activity);
        page(activity, "https://a.example.com/", "A");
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
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.ivWeb_home).performClick();
        assertEquals(HOME, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeView).getVisibility());
    }

    @Test
    public void siteNavigationLoadsEntriesButNotHeaders() {
        WebActivity activity = start();
        RecyclerView sites = activity.findViewById(R.id.rvWeb_list);
        tap(sites, 0);
        assertEquals(HOME, loaded(activity));
        tap(sites, 2);
        assertEquals("https://sina.cn/", loaded(activity));
    }

    @Test
    public void desktopTilesOpenTheSitePickerTheAddScreenOrTheirSite() {
        saveDesktop("新闻", "https://news.example.com/");
        saveDesktop("淘宝", "https://www.taobao.com/");
        WebActivity activity = start();
        RecyclerView desktop = activity.findViewById(R.id.rvWeb_Table);
        desktop.getChildAt(2).performClick();
        assertEquals(AddToMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        desktop.getChildAt(1).performClick();
        assertEquals("https://www.taobao.com/", loaded(activity));

        desktop.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RemindDialogFragment picker = (RemindDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("remind");
        ViewPager tabs = picker.requireView().findViewById(R.id.vpRemind);
        tabs.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap((RecyclerView) tabs.getChildAt(1), 0);
        assertEquals("https://www.taobao.com/", loaded(activity));

        saveDesktop("知乎", "https://www.zhihu.com/");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, desktop.getAdapter().getItemCount());
    }
}
