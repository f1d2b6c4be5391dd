package com.vellatra.browser.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of MainActivity. The list is the caller's own: pages it adds or removes show after
 * notifyDataSetChanged, each page keeping its fragment. A page's id follows its fragment, not its
 * position, so a page that moves after a removal is found again and a new page is never taken for
 * an old one.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public MainPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = fragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
