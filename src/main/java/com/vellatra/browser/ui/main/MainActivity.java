/*
 * Hosts a pager of MainFragment pages and lets the user add pages, remove the current page, and
 * switch between a full view and a scaled-down card view for moving between pages. Tapping the
 * return icon or a page's pressPager callback runs zoomView, which animates the pager and tells
 * every page through OnZoomListener. fragments and zoomListeners are parallel lists, always
 * appended and removed at the same position. A page's download request is stored, waits for
 * storage permission, has its file name resolved by GetFileInfo, and is handed to the
 * DownloadService binder. That binder is bound in onCreate and released in onDestroy.
 */
package com.vellatra.browser.ui.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.vellatra.browser.R;
import com.vellatra.browser.adapter.MainPagerAdapter;
import com.vellatra.browser.base.BaseActivity;
import com.vellatra.browser.listener.OnZoomListener;
import com.vellatra.browser.service.DownloadService;
import com.vellatra.browser.utils.GetFileInfo;
import com.vellatra.browser.weight.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements View.OnClickListener, MainFragment.OnMainListener {
    private static final int RC_STORAGE = 15021;
    private ImageView ivAdd, ivReturn;
    private FrameLayout flPager;
    private CustomViewPager viewPager;
    private MainPagerAdapter adapter;
    private List<Fragment> fragments;
    /**
     * Kept in the same order as fragments, so a position means the same page in both lists.
     */
    private ArrayList<OnZoomListener> zoomListeners;
    /**
     * True while the pager is scaled down; new pages receive it so they start in the current mode.
     */
    private boolean isZoom = false;
    /**
     * 1-based number given to a new page: with two pages, the next gets 3. Removal does not
     * renumber existing pages.
     */
    private int index = 1;
    private MainFragment fragment;
    /**
     * Null until onServiceConnected runs, because binding is asynchronous.
     */
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Holds the URL across the permission request, since the annotated method takes no arguments.
     */
    private String downloadUrl;
    //创建连接对象
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to DownloadBinder and kept for downloads().
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws under a transparent status bar; on M and later the light-status-bar flag
        // is used, older versions get LAYOUT_STABLE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//判断版本
            getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_STABLE) | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);//设置状态栏颜色
        }
        viewPager = findViewById(R.id.viewPager);
        flPager = findViewById(R.id.flMain_pager);
        ivAdd = findViewById(R.id.ivMain_add);
        ivReturn = findViewById(R.id.ivMain_return);

        zoomListeners = new ArrayList<>();
        fragments = new ArrayList<>();

        // The first page is created with index 1 and not zoomed, and is registered in both lists.
        fragment = MainFragment.newInstance(index, isZoom);
        fragments.add(fragment);
        zoomListeners.add(fragment);
        adapter = new MainPagerAdapter(fragments, getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so their content survives
        // swiping.
        viewPager.setOffscreenPageLimit(3);

        ivAdd.setOnClickListener(this);
        ivReturn.setOnClickListener(this);
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMain_add:
                addNewPager();
                break;
            case R.id.ivMain_return:
                zoomView();
                break;
            default:
        }
    }

    /**
     * Toggles the mode: zooming scales the pager from 1 to 0.6 over 300 ms with a 40 px margin so
     * neighbours show; restoring reverses it. Listeners get the old isZoom value and the page
     * count, because the flag flips after the loop.
     */
    private void zoomView() {
        if (!isZoom) {
            viewPager.setPageMargin(40);
            viewPager.setCanScroll(true);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.6f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.6f);
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(viewPager, scaleX, scaleY);
            objectAnimator.setDuration(300);
            objectAnimator.start();
            if (zoomListeners != null) {
                for (OnZoomListener listener : zoomListeners) {
                    listener.narrow(isZoom, zoomListeners.size());
                }
            }
            isZoom = true;
        } else {
            viewPager.setCanScroll(false);
            viewPager.setPageMargin(0);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f);
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(viewPager, scaleX, scaleY);
            objectAnimator.setDuration(300);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once full size is back, re-selects the current page without animation so the
                    // pager settles on it.
                    viewPager.setCurrentItem(viewPager.getCurrentItem(), false);
                    super.onAnimationEnd(animation);
                }
            });
            objectAnimator.start();
            if (zoomListeners != null) {
                for (OnZoomListener listener : zoomListeners) {
                    listener.enlarge(isZoom, zoomListeners.size());
                }
            }
            isZoom = false;
        }
    }

    private void addNewPager() {
        // At most five pages: with five present, only the toast appears.
        if (fragments.size() < 5) {
            index = fragments.size() + 1;
            MainFragment fragment = MainFragment.newInstance(index, isZoom);
            fragments.add(fragment);
            zoomListeners.add(fragment);
            adapter.notifyDataSetChanged();
            // Selects the new last page; with three pages that is item 2.
            viewPager.setCurrentItem(zoomListeners.size() - 1);
        } else {
            Toast.makeText(this, "最多不得超过五个", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores out-of-range positions and never removes the only remaining page.
     */
    private void removePager(int index) {
        if (index >= 0 && index < fragments.size()) {
            if (fragments.size() <= 1)
                return;
            fragments.remove(index);
            zoomListeners.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void pressPager() {
        zoomView();
    }

    @Override
    public void removePager() {
        // Removes whichever page is currently shown.
        removePager(viewPager.getCurrentItem());
    }

    @Override
    public void download(String url) {
        // Stored first, because after a permission grant the method is rerun without arguments.
        downloadUrl = url;
        methodRequiresStoragePermission();
    }

    private void downloads(final String url){
        GetFileInfo getFileInfo = new GetFileInfo(new GetFileInfo.GetFileInfoListener() {
            @Override
            public void onTaskCompleted(String name) {
                // Runs after GetFileInfo reports the name; files go under external storage plus
                // "/YaQi/", and the last argument is the current millisecond time cast to int.
                downloadBinder.startDownload(Environment.getExternalStorageDirectory() + "/YaQi/", name, url, (int) System.currentTimeMillis());
            }
        });
        getFileInfo.execute(url);
    }

    //动态申请存储权限
    @AfterPermissionGranted(RC_STORAGE)
    private void methodRequiresStoragePermission() {
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            downloads(downloadUrl);
        } else {
            // On grant, EasyPermissions calls this method again and it then takes the download
            // branch.
            EasyPermissions.requestPermissions(this, "申请个权限", RC_STORAGE, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the annotated method after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Window brightness, 0-255 as a share of full.
     */
    public void setLight(Activity context, int brightness) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        // Maps 0–255 to 0.0–1.0; for example 128 gives about 0.502. It acts on the given
        // activity's window.
        lp.screenBrightness = brightness / 255f;
        context.getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call in onCreate.
        unbindService(connection);
        super.onDestroy();
    }
}
