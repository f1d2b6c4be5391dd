/*
 * Snaps to page starts computed by PagerGridLayoutManager. The target is always the first item of
 * a page, and the distance to it is that page's start minus the manager's offset, placed on the
 * axis the manager scrolls. Other layout managers get no snap.
 */
package com.vellatra.browser.weight.pager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Ends every fling and drag of a PagerGridLayoutManager on the start of a whole page: a fling
 * goes one page on in its direction, a drag settles on the page that shows most.
 */
public class PagerGridSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager instanceof PagerGridLayoutManager) {
            PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
            // With extent 1000 and offset 1300, the first item of page 1 gives −300 and the first
            // item of page 2 gives 700.
            int distance = manager.pageOffset(manager.getPosition(targetView)) - manager.getOffset();
            out[manager.isHorizontal() ? 0 : 1] = distance;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof PagerGridLayoutManager) {
            PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
            // fill lays out whole pages, so the current page's first item is attached whenever
            // that page has items.
            return manager.findViewByPosition(manager.currentPage() * manager.getOnePageSize());
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) {
            return RecyclerView.NO_POSITION;
        }
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        int extent = manager.pageExtent();
        if (extent <= 0 || manager.getPageCount() <= 0) {
            return RecyclerView.NO_POSITION;
        }
        // Flooring picks the page at or before the offset, and a positive velocity moves one page
        // on. Offset 1300 gives page 1, or page 2 when flung forward.
        int page = manager.getOffset() / extent;
        if ((manager.isHorizontal() ? velocityX : velocityY) > 0) {
            page++;
        }
        // Clamped so that a fling past the last page stays on it.
        page = Math.max(0, Math.min(manager.getPageCount() - 1, page));
        return page * manager.getOnePageSize();
    }
}
