/*
 * Hosts an inner ViewPager and a row of indicator dots in a FrameLayout. For each page the adapter
 * asks the HolderCreator for a new Holder and fills it from datas at the page's real position,
 * which is the pager position modulo the list size. Page-change events pass through the same
 * mapping before they reach the caller's listener and the dots. Auto-turning is a Runnable that
 * reposts itself on this view's handler while the turning flag stays set. setPages supplies the
 * data, the creator and the start page together.
 */
package com.vellatra.browser.weight.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of banner pages built by a holder creator from a list. With looping on, it runs on in
 * both directions; startTurning moves one page on every period until stopTurning. Positions given
 * to the listeners are positions in the data list.
 */
public class ConvenientBanner<T> extends FrameLayout {

    /**
     * How many rounds of the data the looping pager holds; it starts in the middle one.
     */
    private static final int LOOP_ROUNDS = 300;

    public enum PageIndicatorAlign {
        CENTER_HORIZONTAL
    }

    public interface HolderCreator<T> {
        Holder<T> createHolder();
    }

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    /**
     * One ImageView per data item, rebuilt by setPageIndicator, and empty until indicator ids are
     * given.
     */
    private final List<ImageView> dots = new ArrayList<>();
    private List<T> datas = new ArrayList<>();
    private HolderCreator<T> creator;
    private boolean canLoop = true;
    private boolean turning = false;
    private long turningTime;
    /**
     * Kept so that setPages can rebuild the dots for a new list size.
     */
    private int[] indicatorIds;
    private OnItemClickListener onItemClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on each run, so a stop between posts ends the chain. With one
            // page or none the task keeps reposting but never moves the pager.
            if (turning) {
                if (getCount() > 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                postDelayed(this, turningTime);
            }
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = 10;
        addView(indicator, params);
        viewPager.setAdapter(new BannerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The dots follow the data position, so page 601 of a 4-item loop lights dot 1.
                showIndicator(realPosition(position));
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(realPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public ConvenientBanner<T> setPages(HolderCreator<T> creator, List<T> datas) {
        this.creator = creator;
        this.datas = datas;
        // This rebuilds every live page, because getItemPosition reports each one as gone.
        viewPager.getAdapter().notifyDataSetChanged();
        // The dot count depends on the list size, so the dots are rebuilt with the saved ids.
        if (indicatorIds != null) {
            setPageIndicator(indicatorIds);
        }
        setCurrentitem(0);
        return this;
    }

    /**
     * Shows the page of the data at position.
     */
    public ConvenientBanner<T> setCurrentitem(int position) {
        // With looping on and 4 items, the pager holds 4 × 300 = 1200 pages and item 0 sits at 4 ×
        // 150 = 600, leaving 600 pages of scroll each way. With one item, or with looping off,
        // plain positions from 0 are used.
        int start = canLoop && datas.size() > 1 ? datas.size() * (LOOP_ROUNDS / 2) : 0;
        viewPager.setCurrentItem(start + position, false);
        return this;
    }

    public ConvenientBanner<T> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        // This changes getCount, so the adapter is refreshed, but the current pager item is not
        // moved here.
        viewPager.getAdapter().notifyDataSetChanged();
        return this;
    }

    public ConvenientBanner<T> setOffscreenPageLimit(int limit) {
        viewPager.setOffscreenPageLimit(limit);
        return this;
    }

    public ConvenientBanner<T> setPointViewVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * One dot a page: ids[0] for the others, ids[1] for the page shown.
     */
    public ConvenientBanner<T> setPageIndicator(int[] ids) {
        indicatorIds = ids;
        indicator.removeAllViews();
        dots.clear();
        for (int i = 0; i < datas.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(5, 0, 5, 0);
            indicator.addView(dot);
            dots.add(dot);
        }
        showIndicator(realPosition(viewPager.getCurrentItem()));
        return this;
    }

    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicator.setLayoutParams(params);
        return this;
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public ConvenientBanner<T> setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
        return this;
    }

    public void startTurning(long turningTime) {
        // Clearing first keeps a second call from leaving two posting chains running at once.
        stopTurning();
        this.turningTime = turningTime;
        turning = true;
        // The first move comes one period after the call, not at once.
        postDelayed(turnTask, turningTime);
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    private int getCount() {
        // Looping needs more than one item, so a single item is shown as one page instead of 300
        // copies.
        return canLoop && datas.size() > 1 ? datas.size() * LOOP_ROUNDS : datas.size();
    }

    private int realPosition(int position) {
        // Guards the modulo against an empty list, where dividing by zero would throw.
        return datas.isEmpty() ? 0 : position % datas.size();
    }

    private void showIndicator(int position) {
        for (int i = 0; i < dots.size(); i++) {
            // Dots exist only after setPageIndicator has stored indicatorIds, so the array is set
            // whenever this loop body runs.
            dots.get(i).setImageResource(indicatorIds[i == position ? 1 : 0]);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return ConvenientBanner.this.getCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate each
            // live page, so a new list or creator shows at once.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final int realPosition = realPosition(position);
            // Each page instance gets a fresh Holder. setPages sets creator and datas together,
            // and the count stays zero until then.
            Holder<T> holder = creator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), realPosition, datas.get(realPosition));
            // The click reports the data position captured when the page was created, not the
            // pager position.
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(realPosition);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the view returned by instantiateItem, matching the identity check in
            // isViewFromObject.
            container.removeView((View) object);
        }
    }
}
