/*
 * Hosts one browser page inside a pager of pages: a WebView, a home grid of shortcuts, an address
 * field, navigation buttons and a menu dialog. initView finds the views and loads the shortcut
 * list from DesktopInfo with an add entry at the end. It also configures WebSettings and installs
 * WebClient and WebChrome, whose callbacks keep url, isLoading and the button states in step with
 * the page. The current url and zoom flag are saved into the fragment's arguments under "state" by
 * onSaveInstanceState and onDestroyView, and read back in onActivityCreated, so a recreated view
 * returns to the same page. The host (parent fragment or activity) must implement OnMainListener,
 * and the menu dialog reports choices through onMainClicked.
 */
package com.vellatra.browser.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vellatra.browser.R;
import com.vellatra.browser.adapter.MainListAdapter;
import com.vellatra.browser.db.CollectInfo;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.db.HistoryInfo;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.listener.OnZoomListener;
import com.vellatra.browser.model.CollectModel;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.collect.CollectActivity;
import com.vellatra.browser.utils.RegularUtils;
import com.vellatra.browser.utils.SPUtil;
import com.vellatra.browser.weight.PagerDotView;
import com.vellatra.browser.weight.pager.PagerGridLayoutManager;
import com.vellatra.browser.weight.pager.PagerGridSnapHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives button clicks, zoom changes from the pager, menu choices and page-grid events; all of
 * them act on the same webView and url fields.
 */
