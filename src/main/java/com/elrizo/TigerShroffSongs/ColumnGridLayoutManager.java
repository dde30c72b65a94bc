/*
 * A GridLayoutManager that may raise its span count so that column widths fit the RecyclerView's
 * current width. The requested count is kept in columns; on attach, and again after the first
 * layout if the view had no width yet, computeSpanCount turns it into the span count passed to the
 * base class. The view is held weakly and cleared on detach.
 */
package com.elrizo.TigerShroffSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        // The given count, which computed counts start from; they are applied through
        // super.setSpanCount and leave it as it is.
        this.columns = columns;
    }

    protected int columns;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * A one-shot listener: on the first layout it removes itself and recomputes spans now that the
     * view has a width; below API 16 it uses removeGlobalOnLayoutListener because
     * removeOnGlobalLayoutListener is not available there.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the base method directly so that columns keeps the requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int columns) {
        RecyclerView view = recyclerViewRef.get();

        if (view == null) {
            return columns;
        }

        // A width of 0 means the view has not been laid out yet, so the requested count is used
        // for now and the listener recomputes it later.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
            return columns;
        }

        Context context = view.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int spanCount = columns;
            // For example, a reference width of 1200 with 3 columns gives 400; on an 1800-wide
            // view, 3 columns give 600 (200 off), 4 give 450 (50), 5 give 360 (40) and 6 give 300
            // (100), so the result is 5.
            int referenceSpanWidth = ScreenUtils.getReferenceGridWidth(context) / spanCount;
            // Try up to nine span counts starting at the given one and keep the one whose
            // column width is closest to the reference width; stop once the difference grows.
            int currentSpanCount, bestSpanCount = spanCount;
            int currentSpanWidth, bestSpanWidth = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                currentSpanCount = spanCount + i;
                currentSpanWidth = view.getWidth() / currentSpanCount;
                // On a tie, the smaller count is kept and the search goes on.
                if (Math.abs(currentSpanWidth - referenceSpanWidth) < Math.abs(bestSpanWidth - referenceSpanWidth)) {
                    bestSpanCount = currentSpanCount;
                    bestSpanWidth = currentSpanWidth;
                }
                else if (Math.abs(currentSpanWidth - referenceSpanWidth) > Math.abs(bestSpanWidth - referenceSpanWidth)) {
                    return bestSpanCount;
                }
            }
            return bestSpanCount;
        } else {
            return columns;
        }
    }
}
