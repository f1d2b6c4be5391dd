/*
 * Runs a tabbed browser screen. Each tab is a WebFragment placed in flMain, and a two-column grid
 * of page snapshots lets the user pick a tab, swipe one away, or close all of them. fragments and
 * images are indexed by tab position, and showIndexFragment marks the tab on show; changeView
 * hides the old tab and adds or shows the new one. WebFragment calls back with onPager to store a
 * snapshot and open the grid, and with onDownload to fetch a file through the bound
 * DownloadService once storage permissions are held. On every resume it fetches weather and air
 * data, saves them with SPUtil, and then asks the shown tab to refresh.
 */
package com.vellatra.browser.ui.main;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.util.Preconditions;
import com.vellatra.browser.R;
import com.vellatra.browser.adapter.WebPagerAdapter;
import com.vellatra.browser.base.HttpService;
import com.vellatra.browser.listener.OnItemClickListener;
import com.vellatra.browser.listener.RecyclerViewClickListener;
import com.vellatra.browser.model.WebTum;
import com.vellatra.browser.service.DownloadService;
import com.vellatra.browser.utils.GetFileInfo;
import com.vellatra.browser.utils.SPUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Implements WebFragment's listener so tabs can report snapshots and download requests, and
 * View.OnClickListener for the add, back and close-all controls.
 */
public class WebActivity extends AppCompatActivity implements WebFragment.OnWebFragmentListener, View.OnClickListener {

