/*
 * Hosts the favorites and history lists as two swipeable tabs, a TabLayout bound to a ViewPager
 * whose adapter holds CollectFragment and HistoryFragment in that order. The status bar is styled
 * first, by SDK level, then the toolbar, tabs and pager are wired. The launching intent's "type"
 * extra picks which tab opens first.
 */
package com.vellatra.browser.ui.collect;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import com.vellatra.browser.R;
import com.vellatra.browser.adapter.FragmentTitleAdapter;
import com.vellatra.browser.base.BaseActivity;

import java.util.ArrayList;

/**
 * 收藏夹管理
 */
public class CollectActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            // On API 23 and above the status bar icons can be drawn dark, so a white bar with
            // light-status-bar styling is used.
            if (Build.VERSION.SDK_INT >= 23) {
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(option);
                getWindow().setStatusBarColor(Color.WHITE);
            } else if (Build.VERSION.SDK_INT >= 21) {
                // On API 21–22 dark icons are not available, so the bar is made transparent and
                // the layout is kept stable beneath it.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        Toolbar mToolbar = findViewById(R.id.toolbar_internship);
        TabLayout mTabLayout = findViewById(R.id.tabInternship);
        ViewPager mViewPager = findViewById(R.id.vpInternship);
        setSupportActionBar(mToolbar);
        // The toolbar's navigation icon simply closes this screen.
        mToolbar.setNavigationOnClickListener(v -> finish());
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The tab labels come from the adapter's titles, and the adapter is attached to the pager
        // further down.
        mTabLayout.setupWithViewPager(mViewPager);
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        // The titles line up with fragmentList by index: 0 is the favorites list and 1 is the
        // history list.
        String[] titles = {"收藏", "历史"};
        fragmentList.add(CollectFragment.newInstance());
        fragmentList.add(HistoryFragment.newInstance());
        FragmentTitleAdapter mAdapter = new FragmentTitleAdapter(getSupportFragmentManager(), fragmentList, titles);
        mViewPager.setAdapter(mAdapter);
        // For example, type "addHistory" opens page 1 (history); a missing extra yields null,
        // equals is false, and page 0 opens.
        mViewPager.setCurrentItem("addHistory".equals(getIntent().getStringExtra("type")) ? 1 : 0);

    }

    /**
     * The findViewById lookups in onCreate expect this layout to be in place once super.onCreate
     * returns.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.activity_collect;
    }
}
