/*
 * Stand-in for GreenDroid's PagedView, which no registry serves. It shows the adapter's view for
 * the current page, follows the adapter's changes, and changes page on scrollToPage,
 * smoothScrollToNext and a horizontal swipe, telling its OnPagedViewChangeListener.
 */
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PagedView extends FrameLayout {

    public interface OnPagedViewChangeListener {
        void onPageChanged(PagedView pagedView, int previousPage, int newPage);

        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);
    }

    private PagedAdapter adapter = null;
    private OnPagedViewChangeListener listener = null;
    private int currentPage = 0;
    private float downX = 0;
    private boolean tracking = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }

        @Override
        public void onInvalidated() {
            showPage();
        }
    };

    public PagedView(Context context) {
        super(context);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(PagedAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentPage = 0;
        showPage();
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage) {
            return;
        }
        int previousPage = currentPage;
        currentPage = page;
        showPage();
        if (listener != null) {
            listener.onPageChanged(this, previousPage, page);
        }
    }

    /**
     * Changes page at once with no scroll animation, unlike GreenDroid's PagedView, which scrolls
     * smoothly to the next page.
     */
    public void smoothScrollToNext() {
        scrollToPage(currentPage + 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking && isSwipe(event)) {
                    tracking = true;
                    if (listener != null) listener.onStartTracking(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSwipe(event)) {
                    scrollToPage(event.getX() < downX ? currentPage + 1 : currentPage - 1);
                }
                if (tracking) {
                    tracking = false;
                    if (listener != null) listener.onStopTracking(this);
                }
                break;
        }
        return true;
    }

    private boolean isSwipe(MotionEvent event) {
        return Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void showPage() {
        removeAllViews();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        currentPage = Math.min(currentPage, adapter.getCount() - 1);
        View view = adapter.getView(currentPage, null, this);
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