    /**
     * Holds the tab fragments. It is VISIBLE in tab mode and GONE while the grid shows, and
     * onKeyDown reads that visibility to tell the two modes apart.
     */
    private FrameLayout flMain;
    /**
     * The snapshot grid, whose visibility is always set opposite to flMain's.
     */
    private RecyclerView recyclerView;
    /**
     * Snapshot slots by tab index. Slots can hold null, or a WebTum with a null bitmap, for tabs
     * that have no snapshot yet.
     */
    private ArrayList<WebTum> images;
    private WebPagerAdapter adapter;
    /**
     * Tabs in grid order. A swipe removes the same position from this list and from images.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Index of the shown tab in fragments. After the last tab is swiped away it is 1, past the
     * end, and changeView then skips the hide step.
     */
    private int showIndexFragment = 0;
    private ImageView ivFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // On API 21 and later the content is drawn under a transparent status bar. From API 23 the
        // light-status-bar flag is added so the bar's icons stay readable.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        flMain = findViewById(R.id.flMain);
        recyclerView = findViewById(R.id.rvWeb_pagers);
        TextView tvCloseAll = findViewById(R.id.tvWeb_closeAll);
        ImageView ivAddPager = findViewById(R.id.ivWeb_add_pager);
        ImageView ivBackFragment = findViewById(R.id.ivWeb_back_fragment);
        ivFullScreen = findViewById(R.id.ivWeb_fullscreen);
        // Created before onResume runs getWeatherData, which adds its subscriptions here.
        // onDestroy clears it.
        compositeDisposable = new CompositeDisposable();
        Intent intent = new Intent(WebActivity.this, DownloadService.class);
        // Binding is asynchronous: downloadBinder stays unset until onServiceConnected runs.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, connection, BIND_AUTO_CREATE);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // super starts the offsets at zero, so each snapshot gets only a 15 px gap above
                // it.
                outRect.top = 15;
            }
        });
        images = new ArrayList<>();
        adapter = new WebPagerAdapter(this, images);
        recyclerView.setAdapter(adapter);
        // Tapping a snapshot switches to that tab and leaves grid mode. A long press does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerViewClickListener(WebActivity.this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                changeView(position);
                flMain.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // Zero drag flags turn off reordering, so only left or right swipes act, and each one
        // closes a tab.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The same position indexes both images and fragments, because the two lists are
                // kept in grid order.
                int position = viewHolder.getAdapterPosition();
                images.remove(position);
                adapter.notifyDataSetChanged();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(fragments.get(position));
                // A removed tab that was shown gives way to its neighbour: the one before it, or
                // the next one for the first tab.
                if (showIndexFragment == position && fragments.size() > 1) {
                    transaction.show(fragments.get(position == 0 ? 1 : position - 1));
                }
                transaction.commit();
                // The shown tab moves down a place when a tab before it goes, or when it went
                // itself and its neighbour before it takes over.
                if (showIndexFragment > position || (showIndexFragment == position && position > 0)) {
                    showIndexFragment = showIndexFragment - 1;
                }
                // The removal waits until after the index work because the transaction and the
                // shift both use the old positions. Example with four tabs showing 2: swiping 2
                // shows fragment 1 and sets the index to 1. Swiping 0 while showing 0 shows
                // fragment 1 and keeps index 0, which after this removal points at that same
                // fragment.
                fragments.remove(position);
                // With the last tab gone none is shown: an index past the end lets changeView add
                // the next new tab.
                if (fragments.isEmpty()) {
                    showIndexFragment = 1;
                }
            }

            // clearView and the three draw hooks below all hand off to ItemTouchHelper's default
            // UI util, which moves the swiped item view and resets it afterwards.
            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                getDefaultUIUtil().clearView(viewHolder.itemView);
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    getDefaultUIUtil().onSelected(viewHolder.itemView);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                getDefaultUIUtil().onDraw(c, recyclerView,
                        viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                getDefaultUIUtil().onDrawOver(c, recyclerView,
                        viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(recyclerView);
        fragments = new ArrayList<>();
        // The first tab has index 0. showIndexFragment starts at 0, so the add on the next line
        // picks this tab.
        fragments.add(WebFragment.newInstance(0));
        getSupportFragmentManager().beginTransaction().add(R.id.flMain, fragments.get(showIndexFragment)).commit();
        ivAddPager.setOnClickListener(this);
        ivBackFragment.setOnClickListener(this);
        tvCloseAll.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen fetches again and adds two more
        // subscriptions.
        getWeatherData();
    }

    /**
     * 获取系统亮度
     */
    private int getSystemBrightness() {
        // Stays 0 when the setting is missing, so a 0 result can also mean unknown.
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * 改变当前应用的亮度
     */
    public void changeAppBrightness(int progress) {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 gives the window's brightness back to the system setting.
        if (progress==-1) {
            lp.screenBrightness = -1;
        }else {
            // Any other value at or below 0 is raised to 1 so the screen is not fully dark. The
            // rest map from the 0 to 255 scale onto 0 to 1: 255 gives 1.0 and 128 gives about
            // 0.502.
            if (progress<=0) progress=1;
            lp.screenBrightness = progress / 255f;
        }
        window.setAttributes(lp);
    }

    public boolean isAutoBrightness() {
        boolean automaticBrightness = false;
        try {
            // Returns false both in manual mode and when the setting cannot be read.
            automaticBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automaticBrightness;
    }

    public void autoBrightness(boolean isAuto) {
        // The mode is stored before the permission check because the write can happen later, after
        // a grant or a return from the settings screen.
        this.isAuto = isAuto;
        methodRequiresSettingPermission();
    }

    /**
     * The request code links a granted WRITE_SETTINGS result back to this method through
     * EasyPermissions, which runs only methods without parameters: the mode waits in isAuto. From
     * Android 6 no runtime request grants it: the user allows it on the system's own screen, and
     * onActivityResult comes back here.
     */
    @AfterPermissionGranted(RC_SETTING)
    private void methodRequiresSettingPermission() {
        String[] perms = {Manifest.permission.WRITE_SETTINGS};
        // From Android 6 the check is Settings.System.canWrite; below that it is an ordinary
        // permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : EasyPermissions.hasPermissions(this, perms)) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())), RC_SETTING);
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", RC_SETTING, perms);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns no result: the mode is set once writing is allowed.
        if (requestCode == RC_SETTING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.System.canWrite(this)) {
            methodRequiresSettingPermission();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // GONE means the grid is showing, and back returns to tab mode, creating a tab first
            // if every tab was closed.
            if (flMain.getVisibility() == View.GONE) {
                backFragment();
                return true;
            } else {
                // In tab mode back goes to the shown WebFragment, which handles its own page
                // history, and the key is consumed.
                if (fragments.get(showIndexFragment) instanceof WebFragment) {
                    ((WebFragment) fragments.get(showIndexFragment)).onBack();
                    return true;
                }
            }
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPager(Bitmap image, String url) {
        // A null snapshot is ignored, and the screen stays in tab mode.
        if (image != null) {
            if (images == null) {
                images = new ArrayList<>();
            }
            // With an empty list the snapshot is appended at 0. The set below then replaces that
            // same slot when showIndexFragment is 0.
            if (images.size() == 0) {
                images.add(new WebTum(0, url, image));
            }
            // The snapshot is written into the shown tab's slot, for example slot 1 of three. If
            // the index is past the end nothing is stored, but the grid is still opened.
            if (showIndexFragment < images.size()) {
                images.set(showIndexFragment, new WebTum(0, url, image));
            }
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            flMain.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDownload(String url) {
        // The url is kept in a field because the permission-annotated method takes no parameters.
        downloadUrl = url;
        methodRequiresStoragePermission();
    }

    private void changeView(int position) {
        // Choosing the tab already shown skips the transaction. The index is still written, which
        // is harmless.
        if (showIndexFragment != position) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The hide is skipped when the index points past the end, for example the 1 set after
            // the last tab was swiped away.
            if (showIndexFragment < fragments.size()) {
                transaction.hide(fragments.get(showIndexFragment));
            }
            // A tab made by the add button is not attached until it is first chosen, so the first
            // visit adds it and later visits only show it.
            if (!fragments.get(position).isAdded()) {
                transaction.add(R.id.flMain, fragments.get(position));
            } else {
                transaction.show(fragments.get(position));
            }
            transaction.commit();
        }
        showIndexFragment = position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivWeb_add_pager:
                // The current size becomes the new tab's index: with two tabs the new one is
                // created with 2 and sits at position 2.
                int size = fragments.size();
                fragments.add(WebFragment.newInstance(size));
                // A first tab with no snapshot yet gets a blank slot. Adds a null thumbnail slot
                // so images stays the same length as fragments. The next onPager call then fills
                // this slot at showIndexFragment.
                if (images.size() < size) {
                    images.add(new WebTum(0, "", null));
                }
                images.add(null);
                //切换
                changeView(size);
                flMain.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
            case R.id.tvWeb_closeAll:
                // Each fragment is removed in its own transaction before the list is cleared.
                for (Fragment fragment : fragments) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            fragments.clear();
                // Closing all tabs still leaves one fresh tab at index 0. Its snapshot slot comes
                // from the next onPager call, since images is cleared.
                fragments.add(WebFragment.newInstance(0));
                getSupportFragmentManager().beginTransaction().add(R.id.flMain, fragments.get(0)).commit();
                showIndexFragment = 0;
                images.clear();
                adapter.notifyDataSetChanged();
                flMain.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
            case R.id.ivWeb_back_fragment:
                backFragment();
                break;

        }
    }

    private void backFragment() {
        // An empty list means swipes closed every tab. A fresh tab is added and the index is reset
        // from 1 to 0.
        if (fragments.size() == 0) {
            fragments.add(WebFragment.newInstance(0));
            getSupportFragmentManager().beginTransaction().add(R.id.flMain, fragments.get(0)).commit();
            showIndexFragment = 0;
        }
        flMain.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private CompositeDisposable compositeDisposable;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes the pending weather requests so their callbacks do not reach a
        // destroyed activity.
        compositeDisposable.clear();
        // Pairs with the bindService call in onCreate.
        unbindService(connection);
    }

    private void downloads(String url) {
        // GetFileInfo works out the file name from the url. Its callback then starts the download
        // into a folder under the external storage root, using the current time in milliseconds
        // cast to int as the download id.
        new GetFileInfo(fileName -> {
            downloadBinder.startDownload(Environment.getExternalStorageDirectory() + "/YaQi/", fileName, url, (int) System.currentTimeMillis());
        }).execute(url);
    }

    /**
     * The request code links a granted storage result back to this method through EasyPermissions,
     * which runs only methods without parameters: the url waits in downloadUrl.
     */
    @AfterPermissionGranted(RC_STORAGE)
    private void methodRequiresStoragePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both read and write storage permissions must be held. Otherwise a request is made, and a
        // grant runs this method again through the annotation.
        if (EasyPermissions.hasPermissions(this, perms)) {
            downloads(downloadUrl);
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", RC_STORAGE, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what lets the @AfterPermissionGranted methods run after
        // a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Separate request codes send each grant back to the right annotated method.
     */
    private static final int RC_STORAGE = 15611;
    private static final int RC_SETTING = 11021;
    private String downloadUrl;
    private boolean isAuto;

    private DownloadService.DownloadBinder downloadBinder;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the binder so downloads can call startDownload on the bound service.
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public int getImageListSize() {
        // Counts slots, including the null placeholders added for new tabs.
        return images.size();
    }

    private void getWeatherData() {
        // The base URL can be replaced through the browser.weather.url system property. The
        // scalars converter hands each response over as a raw String, which is parsed by hand with
        // JSONObject.
        HttpService httpService = new Retrofit.Builder().baseUrl(System.getProperty("browser.weather.url", "https://api.seniverse.com/v3/")).addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(HttpService.class);
        // Each request runs on the single background scheduler, and its result is handled on the
        // main thread.
        compositeDisposable.add(httpService.getWeatherData()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Preconditions.checkNotNull(response);
                    try {
                        // Only the first entry of results is read. A missing key throws
                        // JSONException, which is printed, and nothing is saved.
                        JSONObject jsonObject = new JSONObject(response).getJSONArray("results").getJSONObject(0);
                        JSONObject locationObj = jsonObject.getJSONObject("location");
                        JSONObject nowObj = jsonObject.getJSONObject("now");
                        String name = locationObj.getString("name");
                        String nowText = nowObj.getString("text");
                        String code = nowObj.getString("code");
                        String temperature = nowObj.getString("temperature");
                        // The four values are saved together, each under the key at the same
                        // position in the first array.
                        SPUtil.put(this, new String[]{"weather_name", "weather_text", "weather_code", "weather_temperature"},
                                new String[]{name, nowText, code, temperature});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace, () -> {}));
        // The air request's completion is what triggers updateWeather. The two requests run
        // independently, so the refresh does not wait for the weather request.
        compositeDisposable.add(httpService.getAirData()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Preconditions.checkNotNull(response);
                    try {
                        // Reads aqi and quality from results[0].air.city and saves them under
                        // their own two keys.
                        JSONObject jsonObject = new JSONObject(response).getJSONArray("results").getJSONObject(0).getJSONObject("air").getJSONObject("city");
                        String aqi = jsonObject.getString("aqi");
                        String quality = jsonObject.getString("quality");
                        SPUtil.put(this, new String[]{"weather_api", "weather_quality"}, new String[]{aqi, quality});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, Throwable::printStackTrace, this::updateWeather));

    }

    private void updateWeather() {
        // Only the tab on show is asked to refresh.
        if (fragments.get(showIndexFragment) instanceof WebFragment) {
            ((WebFragment) fragments.get(showIndexFragment)).updateWeather();
        }
    }
}
