// Stand-in for SmartRefreshLayout 1.0's SmartRefreshLayout: a layout around one scrolling child (the list). Dragging
// down while the child is at its top, or up while it is at its bottom, by more than a threshold calls onRefresh or
// onLoadmore; the child follows the drag and springs back when the refresh/load-more is finished.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshLoadmoreListener listener;
    private final int touchSlop;
    private final float threshold;
    private float startY;
    /** 1 while pulling down to refresh, -1 while pulling up to load more, 0 otherwise. */
    private int pull;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshLoadmoreListener(OnRefreshLoadmoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void finishRefresh() {
        reset();
    }

    @Override
    public void finishLoadmore() {
        reset();
    }

    private void reset() {
        View child = getChildAt(0);
        if (child != null) child.animate().translationY(0);
    }

    /** The pull direction a drag of dy starts, given whether the child can still scroll that way. */
    private int pullOf(float dy) {
        View child = getChildAt(0);
        if (dy > touchSlop && (child == null || !child.canScrollVertically(-1))) return 1;
        if (dy < -touchSlop && (child == null || !child.canScrollVertically(1))) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            pull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            pull = pullOf(ev.getY() - startY);
        }
        return pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - startY;
        View child = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pull == 0) pull = pullOf(dy);
                if (pull != 0 && child != null) child.setTranslationY(pull > 0 ? Math.max(dy, 0) / 2 : Math.min(dy, 0) / 2);
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null && pull > 0 && dy >= threshold) {
                    listener.onRefresh(this);
                } else if (listener != null && pull < 0 && -dy >= threshold) {
                    listener.onLoadmore(this);
                } else {
                    reset();
                }
                pull = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                pull = 0;
                break;
        }
        return true;
    }
}
