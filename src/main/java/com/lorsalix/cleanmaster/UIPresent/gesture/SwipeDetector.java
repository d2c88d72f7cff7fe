package com.lorsalix.cleanmaster.UIPresent.gesture;

import android.view.MotionEvent;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;

/**
 * Single shared detector. It reports whether the latest move went more than 10 dp from the
 * previous event on either axis.
 */
public class SwipeDetector
{
    private static SwipeDetector instance = null;

    public static SwipeDetector getInstance()
    {
        if (instance == null) instance = new SwipeDetector();
        return instance;
    }

    private float   lastX = 0;
    private float   lastY = 0;
    /**
     * 10 dp converted to pixels once, when the instance is created.
     */
    private int     touchSlop = AsyncExecutor.dpToPx( AppMain.getInstance(), 10);

    public boolean isSwipe(MotionEvent ev)
    {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Remember the initial X and Y values.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // If the finger is lifted (or the touch cancelled), it's no longer a swipe.
                lastX = 0;
                lastY = 0;
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Deltas are measured from the previous event, not from the down point. A drag
                // made of small steps therefore never counts as a swipe.
                float deltaX = ev.getX() - lastX, deltaY = ev.getY() - lastY;
                lastX = ev.getX();
                lastY = ev.getY();
                // A move beyond the slop along either axis counts as a swipe.
                if ((Math.abs(deltaX) > touchSlop) ||
                    (Math.abs(deltaY) > touchSlop)) return true;
                break;
            }
        }
        return false;

    }
}
