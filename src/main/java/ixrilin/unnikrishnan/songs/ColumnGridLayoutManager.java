/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the requested column count
 * so that each column's width comes close to a target width. The count passed to setSpanCount is
 * kept as the minimum. The computed count is applied through the superclass, so that minimum is
 * not overwritten. If the view has no width yet, a one-shot layout listener recomputes the count
 * after the first layout.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count asked for through setSpanCount: the minimum that computeSpanCount starts from.
     */
    protected int spanCount;
    /**
     * Held weakly and cleared on detach. While it is empty, computeSpanCount returns the requested
     * count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);
    }

    protected final int computeSpanCount(int columns) {
        // determines the optimal number of columns to fit into the window view, an option based on trying to get the width of each
        // column as close as possible to the suitable column width
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return columns;
        if (recyclerView.getWidth() == 0) {
            // RecyclerView was not measured yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return columns;
        }
        final Context context = recyclerView.getContext();
        // Without an adaptive layout, the requested count is used unchanged.
        if (DisplayHelper.isAdaptiveLayout(context)) {
            final int width = recyclerView.getWidth();
            // The target is the base width divided by the minimum count. Candidates from columns
            // up to columns + 8 are tried, keeping the one nearest the target and stopping once
            // the difference grows. Example: columns 2 and base width 600 give a target of 300. At
            // view width 1000, 2 columns differ by 200, 3 by 33 and 4 by 50; since 50 exceeds 33
            // the loop stops and returns 3.
            final int suitColumnWidth = DisplayHelper.getBaseWidth(context) / columns;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = minDiff;
            int bestColumnCount = columns;
            final int maxIncrease = 9;  // limit on increase over minimum columns recommended
            for (int increase = 0; increase < maxIncrease; increase++) {
                final int candidateColumns = columns + increase;
                final int actualColumnWidth = width / candidateColumns;
                final int diff = Math.abs(actualColumnWidth - suitColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestColumnCount = candidateColumns;
                } else if (diff > lastDiff)
                    break;
                lastDiff = diff;
            }
            return bestColumnCount;
        }
        return columns;

    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Calling super.setSpanCount leaves the spanCount field at the requested minimum, so each
        // later recompute starts from the same base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            // The listener removes itself so it runs only once. Before Jelly Bean only the older
            // remove method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes through the manager's weak reference, so if the view was detached in the
            // meantime the requested count is applied.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
