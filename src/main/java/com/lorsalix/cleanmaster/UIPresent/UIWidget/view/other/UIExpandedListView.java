/*
 * A ListView that measures itself tall enough to hold every row instead of scrolling, and that
 * leaves the choice to intercept touches to SwipeDetector.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsalix.cleanmaster.UIPresent.gesture.SwipeDetector;

public class UIExpandedListView extends ListView
{
    public UIExpandedListView(Context context)
    {
        super(context);
    }

    public UIExpandedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIExpandedListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 由滑动检测器决定是否拦截触摸事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // super is not called, so ListView's own interception is replaced. A true result takes the
        // rest of the gesture away from the rows.
        return SwipeDetector.getInstance().isSwipe(ev);
    }

    /**
     * 以最大高度测量，使列表完整展开
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int expandedSpec;
        // MeasureSpec keeps its mode in the two top bits, so shifting right by 2 gives a size that
        // fits below them. AT_MOST then lets ListView measure all rows up to that height.
        final int size = Integer.MAX_VALUE >> 2;
        expandedSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedSpec);
    }
}
