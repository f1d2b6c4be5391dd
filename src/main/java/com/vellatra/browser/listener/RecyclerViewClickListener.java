/*
 * Feeds every touch to a GestureDetector from onInterceptTouchEvent. The detector finds the child
 * under the gesture and maps it to an adapter position before calling the listener. The listener
 * never claims the touch stream, so scrolling and the children's own handlers work as before.
 */
package com.vellatra.browser.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a child of the RecyclerView into onItemClick and
 * onItemLongClick with the child's adapter position. Touches off any child are ignored, and the
 * events still reach the children.
 */
public class RecyclerViewClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Receives every event the RecyclerView passes to onInterceptTouchEvent and fires the tap and
     * long-press callbacks below.
     */
    private final GestureDetector mGestureDetector;

    public RecyclerViewClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // NO_POSITION comes back for a child whose adapter position is not known, such
                    // as one being removed; taps on such a child are dropped.
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(child, position);
                    }
                }
                // The detector's result is ignored, since onInterceptTouchEvent discards it.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Never intercepting leaves the events with the children, so RecyclerView does not call
        // onTouchEvent below.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
