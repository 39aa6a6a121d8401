/*
 * Extends GridLayoutManager so that, once it is attached, the requested column count is replaced
 * by a nearby count whose item width best matches a reference width from ScreenUtils. The
 * RecyclerView is held through a weak reference. If the view has no width yet, the fit waits for a
 * one-time global layout callback. columnCount keeps the count last set by a caller, and each fit
 * starts from it.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-time callback that reruns the fit once the RecyclerView has been laid out and has a
     * width.
     */
    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Unregisters itself first so the fit runs once per registration. The pre-Jelly
                // Bean method name is used on older platforms.
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            // Calls super directly so columnCount keeps the requested count and is not overwritten
            // by the fitted one.
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(columnCount));
        }
    }
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;
    // Picks the column count (up to 8 more than requested) whose item width is closest to the reference item width
    protected final int computeColumnCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // A width of 0 means the view has not been measured yet, so the requested count is used
        // for now and the fit is deferred.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.shouldFitColumns(context)) {
            return columnCount;
        }
        int recyclerViewWidthPx   = recyclerView.getWidth();
        int gridItemWidthPx       = ScreenUtils.getBaseWidthPx(context) / columnCount;
        int searchedColumnCount   = columnCount;
        int closestWidthDifferencePx = Integer.MAX_VALUE;
        int lastWidthDifferencePx    = Integer.MAX_VALUE;
        // Example: width 1080, base 720, requested 2, so the reference is 360. i=2 gives 540 (diff
        // 180), i=3 gives 360 (diff 0), i=4 gives 270 (diff 90 > 0), so the loop returns 3.
        for (int i = searchedColumnCount; i <= searchedColumnCount + 8; i++) {
            int widthDifferencePx = Math.abs( (recyclerViewWidthPx / i ) - gridItemWidthPx);
            if (widthDifferencePx < closestWidthDifferencePx) {
                closestWidthDifferencePx = widthDifferencePx;
                columnCount = i;
            } else {
                // Differences are rising again, so later counts move further from the reference
                // width and the search stops early.
                if (widthDifferencePx > lastWidthDifferencePx) {
                    return columnCount;
                }
            }
            lastWidthDifferencePx = widthDifferencePx;
        }
        return columnCount;
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Recorded before computing, because computeColumnCount reads the view only through this
        // reference.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeColumnCount(columnCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step with the span count a caller sets. Fitted counts bypass this,
        // so every fit starts from the requested count.
        columnCount = spanCount;
    }
}
