/*
 * Runs one browser tab that switches between a home screen, a search-input screen with history,
 * and an X5 WebView page, with viewState recording which one is showing. Loading HOME_URL shows
 * the home overlay flHome, and any other URL hides it, so page callbacks decide the visible screen
 * as well as click handlers. Typed text passes through editorAction and loadSearchUrl and is saved
 * to SearchInfo. Finished pages go to HistoryInfo while isRecord is on, and menu choices from
 * MainListDialogFragment arrive in onMainClicked. The host must be a WebActivity, and the parent
 * fragment or context must implement OnWebFragmentListener; banner data comes from a network call
 * that onDestroy cancels.
 */
package com.vellatra.browser.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Preconditions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.vellatra.browser.R;
import com.vellatra.browser.adapter.MainListAdapter;
import com.vellatra.browser.adapter.WebNavigationAdapter;
import com.vellatra.browser.adapter.WebSearchAdapter;
import com.vellatra.browser.base.HttpRetrofit;
import com.vellatra.browser.base.HttpService;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.db.SearchInfo;
import com.vellatra.browser.listener.RecyclerViewClickListener;
import com.vellatra.browser.model.Banner;
import com.vellatra.browser.model.CollectModel;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.Web2Activity;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.utils.DensityUtil;
import com.vellatra.browser.utils.LogoUtil;
import com.vellatra.browser.utils.MD5;
import com.vellatra.browser.utils.RegularUtils;
import com.vellatra.browser.utils.SPUtil;
import com.vellatra.browser.weight.banner.ConvenientBanner;
import com.vellatra.browser.weight.banner.Holder;
import com.vellatra.browser.weight.banner.OnItemClickListener;
import com.vellatra.browser.weight.pager.PagerGridLayoutManager;
import com.vellatra.browser.weight.pager.PagerGridSnapHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for several sources: button clicks, menu items from the list dialog,
 * page count and page selection from the paged desktop grid (used for the dots), page changes of
 * the banner (used for the index text) and banner item clicks.
 */
