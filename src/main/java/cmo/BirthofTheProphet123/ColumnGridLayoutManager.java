package cmo.BirthofTheProphet123;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView LayoutManager implementation which provides similar functionality to GridView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The current number of columns.
     */
    protected int columnCount;

    /** RecyclerView the columns are computed for */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Creates a new ColumnGridLayoutManager.
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Save a reference of the recycler view for column calculation.
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The recycler view is dropped on detach, so computeSpanCount returns counts unchanged
        // until the next attach.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Calculate the number of columns needed for the recycler view.
     */
    protected final int computeSpanCount(int spanCount) {
        // If a recycler view isn't provided, the column count is untouched.
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // If the recycler view hasn't been laid out yet, keep the given column count and
        // compute it again once the layout is done.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener removes itself after the first layout, but every call made while the
            // width is 0 adds another one.
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {

            // Target width of a column, from the preferred grid width and the given column count.
            int width = recyclerView.getWidth();
            // spanCount must be positive, or this divides by zero. For example, a grid width of
            // 1200 over 3 columns gives a target of 400.
            int targetWidth = DisplayUtils.getTargetGridWidth(context) / spanCount;


            // Calculate what the ideal column count is for the given target value.
            int modValue = Integer.MAX_VALUE;
            int newColumnCount = spanCount;
            int previousModValue = Integer.MAX_VALUE;

            // Try up to nine column counts starting at the given one and pick the one whose
            // column width is closest to the target width; stop once the difference grows.
            for (int col = spanCount; col < spanCount + 9; col++) {
                // Column width comes from integer division. With width 1600, target 400 and a
                // start of 3: 3 columns gives 133, 4 gives 0, 5 gives 80, which is larger, so the
                // loop stops with 4. The result is never below the given count.
                int currentMod = Math.abs((width / col) - targetWidth);
                if (currentMod < modValue) {
                    modValue = currentMod;
                    newColumnCount = col;
                } else if (currentMod > previousModValue) {
                    break;
                }
                previousModValue = currentMod;
            }
            return newColumnCount;
        }
        return spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Remove the view tree observer from the recycler view and update the span count.
         */
        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is used below API 16, where
            // removeOnGlobalLayoutListener does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The first span count, given to the constructor, is kept in columnCount; every
        // recomputation starts from it.
        if (columnCount == 0)
            columnCount = spanCount;
    }
}
