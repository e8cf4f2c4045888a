package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager with an adjustable column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the count last passed to setSpanCount, the fitted count included.
     */
    protected int spanCount;
    /** The count given to the constructor: computeSpanCount's starting point on every attach. */
    protected final int defaultSpanCount;
    /**
     * Held weakly and cleared on detach, so the layout manager does not keep a detached
     * RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * defaultSpanCount must be positive because it is a divisor. It tries counts from default to
     * default + 8 and keeps the one whose column width is nearest the ideal. Example: screen 1080
     * and default 3 give an ideal of 360. With a view width of 1440, the counts give 3→480, 4→360
     * and 5→288, so 4 is returned. On a tie the smaller count is kept.
     */
    final protected int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Width is 0 before the first layout. The listener recomputes once the real width is
        // known.
        if (recyclerView.getWidth() == 0) {
            // Width is not set yet. Listen for a layout event to know the real with and
            // calculate the span count.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));

            // Return the default span count for now.
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        // When columns are not adjusted, the default count is used unchanged.
        if (ScreenUtils.shouldAdjustColumns(context)) {
            final int width = recyclerView.getWidth();

            // Ideal width of a single column.
            final int ideal = ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            int lastDiff = Integer.MAX_VALUE; // Maximum possible value.
            int lastValue = defaultSpanCount;

            // Try up to nine larger span counts and stop once the column width moves away from the ideal.
            for (int i = 0; i < 9; ++i) {
                final int value = defaultSpanCount + i;
                int diff = width / value;
                int delta = Math.abs(diff - ideal);

                if (delta < lastDiff) {
                    lastValue = value;
                    lastDiff = delta;
                } else if (delta > lastDiff) {
                    return lastValue;
                }
            }
            return lastValue;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count)
    {
        super.setSpanCount(count);

        spanCount = count;
    }

    final protected class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView's layout manager is a GridLayoutManager.
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            ((GridLayoutManager) manager).setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
