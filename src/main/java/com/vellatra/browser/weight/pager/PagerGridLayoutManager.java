/*
 * Keeps one scroll offset along the paging axis and rebuilds the visible layout from it on each
 * layout pass and each scroll. fill scraps all views, then lays out every item of each page the
 * offset touches, each in a cell of the padded area divided by rows and columns. The page count
 * and current page are recomputed from the item count and offset, and they reach the listener only
 * when they change. PagerGridSnapHelper reads the offset, page extent and page size through the
 * package-private getters to snap onto page starts. Nothing is laid out until the view has a
 * non-zero size.
 */
package com.vellatra.browser.weight.pager;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lays items out in pages of rows × columns, filled row by row. Orientation 1 places the pages
 * side by side and scrolls horizontally; any other value stacks them and scrolls vertically. The
 * page listener hears of every change of the page count and of the current page.
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    private final int rows;
    private final int columns;
    private final int orientation;
    /**
     * Items per page, so rows 2 and columns 3 give 6.
     */
    private final int onePageSize;
    /**
     * Scrolled distance along the paging axis; page p starts at p × the page extent.
     */
    private int offset = 0;
    /**
     * Starts at -1 before the first layout, so the first count, even 0, reaches the listener.
     */
    private int pageCount = -1;
    private int pageIndex = 0;
    private PageListener pageListener;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        this.rows = rows;
        this.columns = columns;
        this.orientation = orientation;
        this.onePageSize = rows * columns;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The pre-layout pass is skipped, so nothing is laid out for predictive animations.
        if (state.isPreLayout()) {
            return;
        }
        int count = getItemCount();
        // Rounds up, so 10 items at 6 a page give (10 + 5) / 6 = 2 pages.
        setPageCount((count + onePageSize - 1) / onePageSize);
        if (count == 0) {
            offset = 0;
            removeAndRecycleAllViews(recycler);
            return;
        }
        // Before measurement the size is 0, and fill would then divide by a zero extent.
        if (pageWidth() <= 0 || pageHeight() <= 0) {
            return;
        }
        // Pulls the offset back when items were removed, so it never points past the last page.
        offset = Math.min(offset, maxOffset());
        fill(recycler);
        setPageIndex(currentPage());
    }

    @Override
    public boolean canScrollHorizontally() {
        return isHorizontal();
    }

    @Override
    public boolean canScrollVertically() {
        return !isHorizontal();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    @Override
    public void scrollToPosition(int position) {
        // Jumps to the start of the item's page. With 6 items a page and extent 1000, item 8 gives
        // offset 1000.
        offset = Math.min(maxOffset(), pageOffset(position));
        requestLayout();
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Only the sign matters, because the smooth scroller takes its direction from it. It is 0
        // when the offset is already at the page start.
        int direction = Integer.signum(pageOffset(targetPosition) - offset);
        return isHorizontal() ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    public int computeHorizontalScrollOffset(@NonNull RecyclerView.State state) {
        return offset;
    }

    @Override
    public int computeHorizontalScrollExtent(@NonNull RecyclerView.State state) {
        return pageExtent();
    }

    @Override
    public int computeHorizontalScrollRange(@NonNull RecyclerView.State state) {
        // The range is pageCount pages, and Math.max covers the -1 before the first layout.
        return Math.max(0, pageCount) * pageExtent();
    }

    @Override
    public int computeVerticalScrollOffset(@NonNull RecyclerView.State state) {
        return offset;
    }

    @Override
    public int computeVerticalScrollExtent(@NonNull RecyclerView.State state) {
        return pageExtent();
    }

    @Override
    public int computeVerticalScrollRange(@NonNull RecyclerView.State state) {
        return Math.max(0, pageCount) * pageExtent();
    }

    boolean isHorizontal() {
        return orientation == 1;
    }

    int getOffset() {
        return offset;
    }

    int getOnePageSize() {
        return onePageSize;
    }

    int getPageCount() {
        return pageCount;
    }

    int pageExtent() {
        return isHorizontal() ? pageWidth() : pageHeight();
    }

    /**
     * Where the page holding the item at position starts.
     */
    int pageOffset(int position) {
        return position / onePageSize * pageExtent();
    }

    /**
     * The page that covers the larger part of the view.
     */
    int currentPage() {
        int extent = pageExtent();
        // Rounds to the nearest page start, so with extent 1000 an offset of 499 gives page 0 and
        // 500 gives page 1.
        return extent <= 0 ? 0 : (offset + extent / 2) / extent;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int pageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int maxOffset() {
        // The last page starts at (pageCount − 1) × extent, which is 0 for one page or none.
        return Math.max(0, (pageCount - 1) * pageExtent());
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        // Nothing scrolls before the first layout has added views.
        if (getChildCount() == 0) {
            return 0;
        }
        // The returned distance may be smaller than the one asked for, and RecyclerView reads the
        // shortfall as reaching an edge.
        int target = Math.max(0, Math.min(maxOffset(), offset + delta));
        int consumed = target - offset;
        if (consumed != 0) {
            offset = target;
            fill(recycler);
            setPageIndex(currentPage());
        }
        return consumed;
    }

    /**
     * Lays out every item of each page that shows at the current offset, whole pages at a time,
     * and recycles the rest.
     */
    private void fill(RecyclerView.Recycler recycler) {
        // All views go to scrap first, so the ones re-added below are reused and the rest are
        // recycled at the end.
        detachAndScrapAttachedViews(recycler);
        int extent = pageExtent();
        int itemWidth = pageWidth() / columns;
        int itemHeight = pageHeight() / rows;
        // Covers the pages from offset / extent up to the one holding the last visible pixel.
        // Offset 1500 with extent 1000 gives pages 1 and 2, while offset 1000 gives only page 1.
        int lastPage = Math.min(pageCount - 1, (offset + extent - 1) / extent);
        for (int page = offset / extent; page <= lastPage; page++) {
            int end = Math.min(getItemCount(), (page + 1) * onePageSize);
            for (int position = page * onePageSize; position < end; position++) {
                View view = recycler.getViewForPosition(position);
                addView(view);
                // The used space leaves exactly one cell's width and height for the child.
                measureChildWithMargins(view, pageWidth() - itemWidth, pageHeight() - itemHeight);
                // Cells run row by row, so with 3 columns item 8 is cell 2 on page 1, in column 2
                // of row 0.
                int cell = position % onePageSize;
                int left = getPaddingLeft() + cell % columns * itemWidth;
                int top = getPaddingTop() + cell / columns * itemHeight;
                if (isHorizontal()) {
                    // Shifts the page into place relative to the scroll offset along the scrolling
                    // axis.
                    left += page * extent - offset;
                } else {
                    top += page * extent - offset;
                }
                layoutDecoratedWithMargins(view, left, top, left + getDecoratedMeasuredWidth(view),
                        top + getDecoratedMeasuredHeight(view));
            }
        }
        // The list is copied because removing views changes the scrap list while it is being read.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }

    private void setPageCount(int count) {
        if (count != pageCount) {
            pageCount = count;
            // The listener rebuilds its indicator on a new count, so the current page is told
            // again afterwards.
            pageIndex = -1;
            if (pageListener != null) {
                pageListener.onPageSizeChanged(count);
            }
        }
    }

    private void setPageIndex(int index) {
        if (index != pageIndex) {
            pageIndex = index;
            if (pageListener != null) {
                pageListener.onPageSelect(index);
            }
        }
    }

    public interface PageListener {
        void onPageSizeChanged(int pageSize);

        void onPageSelect(int pageIndex);
    }
}
