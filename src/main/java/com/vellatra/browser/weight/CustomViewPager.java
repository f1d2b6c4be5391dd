/*
 * A ViewPager whose swipe handling is switched by one flag, so code can still change pages while
 * touch paging is off.
 */
package com.vellatra.browser.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that turns pages by touch only while setCanScroll(true); it starts locked.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Read on every touch event, so a change takes effect from the next gesture.
     */
    private boolean isCanScroll = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture with the child views instead of taking it as a swipe.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