public class WebFragment extends Fragment implements View.OnClickListener,
        MainListDialogFragment.Listener, PagerGridLayoutManager.PageListener,
        ViewPager.OnPageChangeListener, OnItemClickListener {

    private static final String TAG = "WebFragment";

    /**
     * The page URLs compare this value with equals in some places and with equalsIgnoreCase in
     * others.
     */
    private static final String HOME_URL = "file:///android_asset/home.html";

    /**
     * This is passed to CollectActivity and checked again in onActivityResult.
     */
    private static final int REQUEST_COLLECT = 8255;//收藏请求码

    /**
     * Cast from getActivity in init, so a host of any other type fails there with a
     * ClassCastException. It is used for brightness, the tab-count icon, preferences and finishing
     * the screen.
     */
    private WebActivity activity;
    /**
     * Set in onAttach. Download and tab-switch requests go to it, and each is skipped while it is
     * null.
     */
    private OnWebFragmentListener listener;
    /*首页*/
    private RecyclerView rvHistory; //搜索历史
    /**
     * Shows the page title when unfocused and the full URL when focused on a web page. Its text is
     * also the title stored for history, bookmarks and desktop entries.
     */
    private EditText mUrl;
    /**
     * Its label ("取消", "进入" or "搜索") is what onClick reads to choose between going home and
     * submitting the typed text, so the label and the action must stay in step.
     */
    private TextView mGo;
    private ImageView ivLogo;
    private ImageView ivRefresh;
    /**
     * Overlay holding the home content. Its visibility follows HOME_URL in the page callbacks and
     * viewState in the click handlers.
     */
    private FrameLayout flHome;
    private LinearLayout lySearch;
    /*WebView*/
    private ViewGroup mViewParent;
    private ImageView mBack;
    private ImageView mForward;
    private ImageView mHome;
    private WebView mWebView;
    /**
     * Tab-switch button whose image reflects the host's open-page count, refreshed in onResume and
     * onHiddenChanged.
     */
    private ImageView mPage;
    private ImageView mMore;

    private LinearLayout lyBottom;

    private ProgressBar mPageLoadingProgressBar = null;
    /**
     * Null until the first page starts loading, then updated by onPageStarted, onPageFinished and
     * shouldOverrideUrlLoading. It is compared with HOME_URL to tell the home page from a web
     * page.
     */
    private String mNowUrl;
    /**
     * Created once on first use and reused for every later menu opening, with its collect flag and
     * URL reset each time.
     */
    private MainListDialogFragment dialogFragment;

    private ImageView ivWeather;
    private TextView tvWeatherTemperature;
    private TextView tvWeatherCity;
    private ConvenientBanner<String> convenientBanner;
    private TextView tvIndex;
    /**
     * Container for the dots under the paged desktop grid, rebuilt whenever the grid reports a new
     * page count.
     */
    private LinearLayout flDot;

    /*WebState
     * 0: loading (stop)
     * 1: loaded (refresh)
     * 3: search*/
    private int webState = 0;

    /*判断是什么 View
     * 0: home
     * 1: search
     * 2: web*/
    private int viewState = 0;

    /**
     * Holds the banner request so onDestroy can dispose it before its callback reaches views that
     * are gone. It must exist before initData runs, because getBannerImage adds to it.
     */
    private CompositeDisposable mCompositeDisposable; //创建空的处理队列
    /**
     * Toggled by menu item 8 and written straight into the WebView settings. Its starting value of
     * true matches the setting applied in init.
     */
    private boolean isImage = true;//是否加载图片
    /**
     * Toggled by menu item 9. onPageFinished only writes history while it is true.
     */
    private boolean isRecord = true;//是否记录历史记录
    private boolean isLoading = false;//页面是否加载
    /**
     * Toggled by menu item 5, which chooses between the two brightness levels passed to the host.
     */
    private boolean isNight = false;//是否夜间模式
    /**
     * Holds two kinds of entry: bracketed category headers, and a site name joined directly to its
     * URL. The navigation click handler separates them by searching for the first 'h'.
     */
    private String[] navigationList;//网站导航

    /**
     * Time of the last back press on the home screen. Starting at 0 guarantees that the first
     * press only shows the toast.
     */
    private long exitTime = 0;//退出
    /**
     * Pending file-chooser callback. onActivityResult answers it once, with a URI or null, and
     * then clears it so it cannot be answered twice.
     */
    private ValueCallback<Uri> uploadFile;//文件选择

    private SearchInfo searchInfo;//搜索
    private CollectInfo collectInfo;//收藏界面
    private HistoryInfo historyInfo;//历史纪录
    private WebSearchAdapter searchAdapter;//搜索历史适配器

    /**
     * Holds the dot views in page order, so that index i matches page i in onPageSelect.
     */
    private List<ImageView> dotViewLists; //viewpager 底部小圆点
    /**
     * Stored desktop entries followed by one trailing "添加" entry. The adapter holds this same
     * instance, so onResume refills it in place rather than replacing it.
     */
    private ArrayList<MainUrl> list;//我的桌面
    private MainListAdapter desktopAdapter;
    private DesktopInfo desktopInfo;//桌面

    /**
     * Search history shown in rvHistory. The adapter also shows one row after the last entry, at
     * index size, which clears the history when tapped.
     */
    private ArrayList<String> searchList;
    /**
     * Parsed banner records from the server. Index i matches pagerImages index i, so a banner
     * click can look up its link by position.
     */
    private ArrayList<Banner> bigImages; //图片Url
    /**
     * Created empty in initData before the request starts, so the banner can be bound at once and
     * refilled when the response arrives.
     */
    private ArrayList<String> pagerImages; //图片集合

    /**
     * Builds the fragment with an empty arguments bundle.
     */
    public static WebFragment newInstance(int index) {
        Bundle args = new Bundle();
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // A nested fragment reports to its parent fragment, otherwise to the host context.
        // Whichever it is must implement OnWebFragmentListener, or the cast throws during attach.
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            listener = (OnWebFragmentListener) parentFragment;
        } else {
            listener = (OnWebFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager attaches the returned view.
        // init wires every view before the view is returned.
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        init(view);
        return view;
    }

    /**
     * 解决沉浸式
     */
    public float getStatusBarHeight() {
        // Looks the platform dimension up by name. getIdentifier returns 0 when it is missing, so
        // the result stays 0 and no padding is added. The value is in pixels.
        float result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimension(resourceId);
        }
        return result;
    }

    private void init(View view) {
        // Field setup must happen before anything that uses activity, including updateWeather,
        // SearchInfo and the WebView constructor further down.
        activity = (WebActivity) getActivity();
        if (activity != null) {
            try {
                // A failure to enable hardware acceleration is only logged, and setup carries on.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        /*互联网*/
        mViewParent = view.findViewById(R.id.webView);
        mBack = view.findViewById(R.id.ivWeb_left);
        mForward = view.findViewById(R.id.ivWeb_right);
        mHome = view.findViewById(R.id.ivWeb_home);
        mGo = view.findViewById(R.id.tvWeb_cancel);
        mUrl = view.findViewById(R.id.etWeb_search);
        mMore = view.findViewById(R.id.ivWeb_menu);
        mPage = view.findViewById(R.id.ivWeb_pager);
        /*首页*/
        flHome = view.findViewById(R.id.homeView);
        lySearch = view.findViewById(R.id.lyWeb_Search);
        lyBottom = view.findViewById(R.id.lyWeb_bottom);
        ivLogo = view.findViewById(R.id.ivWeb_search);
        ivRefresh = view.findViewById(R.id.ivWeb_state);
        /*天气*/
        ivWeather = view.findViewById(R.id.ivWeb_weather);
        tvWeatherTemperature = view.findViewById(R.id.tvWeb_temperature);
        tvWeatherCity = view.findViewById(R.id.tvWeb_city);
        /*初始化*/
        mCompositeDisposable = new CompositeDisposable();
        updateWeather();
        RecyclerView rvTable = view.findViewById(R.id.rvWeb_Table);
        RecyclerView rvList = view.findViewById(R.id.rvWeb_list);
        rvHistory = view.findViewById(R.id.rvWeb_SearchHistory);
        convenientBanner = view.findViewById(R.id.vpWeb);
        tvIndex = view.findViewById(R.id.tvWeb_index);
        flDot = view.findViewById(R.id.flWeb_dot);
        /*解决沉浸式问题*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = (int) getStatusBarHeight();
            View lyBody = view.findViewById(R.id.lyWeb_body);
            lyBody.setPadding(0, statusBarHeight, 0, 0);
            View rlHomeTop = view.findViewById(R.id.rlWeb_home_top);
            rlHomeTop.setPadding(0, statusBarHeight, 0, 0);
        }
        /*index*/
        PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(2, 5, 1);
        layoutManager.setPageListener(this);
        rvTable.setLayoutManager(layoutManager);
        /*InitData*/
        initData();
        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(rvTable);
        desktopAdapter = new MainListAdapter(getActivity(), list);
        rvTable.setAdapter(desktopAdapter);
        // Position 0 opens a dialog whose chosen item is loaded; an entry with text "添加" opens
        // AddToMainActivity; any other entry loads only if RegularUtils.isURL accepts its URL. The
        // position check comes first, so when DesktopInfo returns no entries the "添加" entry sits
        // at position 0 and opens the dialog instead.
        desktopAdapter.setOnItemClickListener(new com.vellatra.browser.listener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MainUrl obj = list.get(position);
                if (position == 0) {
                    RemindDialogFragment dialogFragment = new RemindDialogFragment();
                    dialogFragment.setStyle(R.style.Loading_dialog, 0);
                    dialogFragment.setCallBack(new RemindDialogFragment.CallBack() {
                        @Override
                        public void onTouch(String item) {
                            flHome.setVisibility(View.GONE);
                            mWebView.loadUrl(item);
                            viewState = 2;
                            dialogFragment.dismiss();
                        }
                    });
                    dialogFragment.show(getFragmentManager(), "remind");
                    return;
                }
                if ("添加".equals(obj.getText())) {
                    Intent intent = new Intent(activity, AddToMainActivity.class);
                    startActivity(intent);
                    return;
                }
                // Entries whose URL fails the check are ignored and the screen stays as it is.
                if (RegularUtils.isURL(obj.getUrl())) {
                    flHome.setVisibility(View.GONE);
                    mWebView.loadUrl(obj.getUrl());
                    viewState = 2;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        /*historyList*/
        rvHistory.setLayoutManager(new LinearLayoutManager(activity));
        searchInfo = new SearchInfo(activity);
        // Falls back to an empty list so the adapter and the click handler never see null.
        if (searchInfo.hasData()) {
            searchList = searchInfo.getHistory();
        } else {
            searchList = new ArrayList<>();
        }
        searchAdapter = new WebSearchAdapter(searchList, activity);
        rvHistory.setAdapter(searchAdapter);
        rvHistory.addOnItemTouchListener(new RecyclerViewClickListener(activity, rvHistory,
                new com.vellatra.browser.listener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The row after the last entry clears everything. For example, with 3
                        // entries, position 3 deletes the table and empties both lists, while
                        // positions 0 to 2 load that entry. With no entries the tap is ignored.
                        if (searchList.size() > 0) {
                            if (position == searchList.size()) {
                                if (searchInfo == null) {
                                    searchInfo = new SearchInfo(activity);
                                }
                                searchInfo.deleteTable();
                                searchList.clear();
                                searchAdapter.getList().clear();
                                searchAdapter.notifyDataSetChanged();
                            } else {
                                flHome.setVisibility(View.GONE);
                                rvHistory.setVisibility(View.GONE);
                                // The stored entry goes through loadSearchUrl, so it is treated as
                                // a URL or as a search query in the same way as freshly typed
                                // text.
                                String url = searchList.get(position);
                                loadSearchUrl(url);
                                viewState = 2;
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
        /*navigation*/
        WebNavigationAdapter navAdapter = new WebNavigationAdapter(navigationList, activity);
        // Six items per row, with nested scrolling and focus turned off, so the grid scrolls with
        // its parent instead of by itself.
        rvList.setLayoutManager(new GridLayoutManager(activity, 6));
        rvList.setAdapter(navAdapter);
        rvList.setNestedScrollingEnabled(false);
        rvList.setFocusable(false);

        rvList.addOnItemTouchListener(new RecyclerViewClickListener(activity, rvList,
                new com.vellatra.browser.listener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String s = navigationList[position];
                int urlStart = s.indexOf('h');
                if (urlStart > 0) {
                    flHome.setVisibility(View.GONE);
                    mWebView.loadUrl(s.substring(urlStart));
                    viewState = 2;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        /*ViewPager*/
        convenientBanner.setCurrentitem(0);
        convenientBanner.setCanLoop(true);
        convenientBanner.setPages(
                NetworkImageHolderView::new, pagerImages)
                .setOffscreenPageLimit(3)
                .setPointViewVisible(false)
                .setPageIndicator(new int[]{
                        R.mipmap.dot_focus, R.mipmap.dot_blur})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(this)
                .setOnPageChangeListener(this);
        // Button listeners and the progress bar are set up before init, because init loads
        // HOME_URL and the load callbacks use flHome, lyBottom, rvHistory and the progress bar.
        initBtnListener();
        initProgressBar(view);
        init();
    }

    /**
     * Fills the desktop list, starts the banner request and defines the navigation entries. It
     * must run after mCompositeDisposable exists and before the adapters are built.
     */
    private void initData() {
        /*桌面*/
        if (desktopInfo == null) {
            desktopInfo = new DesktopInfo(getActivity());
        }
        list = desktopInfo.getMainUrl();
        // The trailing entry has an empty URL and is recognised by its text "添加" in the grid click
        // handler.
        MainUrl mainUrl = new MainUrl();
        mainUrl.setUrl("");
        mainUrl.setText("添加");
        list.add(mainUrl);
        /*图片*/
        pagerImages = new ArrayList<>();
        getBannerImage();
        // Each entry is either a bracketed category header or a name followed directly by its URL.
        // Only the second kind loads when tapped.
        navigationList = new String[]{
                "[新闻]",
                "搜狐https://m.sohu.com/",
                "新浪https://sina.cn/",
                "网易https://3g.163.com/touch/",
                "凤凰http://i.ifeng.com/",
                "腾讯https://news.qq.com/",
                "[视频]",
                "优酷http://www.youku.com/",
                "爱奇艺http://m.iqiyi.com/",
                "bilibilihttps://m.bilibili.com/index.html",
                "虎牙https://m.huya.com/",
                "芒果https://m.mgtv.com/channel/home/",
                "[购物]",
                "淘宝https://www.taobao.com/",
                "天猫https://jx.tmall.com/",
                "苏宁https://m.suning.com/",
                "拼多多http://www.pinduoduo.com/",
                "聚美http://h5.jumei.com/?ref=mbaidusempp000071",
                "[名站]",
                "新华http://m.xinhuanet.com/",
                "凤凰http://i.ifeng.com/",
                "头条http://m.xhll8.com/",
                "携程http://m.ctrip.com/html5/",
                "观察者http://m.guancha.cn/",
                "[体育]",
                "新浪https://sports.sina.cn/",
                "NBAhttp://live.3g.qq.com/g/s?aid=nba_new&i_f=1118&sid=00",
                "直播吧https://m.zhibo8.cc/",
                "懂球帝https://m.dongqiudi.com/home",
                "虎扑https://m.hupu.com/nba",
                "[汽车]",
                "车之家https://m.autohome.com.cn/",
                "直卖网https://m.guazi.com/sh/",
                "二手车http://m.58che.com/",
                "易车http://m.yiche.com/",
                "太平洋http://m.pcauto.com.cn/",
                "[财经]",
                "东方http://wap.eastmoney.com/iphone/default.shtml",
                "新浪https://finance.sina.cn/",
                "理财https://m.sohu.com/ch/15/?",
                "和讯https://mguba.eastmoney.com/mguba/",
                "股吧https://mguba.eastmoney.com/mguba/",
                "[笑话]",
                "不得姐http://gsllq-w.ten.budejie.com/",
                "捧腹https://m.pengfu.com/",
                "腾讯https://info.3g.qq.com/g/channel_home.htm?chId=joke_h_nch&f_aid_ext=nav&i_f=767&icfa" +
                        "=home_touch&f_pid=135&iarea=239#/tab/120000000_tpc_tab",
                "糗百https://www.qiushibaike.com/",
                "笑话吧https://tieba.baidu.com/f?kw=%D0%A6%BB%B0&fr=ala0&tpl=5",
                "[小说]",
                "开卷http://wap.sogou.com",
                "书城http://lvsellqh5.ikanshu.cn/",
                "纵横https://m.zongheng.com/",
                "书香http://m.ireadercity.com/webapp/home/index.html",
                "起点https://m.qidian.com/",
                "[军事]",
                "凤凰http://imil.ifeng.com/",
                "米尔http://m.miercn.com/",
                "东方http://toutiao.eastday.com/pages/junshi.html?",
                "新浪https://mil.sina.cn/",
                "铁血http://m.tiexue.net/",
                "[旅游]",
                "携程http://m.ctrip.com/html5/?",
                "途牛https://m.tuniu.com/?",
                "去哪儿http://touch.qunar.com/?",
                "艺龙https://m.elong.com/?",
                "马蜂窝https://m.mafengwo.cn/",
                "[交友]",
                "世纪http://m.jiayuan.com/?",
                "有缘http://touch.youyuan.com/reg_manual_sex.jwml?from=9292&usertempid=153077301319038&bmd" +
                        "=fail",
                "婚姻http://hehun.jiemengjia.com/",
                "桃花运https://zxcs.linghit.com/forecastlianaitaohuabundle/index.html?channel=swhqzs",
                "百合http://i.baihe.com/#ctrl=register&act=guide",
                "[工具]",
                "天气https://m.baidu.com/s?from=1011851a&word=%E5%A4%A9%E6%B0%94",
                "快递http://m.kuaidi100.com/",
                "查机票https://m.ctrip.com/html5/flight/swift/index",
                "八字http://bazi.jiemengjia.com/",
                "翻译https://m.hao123.com/m/fanyi?z=2&ver=2_ios&level=2&pos=tuijianfl_4&page=m_tuijianfl",
                "[星座]",
                "新浪https://ast.sina.cn/",
                "解梦https://m.xzw.com/jiemeng/",
                "星座屋https://m.xzw.com/",
                "搜狐http://m.sohu.com/ch/27?_trans_=000019_hao123",
                "腾讯http://info.3g.qq.com/g/channel_home.htm?chId=astro_h_nch#/tab/111000000_tpc_tab",
                "[健康]",
                "壹心理https://m.xinli001.com/",
                "39http://m.39.net/",
                "问医生https://m.120ask.com/",
                "家庭http://m.familydoctor.com.cn/",
                "壹药网http://m.111.com.cn/"
        };
    }

    @Override
    public void onResume() {
        // Rebuilds the desktop list on every resume, so entries saved in showCollect or
        // AddToMainActivity appear when the user returns.
        super.onResume();
        if (desktopInfo == null) {
            desktopInfo = new DesktopInfo(getActivity());
        }
        // Refills the same list instance the adapter holds, so notifyDataSetChanged shows the
        // change. Assigning a new list here would leave the adapter showing the old one.
        list.clear();
        list.addAll(desktopInfo.getMainUrl());
        MainUrl mainUrl = new MainUrl();
        mainUrl.setUrl("");
        mainUrl.setText("添加");
        list.add(mainUrl);
        desktopAdapter.notifyDataSetChanged();
        if (convenientBanner != null) {
            // Paired with stopTurning in onPause, so the banner only advances while the fragment
            // is resumed.
            convenientBanner.startTurning(5000);
        }
        if (activity != null && mPage != null) {
            // Updates the tab-switch icon from the host's current page count.
            mPage.setImageResource(LogoUtil.getLogoNumber(activity.getImageListSize()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (convenientBanner != null) {
            convenientBanner.stopTurning();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The tab icon is refreshed whether the fragment is being hidden or shown. Weather is
        // re-read from preferences only when it becomes visible again.
        super.onHiddenChanged(hidden);
        if (activity != null) {
            if (mPage != null) {
                mPage.setImageResource(LogoUtil.getLogoNumber(activity.getImageListSize()));
            }
            if (!hidden) {
                updateWeather();
            }
        }
    }

    private void changeGoForwardButton(WebView view) {
        // Uses the black icons when the WebView has history in that direction and the gray ones
        // otherwise. It reads mNowUrl, so callers set mNowUrl first.
        if (view.canGoBack()) {
            mBack.setImageResource(R.drawable.ic_chevron_left_black_24dp);
        } else {
            mBack.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
        }
        if (view.canGoForward()) {
            mForward.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        } else {
            mForward.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
        }
        // On the home page the home button is dimmed to alpha 110 of 255 and disabled. Any other
        // page restores full alpha and enables it.
        if (mNowUrl != null && mNowUrl.equalsIgnoreCase(HOME_URL)) {
            mHome.setImageAlpha(110);
            mHome.setEnabled(false);
        } else {
            mHome.setImageAlpha(255);
            mHome.setEnabled(true);
        }
    }

    private void initProgressBar(View view) {
        mPageLoadingProgressBar = view.findViewById(R.id.progressBarWeb);
        // A maximum of 100 matches the 0–100 range that onProgressChanged passes to setProgress.
        mPageLoadingProgressBar.setMax(100);
        mPageLoadingProgressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.color_progressbar));
    }

    /**
     * Builds the WebView in code and fills the webView container with it. It attaches the page and
     * chrome callbacks and the download hand-off, applies the settings, loads the home page and
     * syncs cookies.
     */
    @SuppressLint({"CheckResult", "SetJavaScriptEnabled"})
    private void init() {
        mWebView = new WebView(activity, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Page callbacks rather than click handlers decide whether the home overlay shows, so
        // back, forward and link navigation all keep viewState right.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Records the URL before changeGoForwardButton reads it. Any URL other than
                // HOME_URL (exact match) hides the home overlay and marks the web screen.
                mNowUrl = url;
                changeGoForwardButton(webView);
                if (!url.equals(HOME_URL)) {
                    flHome.setVisibility(View.GONE);
                    viewState = 2;
                } else {
                    flHome.setVisibility(View.VISIBLE);
                    viewState = 0;
                }
                // Every page start brings back the bottom bar and hides the search history,
                // leaving search mode whatever caused the load.
                lyBottom.setVisibility(View.VISIBLE);
                rvHistory.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Records the URL again because redirects can finish on a different URL from the
                // one that started.
                mNowUrl = url;
                changeGoForwardButton(webView);
                rvHistory.setVisibility(View.GONE);
                if (url.equals(HOME_URL)) {
                    flHome.setVisibility(View.VISIBLE);
                    viewState = 0;
                }
                lyBottom.setVisibility(View.VISIBLE);
                if (isRecord) {
                    // A page is saved only when it is not the home page and mUrl has text. That
                    // text is normally the title set by onReceivedTitle.
                    if (!url.equals(HOME_URL) && mUrl.getText().length() > 0) {
                        if (historyInfo == null) {
                            historyInfo = new HistoryInfo(getActivity());
                        }
                        CollectModel model = new CollectModel();
                        model.setTitle(mUrl.getText().toString());
                        model.setUrl(url);
                        Calendar calendar = Calendar.getInstance();
                        // Builds year-month-day without zero padding. Calendar.MONTH counts from
                        // 0, so the third month gives 2 and is written as "3".
                        String date = calendar.get(Calendar.YEAR) + "-"
                                + (calendar.get(Calendar.MONTH) + 1) + "-"
                                + calendar.get(Calendar.DAY_OF_MONTH);
                        model.setDate(date);
                        historyInfo.saveData(model);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mNowUrl = url;
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            // Fullscreen video state: the view placed over the window and the callback that must
            // be told when it closes.
            private IX5WebChromeClient.CustomViewCallback callback;
            private View myVideoView;

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                // The site icon replaces the logo, and showCollect later copies this drawable into
                // its dialog.
                ivLogo.setImageBitmap(icon);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Setting the title also fires mUrl's TextWatcher, which relabels mGo from the new
                // text.
                mUrl.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar hides, the button shows refresh and webState becomes 1, so a tap
                // reloads. Below 100, for example at 40, the bar shows 40 of 100, the button shows
                // close and webState becomes 0, so a tap stops loading.
                if (newProgress == 100) {
                    mPageLoadingProgressBar.setVisibility(View.GONE);
                    mGo.setVisibility(View.GONE);
                    ivRefresh.setVisibility(View.VISIBLE);
                    ivRefresh.setImageResource(R.drawable.ic_refresh_black_24dp);
                    webState = 1;
                } else {
                    /*Web Loading*/
                    mGo.setVisibility(View.GONE);
                    ivRefresh.setVisibility(View.VISIBLE);
                    ivRefresh.setImageResource(R.drawable.ic_close_black_24dp);
                    webState = 0;
                    if (mPageLoadingProgressBar.getVisibility() == View.GONE) {
                        mPageLoadingProgressBar.setVisibility(View.VISIBLE);
                    }
                    mPageLoadingProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                // Adds the player view straight to the window's decor view so it covers the whole
                // screen, and keeps the callback for onHideCustomView.
                myVideoView = view;
                callback = customViewCallback;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
            }

            @Override
            public void onHideCustomView() {
                // Tells the player first, then removes the view from whichever parent holds it.
                // Both fields are cleared, so a second call does nothing.
                if (callback != null) {
                    callback.onCustomViewHidden();
                    callback = null;
                }
                if (myVideoView != null) {
                    ViewGroup parent = (ViewGroup) myVideoView.getParent();
                    parent.removeView(myVideoView);
                    myVideoView = null;
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }
        });

        // The WebView itself never downloads. Each download URL goes to the host listener and is
        // dropped if there is no listener.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // WebFragment下载
            if (listener != null) {
                listener.onDownload(url);
            }
        });

        WebSettings webSetting = mWebView.getSettings();

        // 支持图片加载
        webSetting.setLoadsImagesAutomatically(true);
        // 支持文件读取
        webSetting.setAllowFileAccess(true);
        // 布局方式
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 支持缩放
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE puts no size limit on the app cache from this side.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // getDir with mode 0 makes app-private directories for the cache, databases and
        // geolocation data, creating them when needed.
        webSetting.setAppCachePath(activity.getDir("appcache", 0).getPath());
        webSetting.setDatabasePath(activity.getDir("databases", 0).getPath());
        webSetting.setGeolocationDatabasePath(activity.getDir("geolocation", 0).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Loading the home page triggers onPageStarted, which shows the home overlay and sets
        // viewState to 0.
        mWebView.loadUrl(HOME_URL);

        // createInstance must come before getInstance, which needs an existing instance.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().sync();
    }

    private void initBtnListener() {
        // Starts disabled because the first page is the home page. changeGoForwardButton enables
        // it once another page loads.
        mHome.setEnabled(false);
        lySearch.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mForward.setOnClickListener(this);
        mGo.setOnClickListener(this);
        mMore.setOnClickListener(this);
        mPage.setOnClickListener(this);
        mHome.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);

        // On focus, mGo replaces the refresh button and webState becomes 3, so the state button
        // does neither reload nor stop. The early return leaves the text alone before any page has
        // started.
        mUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mGo.setVisibility(View.VISIBLE);
                ivRefresh.setVisibility(View.GONE);
                webState = 3;

                if (mNowUrl == null) return;
                if (mNowUrl.equalsIgnoreCase(HOME_URL)) {
                    // setText fires the TextWatcher first, which sets "取消" or "搜索". The lines
                    // after it then overwrite that label, so on a web page the focused field shows
                    // the URL and the button reads "进入".
                    mUrl.setText("");
                    mGo.setText("取消");
                    mGo.setTextColor(0x6f0f0f0f);
                } else {
                    mUrl.setText(mNowUrl);
                    mGo.setText("进入");
                    mGo.setTextColor(0x6f0000cd);
                }
            } else {
                mGo.setVisibility(View.GONE);
                // On losing focus the field shows the page title again, if there is one, and the
                // keyboard is hidden.
                String pageTitle = mWebView.getTitle();
                if (pageTitle != null) {
                    mUrl.setText(pageTitle);
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text labels mGo "取消", so a tap goes home. Any text labels it "搜索", so a
                // tap submits it.
                String text = "";
                if (mUrl.getText() != null) {
                    text = mUrl.getText().toString();
                }
                if (text == null || text.equalsIgnoreCase("")) {
                    mGo.setText("取消");
                    mGo.setTextColor(0x6f0f0f0f);
                } else {
                    mGo.setText("搜索");
                    mGo.setTextColor(0x6f0000cd);
                }
            }
        });
        mUrl.setOnEditorActionListener((v, actionId, event) -> editorAction(v, actionId, event));
    }

    private boolean editorAction(TextView v, int actionId, KeyEvent event) {
        // The search, next, done and go keys all submit and consume the event. Any other action
        // returns false and keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            editorAction(v, v.getText());
            return true;
        }
        return false;
    }

    private void editorAction(View v, CharSequence charSequence) {
        // Hides the keyboard first. Empty text stops there, with no load and nothing saved.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
        if (charSequence.length() >= 1) {
            rvHistory.setVisibility(View.GONE);
            loadSearchUrl(charSequence.toString());
            if (searchInfo == null) {
                searchInfo = new SearchInfo(activity);
            }
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Saves the query with a year-month-day date, then reloads the history, so the list
            // shows what SearchInfo stored.
            searchInfo.saveData(charSequence.toString(), year + "-" + month + "-" + day);
            // Reassigns the field that the history click handler reads, so later taps index into
            // the reloaded list.
            searchList = searchInfo.getHistory();
            searchAdapter.setList(searchList);
            searchAdapter.notifyDataSetChanged();
            mWebView.setFocusable(true);
            viewState = 2;
        }
    }

    private void loadSearchUrl(String text) {
        if (RegularUtils.isURL(text)) {
            mWebView.loadUrl(text);
        } else {
            if (text.length() > 5) {
                if (text.substring(0, 4).equals("www.")) {
                    mWebView.loadUrl("https://" + text);
                    return;
                }
            }
            /*引擎没有设置的话，由百度负责*/
            String url = SPUtil.get(activity, "Setting_engine_url", "http://www" +
                    ".baidu.com/s?wd=");
            mWebView.loadUrl(url + Uri.encode(text));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 gives the chooser's URI, or null without data, to the pending upload
        // callback exactly once. REQUEST_COLLECT loads the URL that CollectActivity sends back.
        // Cancelling answers a pending upload with null so the page is not left waiting.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (null == uploadFile) {
                    return;
                }
                Uri result = null;
                if (null != data) {
                    result = data.getData();
                }
                uploadFile.onReceiveValue(result);
                uploadFile = null;
            } else if (requestCode == REQUEST_COLLECT) {//收藏打开
                // The chosen bookmark's URL comes back as the action string of the result intent.
                mWebView.loadUrl(data.getAction());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (null != uploadFile) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView, then clears the disposable so a banner response that arrives late
        // cannot reach views that are gone.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mCompositeDisposable.clear();//注销
        super.onDestroy();
    }

    private Bitmap captureScreen(Activity activity) {
        // The bitmap is the window's full width but half its height, so drawing the whole decor
        // view keeps only the top half. For example, a 1080×1920 window gives 1080×960. It needs a
        // laid-out window, because createBitmap rejects a zero size.
        View cv = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        cv.draw(canvas);
        return bmp;
    }

    @Override
    public void onClick(View v) {
        // Routes each registered view by id. Ids without a case do nothing.
        switch (v.getId()) {
            case R.id.ivWeb_state:
                // webState 1, after a finished load, reloads, and 0, during a load, stops. 3, set
                // while editing the address, does neither.
                if (webState == 1) {
                    mWebView.reload();
                } else if (webState == 0) {
                    mWebView.stopLoading();
                }
                break;
            // Enters search mode: the home overlay and bottom bar hide, the history list shows,
            // the field is cleared and viewState becomes 1.
            case R.id.lyWeb_Search://主界面时
                flHome.setVisibility(View.GONE);
                mUrl.setFocusable(true);
                mUrl.setText("");
                ivLogo.setImageResource(R.drawable.ic_search_black_24dp);
                ivRefresh.setVisibility(View.GONE);
                mGo.setVisibility(View.VISIBLE);
                mGo.setText("取消");
                viewState = 1;
                lyBottom.setVisibility(View.GONE);
                rvHistory.setVisibility(View.VISIBLE);
                break;
            case R.id.ivWeb_left: // 后退
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                break;
            case R.id.tvWeb_cancel: {
                // The label decides the action. "取消" goes back to the home page, and any other
                // label submits the field's text as if the keyboard action were pressed.
                if (mGo.getText().toString().equals("取消")) {
                    mWebView.loadUrl(HOME_URL);
                } else {
                    editorAction(mUrl, mUrl.getText());
                }
                break;
            }
            case R.id.ivWeb_right:
                if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;
            case R.id.ivWeb_menu: // 菜单栏
                showMenu();
                break;
            case R.id.ivWeb_home:
                // Shows the overlay and sets viewState at once rather than waiting for
                // onPageStarted, so the home screen appears without delay.
                if (mWebView != null) {
                    flHome.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(HOME_URL);
                    viewState = 0;
                    lyBottom.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ivWeb_pager:
                // Sends a screenshot of the top half of the window and the field text to the host.
                if (listener != null) {
                    listener.onPager(captureScreen(activity), mUrl.getText().toString());
                }
                break;
        }
    }

    /**
     * 显示MainMenu
     */
    private void showMenu() {
        // On the home page the dialog gets no collect option and the marker "main" instead of a
        // URL. It relies on mNowUrl having been set by the home page's load in init.
        if (dialogFragment == null) {
            dialogFragment = MainListDialogFragment.newInstance();
        }
        if (mNowUrl.equals(HOME_URL)) {
            dialogFragment.setCollect(false);
            dialogFragment.setUrl("main");
        } else {
            dialogFragment.setCollect(true);
            dialogFragment.setUrl(mNowUrl);
        }
        dialogFragment.setShowsDialog(true);
        dialogFragment.show(getChildFragmentManager(), "MainMenu");
    }

    @Override
    public void onMainClicked(int itemId) {
        // Menu ids: 1 bookmarks the current page (ignored on the home page), 3 opens bookmarks for
        // a result, 4 reloads, 5 switches night brightness, 8 switches images, 9 switches history
        // recording, and 10 closes the host. Other ids are ignored.
        switch (itemId) {
            case 1:
                if (mWebView != null && !mNowUrl.equals(HOME_URL)) {
                    showCollect();
                }
                break;
            case 3:
                Intent intent = new Intent(getActivity(), CollectActivity.class);
                intent.putExtra("type", "main");
                startActivityForResult(intent, REQUEST_COLLECT);
                break;
            case 4:
                if (mWebView != null) {
                    mWebView.reload();
                }
                break;
            case 5:
                // Turns automatic brightness off first, so the manual level is not overridden. The
                // level passed is 10 when night mode is on and 180 when it is off.
                isNight = !isNight;
                if (activity != null) {
                    if (activity.isAutoBrightness()) {
                        activity.autoBrightness(false);
                    }
                    activity.changeAppBrightness(isNight ? 10 : 180);
                }
                break;
            case 8:
                isImage = !isImage;
                // The new setting takes effect on later loads. The current page is not reloaded.
                mWebView.getSettings().setLoadsImagesAutomatically(isImage);
                break;
            case 9:
                isRecord = !isRecord;
                break;
            case 10:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onPageSizeChanged(int pageSize) {
        // A page count of 0 leaves the old dots in place. Otherwise the dots are rebuilt: one per
        // page, 6 dp square, with 10 px side margins, and the first dot starts in the same image
        // that onPageSelect uses for page 0.
        if (pageSize > 0) {
            if (dotViewLists == null) {
                dotViewLists = new ArrayList<>();
            } else {
                dotViewLists.clear();
            }
            if (flDot != null && flDot.getChildCount() > 0) {
                flDot.removeAllViews();
            }
            for (int i = 0; i < pageSize; i++) {
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DensityUtil.dip2px(activity, 6), DensityUtil.dip2px(activity, 6));
                params.leftMargin = 10;
                params.rightMargin = 10;
                if (i == 0) {
                    imageView.setImageResource(R.mipmap.dot_blur);
                } else {
                    imageView.setImageResource(R.mipmap.dot_focus);
                }
                flDot.addView(imageView, params);
                dotViewLists.add(imageView);
            }
        }
    }

    @Override
    public void onPageSelect(int pageIndex) {
        // The selected page's dot gets dot_blur and every other dot gets dot_focus. An index
        // outside the list gives every dot dot_focus.
        if (dotViewLists != null) {
            int size = dotViewLists.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (pageIndex == i) {
                        dotViewLists.get(i).setImageResource(R.mipmap.dot_blur);
                    } else {
                        dotViewLists.get(i).setImageResource(R.mipmap.dot_focus);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // position indexes bigImages, which matches pagerImages, and the banner's link opens in
        // Web2Activity. Nothing happens before a successful response has set bigImages.
        if (bigImages != null) {
            Intent intent = new Intent(activity, Web2Activity.class);
            intent.putExtra("url", bigImages.get(position).getUrlStr());
            startActivity(intent);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        /*Top 指示器*/
        if (tvIndex != null) {
            // Shows the one-based position over the total, so position 0 of 4 banners reads "1/4".
            tvIndex.setText(String.format("%s/%s", position + 1, bigImages.size()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void onBack() {
        /*点击返回按钮*/
        if (viewState == 2) {/*2 代表当前是WebView View*/
            if (mWebView != null) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    changeGoForwardButton(mWebView);
                }
            }
        } else if (viewState == 1) {/*1代表当前是搜索*/
            // Back in search mode returns to the home page rather than to the previous web page.
            flHome.setVisibility(View.VISIBLE);
            mWebView.loadUrl(HOME_URL);
            viewState = 0;
            lyBottom.setVisibility(View.VISIBLE);
        } else {/*0 代表当前是首页*/
            // Two presses within 2000 ms close the screen. A press at t shows the toast, a press
            // at t+1500 finishes, and a press at t+2500 shows the toast again and restarts the
            // window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                activity.finish();
            }
        }
    }

    private void showCollect() {
        if (activity != null) {
            final BottomSheetDialog mDialog = new BottomSheetDialog(activity);
            // lyBottom is passed only for layout parameters. With attach set to false, the dialog
            // gets the view through setContentView instead.
            View view = LayoutInflater.from(activity).inflate(R.layout.view_collect, lyBottom, false);
            mDialog.setContentView(view);
            mDialog.setCancelable(true);
            LinearLayout ly = view.findViewById(R.id.lyDialog_collect);
            LinearLayout lyMain = view.findViewById(R.id.lyDialog_main);
            ImageView icon = view.findViewById(R.id.ivDialog_icon);
            TextView name = view.findViewById(R.id.tvDialog_name);
            TextView tvCancel = view.findViewById(R.id.tvDialog_cancel);
            // Copies the current site icon into the dialog, cropped to a circle, and uses the
            // field text as the name.
            Glide.with(this)
                    .load(ivLogo.getDrawable())
                    .apply(RequestOptions.circleCropTransform())
                    .into(icon);
            name.setText(mUrl.getText().toString());

            ly.setOnClickListener(v -> {
                addCollect();
                mDialog.dismiss();
            });
            tvCancel.setOnClickListener(v -> mDialog.dismiss());
            // Saves the page as a desktop entry with its title and date. The grid shows it after
            // the next onResume rebuild.
            lyMain.setOnClickListener(v -> {
                /*添加到我的桌面*/
                if (desktopInfo == null) {
                    desktopInfo = new DesktopInfo(getActivity());
                }
                MainUrl mainUrl = new MainUrl();
                mainUrl.setUrl(mNowUrl);
                mainUrl.setText(mUrl.getText().toString());
                Calendar calendar = Calendar.getInstance();
                String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get
                        (Calendar.MONTH) + 1) + "-" + calendar.get(Calendar
                        .DAY_OF_MONTH);
                mainUrl.setDate(date);
                desktopInfo.saveData(mainUrl);
                mDialog.dismiss();
            });
            mDialog.show();
        }
    }

    private void addCollect() {
        // Stores the field text as the title, the current URL and a year-month-day date. Duplicate
        // handling is left to CollectInfo.
        if (collectInfo == null) {
            collectInfo = new CollectInfo(getActivity());
        }
        CollectModel model = new CollectModel();
        model.setTitle(mUrl.getText().toString());
        model.setUrl(mNowUrl);
        Calendar calendar = Calendar.getInstance();
        String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get
                (Calendar.MONTH) + 1) + "-" + calendar.get(Calendar
                .DAY_OF_MONTH);
        model.setDate(date);
        collectInfo.saveData(model);
    }

    public void updateWeather() {
        try {
            // A stored code that is not a number is only logged and the weather icon stays as it
            // was. The other fields still update.
            int i = Integer.parseInt(SPUtil.get(activity, "weather_code", "0"));
            ivWeather.setImageResource(LogoUtil.getWeatherLogo(i));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String temp = SPUtil.get(activity, "weather_temperature", "0");
        // Missing preferences give "0°" for the temperature. The second line is quality, aqi and
        // city, so all three missing give "  | ".
        tvWeatherTemperature.setText(String.format("%s°", temp));
        String quality = SPUtil.get(activity, "weather_quality", "");
        String aqi = SPUtil.get(activity, "weather_api", "");
        String city = SPUtil.get(activity, "weather_name", "");
        tvWeatherCity.setText(String.format("%s %s | %s", quality, aqi, city));
    }

    /*请求首页轮播图*/
    private void getBannerImage() {
        // The signed parameter goes first and the action second. LinkedHashMap keeps that
        // insertion order in the request.
        String md5 = MD5.stringToMD5("YOUR_SIGN_SECRET");
        Map<String, String> mapString = new LinkedHashMap<>();
        if (md5 != null) {
            mapString.put("sign", md5);
        }
        mapString.put("action", "GetBannerList");
        HttpService service = HttpRetrofit.getStringRetrofit().create(HttpService.class);
        // The request runs on a new thread and the result is handled on the main thread, where it
        // can touch views. The disposable is kept for onDestroy.
        mCompositeDisposable.add(service
                .getDatas("GetMainPageInfo", mapString)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Preconditions.checkNotNull(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only ret "1" counts as success. Any other value, or a failed request,
                        // hides the banner and its index. An empty or missing banner list hides
                        // them too. A JSON error is only logged and the banner stays as it was.
                        if (jsonObject.getString("ret").equals("1")) {
                            // A missing list key gives "[]", so Gson returns an empty list and the
                            // banner is hidden below.
                            String bannerList = jsonObject.optString("bannerInfoList", "[]");
                            Gson gson = new Gson();
                            bigImages = gson.fromJson(bannerList,
                                    new TypeToken<List<Banner>>() {
                                    }.getType());
                            /*viewpager start*/
                            if (pagerImages == null) {
                                pagerImages = new ArrayList<>();
                            }
                            // Clears and refills the same list so that indexes match bigImages:
                            // page i shows bigImages[i]'s picture.
                            pagerImages.clear();
                            for (Banner item : bigImages) {
                                pagerImages.add(item.getPic());
                            }
                            if (pagerImages.size() == 0) {
                                convenientBanner.setVisibility(View.GONE);
                                tvIndex.setVisibility(View.GONE);
                            }
                            // Binds the refreshed list even when it is empty and the banner is
                            // hidden.
                            convenientBanner.setPages(
                                    NetworkImageHolderView::new, pagerImages);
                            /*viewpager stop*/
                        } else {
                            convenientBanner.setVisibility(View.GONE);
                            tvIndex.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                    // A failed request hides the banner and its index, just as a non-success "ret"
                    // does.
                    convenientBanner.setVisibility(View.GONE);
                    tvIndex.setVisibility(View.GONE);
                }));
    }

    /**
     * Interface
     * 用于在上下文进行相关操作
     */
    public interface OnWebFragmentListener {
        /**
         * Receives each URL the WebView wants to download.
         */
        void onDownload(String url);

        /**
         * Receives the top-half screenshot and the current field text when the tab-switch button
         * is tapped.
         */
        void onPager(Bitmap bitmap, String url);
    }

    /**
     * The banner builds one holder per page through the constructor reference. createView sets
     * imageView, so it must run before UpdateUI binds a URL.
     */
    private class NetworkImageHolderView implements Holder<String> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            /*imageView初始化*/
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, String data) {
            // An empty URL shows plain white. Otherwise Glide loads the image, with white as both
            // placeholder and error image.
            if (!data.isEmpty()) {
                Glide.with(WebFragment.this)
                        .load(data)
                        .apply(RequestOptions.errorOf(R.color.white).placeholder(R.color.white))
                        .into(imageView);
            } else {
                /*设置背景色*/
                imageView.setImageResource(R.color.white);
            }
        }
    }
}
