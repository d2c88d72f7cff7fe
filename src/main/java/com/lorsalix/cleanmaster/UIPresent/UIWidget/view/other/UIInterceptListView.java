/*
 * A ListView whose touch interception is decided by SwipeDetector instead of by ListView's own
 * logic.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsalix.cleanmaster.UIPresent.gesture.SwipeDetector;

public class UIInterceptListView extends ListView
{
    public UIInterceptListView(Context context)
    {
        super(context);
    }

    public UIInterceptListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIInterceptListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // A true result takes the rest of the gesture from the rows and hands it to this list's
        // onTouchEvent.
        return SwipeDetector.getInstance().isSwipe(ev);
    }
}
