/*
 * Grid layout manager that, in portrait orientation, adjusts its column count once its
 * RecyclerView is attached so that each column comes close to a width derived from the screen
 * width. onAttachedToWindow keeps a weak reference to the view and computes the count. If the view
 * has no width yet, a one-shot SpanCountUpdater recomputes the count after the next global layout.
 * setSpanCount records every count it sets, and each recomputation starts from that recorded
 * value.
 */
package com.dradevan.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and reset to an empty reference on detach, so computeSpanCount returns its
     * argument unchanged whenever no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Last count passed to setSpanCount. Each computation starts from it, so a count chosen
     * earlier becomes the lower bound for the next one.
     */
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }

    } //protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return defaultSpanCount;

        if (recyclerView.getWidth() == 0) {
            // view is not laid out yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isPortrait(context)) {
            // pick the column count whose column width is closest to the reference width
            int currentOrientationContentWidth = recyclerView.getWidth();
            // Reference column width: for example, a 1080 px screen with 2 default columns gives
            // 540.
            int currentOrientationColumnWidth =
                    ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            int columnCount = defaultSpanCount;
            int closestDistance = Integer.MAX_VALUE;
            int lastDistance = Integer.MAX_VALUE;
            int currentColumnCount;
            int actualColumnWidth;
            int distance;

            // Tries up to nine counts from the default upward and stops once the distance starts
            // growing. With content width 1000 and reference 540, 2 columns give 500 (distance 40)
            // and 3 give 333 (distance 207), so the loop breaks and returns 2.
            for (int i = 0; i < 9; ++i) {
                currentColumnCount = defaultSpanCount + i;

                actualColumnWidth = currentOrientationContentWidth / currentColumnCount;
                distance = Math.abs(actualColumnWidth - currentOrientationColumnWidth);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    columnCount = currentColumnCount;
                } else if (distance > lastDistance) {
                    break;
                }
                lastDistance = distance;
            }
            return columnCount;

        } else {
            return defaultSpanCount;
        }
    } //protected final int computeSpanCount(int defaultSpanCount)

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

} //public class ColumnGridLayoutManager extends GridLayoutManager