public class MainFragment extends Fragment implements View.OnClickListener,
        OnZoomListener, MainListDialogFragment.Listener, PagerGridLayoutManager.PageListener {

    private static final String TAG = "MainFragment";
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell the file
     * chooser's result from the collect screen's.
     */
    private static final int FILE_SELECT_CODE = 0x30C;
    private static final int REQUEST_COLLECT = 0x2049;
    private WebView webView;
    private ImageView ivPager;
    private ImageView ivLeft;
    private ImageView ivRight;
    private ImageView ivHome;
    private ImageView ivMenu;
    private ImageView ivIcon;
    private ImageView ivClose;
    private ImageView ivSearch;
    private ImageView ivState;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private EditText etSearch;
    private EditText etTitle;
    private LinearLayout lyHome;
    private LinearLayout lyDelete;
    private LinearLayout lyError;
    private TextView tvTitle;
    private LinearLayout lyBottom;
    private PagerDotView dotView;
    /**
     * Shortcut entries shown in the home grid; initData puts the add entry last, and both add
     * paths insert new shortcuts just before it so it stays last.
     */
    private ArrayList<MainUrl> list;
    private MainListAdapter listAdapter;
    private OnMainListener listener;
    /**
     * Touch-icon URL reported by the page, used for the collect dialog's icon and stored with a
     * home shortcut; null until a page reports one.
     */
    private String imageUrl;
    /**
     * Pending callback from onShowFileChooser; onActivityResult answers it once and then clears
     * it.
     */
    private ValueCallback<Uri[]> uploadFiles;
    /**
     * Last bundle built by saveState or read from the arguments; initView checks it to choose the
     * delete bar's visibility.
     */
    private Bundle state;
    private MainListDialogFragment dialogFragment;
    /**
     * Address of the current page, rewritten on each page start and finish; the home asset address
     * marks the home-grid screen and is compared against throughout.
     */
    private String url = "file:///android_asset/home.html";
    /**
     * Only read in log messages; the number shown on ivPager comes from the "index" argument
     * instead.
     */
    @Deprecated
    private int index = 1;
    /**
     * Zoom flag reported by the pager through narrow and enlarge, kept here so saveState can store
     * it.
     */
    private boolean isZoom = false;
    /**
     * Toggled by menu choice 8 and applied through setLoadsImagesAutomatically.
     */
    private boolean isImage = true;
    /**
     * When false, onPageFinished writes no history; toggled by menu choice 9.
     */
    private boolean isRecord = true;
    /**
     * True between a navigation start and its finish or error; decides whether ivState stops or
     * reloads.
     */
    private boolean isLoading = false;
    /**
     * Toggled by menu choice 5, which dims the activity to 40 when true and restores 200 when
     * false.
     */
    private boolean isNight = false;
    /**
     * Database helpers, each created lazily with the current activity on first use.
     */
    HistoryInfo historyInfo;
    CollectInfo collectInfo;
    DesktopInfo desktopInfo;

    /**
     * Arguments carry the page number for the pager icon and the initial zoom flag;
     * saveStateToArguments later adds the saved state to this same bundle under "state".
     */
    public static MainFragment newInstance(int index, boolean isZoom) {
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        args.putInt("index", index);
        args.putBoolean("zoom", isZoom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView, so when saved state exists restoreState finds webView set and loads
     * the saved url over the one initView loaded; without saved state, url is reset to the home
     * page.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!restoreStateToArguments()) {
            url = "file:///android_asset/home.html";
        }
    }

    /**
     * All view setup and the first page load happen in initView before the view is returned.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        Log.d(TAG, "onCreateView: " + index);
        initView(v);
        return v;
    }

    /**
     * State goes into the arguments bundle rather than outState, because the arguments outlive the
     * view and restoreStateToArguments reads them back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: " + index);
        saveStateToArguments();
    }

    /**
     * State is saved before the WebView is destroyed, so the url it last reported is kept for the
     * next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: " + index);
        saveStateToArguments();
        webView.destroy();
    }

    /**
     * Only the url and zoom flag are kept; WebView history, scroll position and form input are
     * not, so a restored page starts with empty back and forward history.
     */
    private Bundle saveState() { /* called either from onDestroyView() or onSaveInstanceState() */
        Bundle state = new Bundle();
        state.putString("url", url);
        state.putBoolean("zoom", isZoom);
        return state;
    }

    /**
     * Overwrites the "state" entry each time, so the later of onSaveInstanceState and
     * onDestroyView wins; nothing is stored when the fragment has no arguments.
     */
    private void saveStateToArguments() {
        state = saveState();
        if (state != null) {
            Bundle b = getArguments();
            if (b != null)
                b.putBundle("state", state);
        }
    }

    /**
     * Returns true only when the arguments hold a "state" bundle, and in that case restoreState
     * applies it.
     */
    private boolean restoreStateToArguments() {
        Bundle b = getArguments();
        if (b != null) {
            state = b.getBundle("state");
            if (state != null) {
                restoreState();
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the saved url and shows the home grid only for the home address; webView and the
     * bars are then disabled as narrow does, until enlarge enables them again.
     */
    private void restoreState() {
        if (state != null) {
            url = state.getString("url");
            isZoom = state.getBoolean("zoom");
            if (webView != null) {
                webView.loadUrl(url);
                if (!url.equals("file:///android_asset/home.html")) {
                    lyHome.setVisibility(View.GONE);
                    etSearch.setEnabled(true);
                } else {
                    lyHome.setVisibility(View.VISIBLE);
                    etSearch.setEnabled(false);
                }
                if (webView != null) {
                    webView.setEnabled(false);
                    lyHome.setEnabled(false);
                    lyBottom.setEnabled(false);
                }
                lyDelete.setVisibility(isZoom ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Order matters: the layout manager and list must exist before the adapter is attached, and
     * url must already hold the initial or retained address before the home/search toggle and the
     * first loadUrl.
     */
    private void initView(View v) {
        webView = v.findViewById(R.id.webMain);
        ivPager = v.findViewById(R.id.ivMain_pager);
        ivLeft = v.findViewById(R.id.ivMain_left);
        ivRight = v.findViewById(R.id.ivMain_right);
        ivHome = v.findViewById(R.id.ivMain_home);
        ivMenu = v.findViewById(R.id.ivMain_menu);
        progressBar = v.findViewById(R.id.progressbar);
        etSearch = v.findViewById(R.id.etMain_search);
        recyclerView = v.findViewById(R.id.rvMain_label);
        lyHome = v.findViewById(R.id.lyMain_home);
        lyError = v.findViewById(R.id.lyMain_error);
        lyDelete = v.findViewById(R.id.lyMain_delete);
        ivIcon = v.findViewById(R.id.ivMain_icon);
        ivClose = v.findViewById(R.id.ivMain_close);
        tvTitle = v.findViewById(R.id.tvMain_title);
        lyBottom = v.findViewById(R.id.lyMain_bottom);
        ivSearch = v.findViewById(R.id.ivMain_search);
        ivState = v.findViewById(R.id.ivMain_state);
        etTitle = v.findViewById(R.id.etMain_search2);
        dotView = v.findViewById(R.id.dotMain);
        // The layout manager reports page count and selection back to this fragment, which drives
        // the dot indicator; the snap helper below makes swipes stop on whole pages.
        PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(2, 5, 1);
        layoutManager.setPageListener(this);
        recyclerView.setLayoutManager(layoutManager);
        initData();
        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(recyclerView);
        listAdapter = new MainListAdapter(getActivity(), list);
        recyclerView.setAdapter(listAdapter);
        // The add entry is recognised by its text, not its position; other entries open only when
        // their url passes RegularUtils.isURL, otherwise the tap does nothing.
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                MainUrl mainUrl = list.get(position);
                if (mainUrl.getText().equals("添加")) {
                    showAddMainList();
                } else if (RegularUtils.isURL(mainUrl.getUrl())) {
                    lyHome.setVisibility(View.GONE);
                    etSearch.setEnabled(true);
                    webView.loadUrl(mainUrl.getUrl());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        WebSettings settings = webView.getSettings();
        // The "Setting_table" preference picks the user agent; its default "Android" falls to
        // getUserAgent's last branch.
        settings.setUserAgentString(getUserAgent(
                SPUtil.get(getActivity(), "Setting_table", "Android")));
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(isImage);
        webView.setVerticalScrollBarEnabled(false);
        // File URLs may not read other files or other origins, while plain file access stays on so
        // the bundled home and 404 assets can load.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // On API 21 and above, compatibility mode lets secure pages load some insecure
        // subresources instead of blocking all of them.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Downloads are handed to the host with only the URL; the user agent, disposition, MIME
        // type and length are not passed on.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> {
            if (listener != null) listener.download(url);
        });

        // The search field can be edited only off the home page; on the home page the grid is
        // shown instead.
        if (!url.equals("file:///android_asset/home.html")) {
            lyHome.setVisibility(View.GONE);
            etSearch.setEnabled(true);
        } else {
            lyHome.setVisibility(View.VISIBLE);
            etSearch.setEnabled(false);
        }
        // The "index" argument picks the pager icon; the delete bar follows the saved zoom flag
        // when state exists, otherwise the "zoom" argument.
        if (getArguments() != null) {
            changePageView(getArguments().getInt("index"));
            if (state != null) {
                lyDelete.setVisibility(state.getBoolean("zoom") ? View.GONE : View.VISIBLE);
            } else {
                lyDelete.setVisibility(getArguments().getBoolean("zoom") ? View.VISIBLE : View.GONE);
            }
        }
        // Loads url as the field holds it: the home asset on first creation, or the last page when
        // the view is recreated for the same fragment instance.
        webView.loadUrl(url);
        webView.requestFocusFromTouch();
        // Back and forward start disabled; the page callbacks enable them from the WebView's own
        // history.
        ivLeft.setEnabled(false);
        ivRight.setEnabled(false);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChrome());
        etSearch.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager inputManager = (InputMethodManager)
                        v1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before loading so it no longer covers the page.
                if (inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(v1.getApplicationWindowToken(), 0);
                }
                Editable editable = etSearch.getText();
                // Empty input still consumes the action by returning true, but loads nothing.
                if (editable.length() >= 1) {
                    if (RegularUtils.isURL(editable.toString())) {
                        webView.loadUrl(editable.toString());
                    } else if (editable.length() > 4 &&
                            editable.toString().substring(0, 4).equals("www.")) {
                        webView.loadUrl(editable.toString());
                    } else {
                        String url = SPUtil.get(getActivity(),
                                "Setting_engine_url", "http://www.baidu.com/s?wd=");
                        webView.loadUrl(url + Uri.encode(editable.toString()));
                    }
                    lyHome.setVisibility(View.GONE);
                    etSearch.setText("");
                }
                return true;
            }
            return false;
        });

        // Same handling for the title-bar field, which shows the page title until the user types
        // over it.
        etTitle.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager inputManager = (InputMethodManager)
                        v1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(v1.getApplicationWindowToken(), 0);
                }
                Editable editable = etTitle.getText();
                if (editable.length() >= 1) {
                    if (RegularUtils.isURL(editable.toString())) {
                        webView.loadUrl(editable.toString());
                    } else if (editable.length() > 4 &&
                            editable.toString().substring(0, 4).equals("www.")) {
                        webView.loadUrl(editable.toString());
                    } else {
                        String url = SPUtil.get(getActivity(),
                                "Setting_engine_url", "http://www.baidu.com/s?wd=");
                        webView.loadUrl(url + Uri.encode(editable.toString()));
                    }
                    lyHome.setVisibility(View.GONE);
                    etSearch.setText("");
                }
                return true;
            }
            return false;
        });
        ivPager.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        ivHome.setOnClickListener(this);
        ivMenu.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        ivState.setOnClickListener(this);
        ivSearch.setOnClickListener(this);
    }

    /**
     * The add entry goes after the stored shortcuts, so it sits last in the grid; the item click
     * handler recognises it by the same text.
     */
    private void initData() {
        if (desktopInfo == null) desktopInfo = new DesktopInfo(getActivity());
        list = desktopInfo.getMainUrl();
        MainUrl mainUrl = new MainUrl();
        mainUrl.setUrl("");
        mainUrl.setText("添加");
        list.add(mainUrl);
    }

    /**
     * Pager and close buttons are forwarded to the host; back, forward, home and state act on the
     * WebView here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMain_pager:
                if (listener != null) listener.pressPager();
                break;
            case R.id.ivMain_left:
                // The home check reads the address before going back; onPageStarted then sets the
                // home state for the page actually reached.
                if (webView.getUrl().equals("file:///android_asset/home.html")) {
                    lyHome.setVisibility(View.VISIBLE);
                    etTitle.setEnabled(false);
                    ivLeft.setEnabled(false);
                    if (dialogFragment != null) dialogFragment.setCollect(false);
                } else {
                    lyHome.setVisibility(View.GONE);
                    etTitle.setEnabled(true);
                }
                // Going back makes forward possible, so ivRight is enabled at once rather than
                // waiting for onPageFinished.
                if (webView.canGoBack()) {
                    webView.goBack();
                    ivRight.setEnabled(true);
                }
                break;
            case R.id.ivMain_right:
                if (webView.canGoForward())
                    webView.goForward();
                break;
            case R.id.ivMain_home:
                // The home asset is loaded like any page, so onPageStarted also applies the
                // home-grid state when it starts.
                lyHome.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/home.html");
                etTitle.setEnabled(false);
                ivLeft.setEnabled(false);
                ivRight.setEnabled(true);
                if (dialogFragment != null) dialogFragment.setCollect(false);
                break;
            case R.id.ivMain_menu:
                showMenu();
                break;
            case R.id.ivMain_close:
                if (listener != null) listener.removePager();
                break;
            case R.id.ivMain_state:
                // Acts as stop while a page loads and as a reload of url otherwise; the WebClient
                // callbacks swap its icon to match.
                if (isLoading) {
                    webView.stopLoading();
                } else {
                    webView.loadUrl(url);
                }
                break;
        }
    }

    /**
     * Called when the pager shrinks this page: the delete bar appears and the WebView and both
     * bars are disabled; the null check covers calls after onDetach cleared webView.
     */
    @Override
    public void narrow(boolean isZoom, int pageIndex) {
        lyDelete.setVisibility(View.VISIBLE);
        changePageView(pageIndex);
        if (webView != null) {
            webView.setEnabled(false);
            lyHome.setEnabled(false);
            lyBottom.setEnabled(false);
        }
        this.isZoom = isZoom;
    }

    /**
     * Reverse of narrow: the delete bar hides and the page's controls are enabled again.
     */
    @Override
    public void enlarge(boolean isZoom, int pageIndex) {
        lyDelete.setVisibility(View.GONE);
        changePageView(pageIndex);
        if (webView != null) {
            webView.setEnabled(true);
            lyHome.setEnabled(true);
            lyBottom.setEnabled(true);
        }
        this.isZoom = isZoom;
    }

    /**
     * Page numbers 2 to 5 get their own icons; 1 and any other value, including 0 or above 5, show
     * the first icon.
     */
    private void changePageView(int index) {
        switch (index) {
            case 2:
                ivPager.setImageResource(R.drawable.ic_looks_two_black_24dp);
                break;
            case 3:
                ivPager.setImageResource(R.drawable.ic_looks_3_black_24dp);
                break;
            case 4:
                ivPager.setImageResource(R.drawable.ic_looks_4_black_24dp);
                break;
            case 5:
                ivPager.setImageResource(R.drawable.ic_looks_5_black_24dp);
                break;
            default:
                ivPager.setImageResource(R.drawable.ic_looks_one_black_24dp);
                break;
        }
    }

    /**
     * Menu choices arrive as numbers from MainListDialogFragment; numbers without a case are
     * ignored. Choice 1 opens the collect dialog only off the home page, 3 opens CollectActivity
     * for a URL result, 4 reloads, and 10 finishes the activity.
     */
    @Override
    public void onMainClicked(int viewId) {
        switch (viewId) {
            case 1:
                if (!url.equals("file:///android_asset/home.html"))
                    showCollect();
                break;
            case 3:
                startActivityForResult(new Intent(getActivity(), CollectActivity.class), REQUEST_COLLECT);
                break;
            case 4:
                webView.reload();
                break;
            case 5:
                isNight = !isNight;
                if (getActivity() != null)
                    ((MainActivity) getActivity()).setLight(getActivity(), isNight ? 40 : 200);
                break;
            case 8:
                isImage = !isImage;
                webView.getSettings().setLoadsImagesAutomatically(isImage);
                break;
            case 9:
                isRecord = !isRecord;
                break;
            case 10:
                if (getActivity() != null) getActivity().finish();
                break;
        }
    }

    /**
     * The layout manager reports the number of grid pages, which sets how many dots are drawn.
     */
    @Override
    public void onPageSizeChanged(int size) {
        dotView.setMax(size);
    }

    @Override
    public void onPageSelect(int pageIndex) {
        dotView.setIndex(pageIndex);
    }

    /**
     * Implemented by whatever hosts the fragment: pressPager comes from ivPager, removePager from
     * ivClose, and download from the WebView's download listener.
     */
    public interface OnMainListener {
        void pressPager();

        void removePager();

        void download(String url);
    }

    /**
     * The parent fragment takes priority over the activity; whichever is chosen must implement
     * OnMainListener or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
            listener = (OnMainListener) parentFragment;
        else
            listener = (OnMainListener) context;
    }

    /**
     * Clearing webView makes the null checks in narrow, enlarge and restoreState skip the view
     * after detaching.
     */
    @Override
    public void onDetach() {
        listener = null;
        webView.destroy();
        webView = null;
        super.onDetach();
    }

    /**
     * The collect screen returns the chosen URL in the intent's action string. The file chooser's
     * callback is answered once, with null when nothing was picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_SELECT_CODE && uploadFiles != null) {
            // Cancelling the chooser gives a result code other than RESULT_OK, so the callback
            // receives null, meaning no file; a pick yields an array with the single Uri from
            // getData.
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            uploadFiles.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadFiles = null;
        }
        // The collect result is loaded through WebClient, so url and the home-grid visibility
        // update in onPageStarted as for any other navigation.
        if (data != null && requestCode == REQUEST_COLLECT) {
            webView.loadUrl(data.getAction());
        }
    }

    /**
     * Keeps the fragment's url, isLoading and button states in step with the WebView's navigation,
     * and records history when a page finishes.
     */
    private class WebClient extends WebViewClient {
        /**
         * Returning false lets the WebView load every link itself; the method only marks loading
         * early so ivState shows the stop icon.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (android.os.Build.VERSION.SDK_INT >= 21)
                Log.d(TAG, "shouldOverrideUrlLoading: " + request.getUrl());
            isLoading = true;
            ivState.setImageResource(R.drawable.ic_close_black_24dp);
            return false;
        }

        /**
         * Deprecated error callback; a failed host lookup replaces the page with the bundled 404
         * asset, and any error ends the loading state.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError: " + errorCode);
            if (errorCode == ERROR_HOST_LOOKUP)
                webView.loadUrl("file:///android_asset/404.html");
            isLoading = false;
            ivState.setImageResource(R.drawable.ic_refresh_black_24dp);
        }

        /**
         * This form also fires for subresource errors, so a host-lookup failure on any resource,
         * not only the main page, loads the 404 asset.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (error.getErrorCode() == ERROR_HOST_LOOKUP)
                webView.loadUrl("file:///android_asset/404.html");
            isLoading = false;
            ivState.setImageResource(R.drawable.ic_refresh_black_24dp);
        }

        /**
         * Each navigation, including back, forward and redirects, passes through here, so this is
         * where url is kept current; the home address brings back the grid, disables the title
         * field and back button, and tells the menu the page can't be collected.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            MainFragment.this.url = url;
            isLoading = true;
            ivState.setImageResource(R.drawable.ic_close_black_24dp);
            Log.d(TAG, "onPageStarted: " + url);
            // The home branch below overrides this, so back stays disabled on the home page
            // whatever the history holds.
            if (view.canGoBack()) ivLeft.setEnabled(true);
            if (url.equals("file:///android_asset/home.html")) {
                lyHome.setVisibility(View.VISIBLE);
                etTitle.setEnabled(false);
                ivLeft.setEnabled(false);
                if (dialogFragment != null) dialogFragment.setCollect(false);
            } else {
                lyHome.setVisibility(View.GONE);
                etTitle.setEnabled(true);
                ivLeft.setEnabled(true);
                if (dialogFragment != null) dialogFragment.setCollect(true);
            }
        }

        /**
         * History is written only when recording is on, the page isn't home and tvTitle holds some
         * text. The date adds 1 to the month because Calendar months count from 0, and no field is
         * zero-padded, so the fifth day of the third month gives year-3-5.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished: " + url);
            MainFragment.this.url = url;
            isLoading = false;
            ivState.setImageResource(R.drawable.ic_refresh_black_24dp);
            if (view.canGoForward()) {
                ivRight.setEnabled(true);
            } else {
                ivRight.setEnabled(false);
            }
            if (isRecord && !url.equals("file:///android_asset/home.html") &&
                    tvTitle.getText().length() > 0) {
                if (historyInfo == null) historyInfo = new HistoryInfo(getActivity());
                CollectModel model = new CollectModel();
                model.setTitle(tvTitle.getText().toString());
                model.setUrl(url);
                Calendar calendar = Calendar.getInstance();
                String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
                model.setDate(date);
                historyInfo.saveData(model);
            }
            super.onPageFinished(view, url);
        }

        /**
         * Every certificate error cancels the load, so pages with invalid certificates do not
         * open.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

    }

    /**
     * Passes progress, title, icons and file-chooser requests from the page to the fragment's
     * views and fields.
     */
    private class WebChrome extends WebChromeClient {

        /**
         * The bar hides at 100 and reappears on the next lower value, so each new load shows it
         * again.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
        }

        /**
         * The title fills both tvTitle, which history and bookmarks read, and the editable title
         * field.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            tvTitle.setText(title);
            etTitle.setText(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            ivIcon.setImageBitmap(icon);
        }

        /**
         * Only the URL is stored; Glide loads it when the collect dialog opens.
         */
        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            imageUrl = url;
        }

        /**
         * The callback is kept in uploadFiles and answered in onActivityResult; returning true
         * tells the WebView the fragment will answer it. Any MIME type is offered.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            uploadFiles = filePathCallback;
            startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_SELECT_CODE);
            return true;
        }

    }

    /**
     * The dialog is created once and reused; each opening refreshes whether collecting is allowed
     * and the url it shows, with a single space standing for the home page.
     */
    private void showMenu() {
        if (dialogFragment == null) dialogFragment = MainListDialogFragment.newInstance();
        if (!url.equals("file:///android_asset/home.html")) {
            dialogFragment.setCollect(true);
            dialogFragment.setUrl(url);
        } else {
            dialogFragment.setCollect(false);
            dialogFragment.setUrl(" ");
        }
        dialogFragment.setShowsDialog(true);
        dialogFragment.show(getChildFragmentManager(), "MainMenu");
    }

    /**
     * Maps the stored setting to a fixed user-agent string; "Android" or any unrecognised value
     * uses the default branch.
     */
    private String getUserAgent(String s) {
        String userAgent;
        switch (s) {
            case "Windows":
                userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:50.0) " +
                        "Gecko/20100101 Firefox/50.0";
                break;
            case "iPhone":
                userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3 like Mac OS X) AppleWebKit/602.1.50 " +
                        "(KHTML, like Gecko) CriOS/56.0.2924.75 Mobile/14E5239e Safari/602.1";
                break;
            case "iPad":
                userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_4) " +
                        "AppleWebKit/600.7.12 (KHTML, like Gecko) Version/8.0.7 Safari/600.7.12";
                break;
            default:
                userAgent = "Mozilla/5.0 (Linux; Android 8.1.0; Galaxy Nexus Build/IMM76B; wv) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/61.0.3163.98 " +
                        "Mobile Safari/537.36";
                break;
        }
        return userAgent;
    }

    /**
     * The name must be longer than one character and the address must pass isURL; otherwise a
     * toast names the faulty field and nothing is saved, so a one-letter name such as "A" is
     * refused.
     */
    private void showAddMainList() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("添加收藏");
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_edit, recyclerView, false);
            builder.setView(view);
            final EditText editText = view.findViewById(R.id.vEdit);
            final EditText editText_u = view.findViewById(R.id.vEdit_u);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (editText.getText().length() > 1) {
                    if (RegularUtils.isURL(editText_u.getText().toString())) {
                        if (desktopInfo == null) desktopInfo = new DesktopInfo(getActivity());
                        MainUrl mainUrl = new MainUrl();
                        mainUrl.setUrl(editText_u.getText().toString());
                        mainUrl.setText(editText.getText().toString());
                        mainUrl.setImage("");
                        Calendar calendar = Calendar.getInstance();
                        String date = calendar.get(Calendar.YEAR) + "-" +
                                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
                        mainUrl.setDate(date);
                        // Inserting at size - 1 keeps the add entry last: with three shortcuts
                        // plus the add entry, size is 4, so the new item goes to index 3 and the
                        // add entry moves to 4.
                        int position = list.size();
                        list.add(position - 1, mainUrl);
                        listAdapter.notifyDataSetChanged();
                        desktopInfo.saveData(mainUrl);
                    } else {
                        Toast.makeText(getActivity(), "请输入完整的网址", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "请输入名称", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Offers two actions for the current page: lyCollect saves a bookmark through addCollect, and
     * lyMain adds the page to the home grid with its name and touch icon. The dialog comes from
     * create() so the click handlers can dismiss it.
     */
    private void showCollect() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_collect, lyBottom, false);
            builder.setView(view);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            LinearLayout lyCollect = view.findViewById(R.id.lyDialog_collect);
            LinearLayout lyMain = view.findViewById(R.id.lyDialog_main);
            ImageView ivIcon = view.findViewById(R.id.ivDialog_icon);
            TextView tvName = view.findViewById(R.id.tvDialog_name);
            TextView tvCancel = view.findViewById(R.id.tvDialog_cancel);
            if (imageUrl != null)
                Glide.with(this).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(ivIcon);
            // The name comes from the editable title field, so any text the user typed there is
            // used.
            tvName.setText(etTitle.getText().toString());
            lyCollect.setOnClickListener(v -> {
                addCollect();
                dialog.dismiss();
            });
            tvCancel.setOnClickListener(v -> dialog.dismiss());
            lyMain.setOnClickListener(v -> {
                if (desktopInfo == null) desktopInfo = new DesktopInfo(getActivity());
                MainUrl mainUrl = new MainUrl();
                mainUrl.setUrl(url);
                mainUrl.setText(tvName.getText().toString());
                mainUrl.setImage(imageUrl != null ? imageUrl : "");
                Calendar calendar = Calendar.getInstance();
                String date = calendar.get(Calendar.YEAR) + "-" + 
                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
                mainUrl.setDate(date);
                int position = list.size();
                list.add(position - 1, mainUrl);
                listAdapter.notifyDataSetChanged();
                desktopInfo.saveData(mainUrl);
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Builds a bookmark from tvTitle and the current url with the same unpadded year-month-day
     * date as the history entries, and saves it through CollectInfo.
     */
    private void addCollect() {
        if (collectInfo == null) collectInfo = new CollectInfo(getActivity());
        CollectModel model = new CollectModel();
        model.setTitle(tvTitle.getText().toString());
        model.setUrl(url);
        Calendar calendar = Calendar.getInstance();
        String date = calendar.get(Calendar.YEAR) + "-" + 
        (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
        model.setDate(date);
        collectInfo.saveData(model);
    }

}
