/*
 * Shows a byte count as formatted size text and can ease it from the current value toward a new
 * target. setNumber jumps straight to a value. setNumberAnimation starts a one-second
 * CountDownTimer; each tick moves current a tenth of the way to target, and the finish snaps
 * current to target. Every change goes through notifyChange and then setText, so the listener sees
 * each intermediate value. Views with a running animation are kept in a static map keyed by
 * hashCode, which lets refreshAll jump them all to their targets.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.util.Map;
import java.util.TreeMap;

public class UIStorageSizeTextView extends TextView
{
    /**
     * Built once per instance in initAnimTimer and restarted by each setNumberAnimation call.
     */
    private CountDownTimer          animTimer;
    private boolean                 includeUnit;
    private boolean                 clipInvalidPrecision;
    private long                    current;
    private long                    target;

    /**
     * Shared by all instances. An entry is added when an animation starts and is removed when that
     * view restarts its animation or its timer finishes.
     */
    private static TreeMap<Integer, UIStorageSizeTextView>   animatingViews  = new TreeMap<>();

    public static abstract class ValueChangeListener
    {
        public abstract void onValueChanged( long value );
    }

    private ValueChangeListener changeListener;

    public UIStorageSizeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        includeUnit             = true;
        clipInvalidPrecision    = false;
        current                 = 0;
        target                  = 0;
        initAnimTimer();
    }

    public UIStorageSizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        includeUnit             = true;
        clipInvalidPrecision    = false;
        current                 = 0;
        target                  = 0;
        initAnimTimer();
    }

    public UIStorageSizeTextView(Context context)
    {
        super(context);
        includeUnit             = true;
        clipInvalidPrecision    = false;
        current                 = 0;
        target                  = 0;
        initAnimTimer();
    }

    private void initAnimTimer()
    {
        // These values give about ten ticks per run: 1000 ms in 100 ms steps.
        final int   totalMsecs  = 1000;
        final int   interMsecs  = 100;

        animTimer = new CountDownTimer( totalMsecs, interMsecs )
        {
            @Override
            public void onFinish()
            {
                // Snapping here makes the final text equal target even when the eased steps stall
                // short of it.
                current = target;

                notifyChange();

                setText(formatSize(current));
                animatingViews.remove(UIStorageSizeTextView.this.hashCode());
            };

            @Override
            public void onTick(long millisUntilFinished)
            {
                final double    base    = 0.1;
                // Moves a tenth of the remaining gap, then truncates. From 0 toward 1000 the
                // values run 100, 190, 271. Once an upward gap is under 10 the value stops moving:
                // 995 toward 1000 gives 995.5, which is cast to 995. It then stays there until
                // onFinish.
                long            next    = (long)(current + (target - current) * base);
                if ( current < target )
                {
                    // Clamps so the value never moves backwards or past target; the else branch
                    // mirrors this for downward moves.
                    current = next<current ? current : next>target ? target : next;
                }
                else if ( current > target )
                {
                    current = next>current ? current : next<target ? target : next;
                }

                notifyChange();
                setText( formatSize(current) );
            };
        };
    }

    private String formatSize( long current )
    {
        // Zero shows the cmn_empty string resource instead of a formatted size.
        if ( current == 0L )
        {
            return getResources().getString(R.string.cmn_empty);
        }
        else
        {
            return CommonUtils.formatSize( current, includeUnit, clipInvalidPrecision );
        }
    }

    public static void refreshAll()
    {
        for ( Map.Entry<Integer, UIStorageSizeTextView> entry : animatingViews.entrySet() )
        {
            // setNumber makes current equal target. The timer keeps ticking but changes nothing,
            // and its onFinish later drops the entry from the map.
            entry.getValue().setNumber( entry.getValue().target );
        }
    }

    private void notifyChange()
    {
        if ( changeListener != null )
        {
            changeListener.onValueChanged(current);
        }
    }

    public long getCurrent()
    {
        return current;
    }

    public long getTarget()
    {
        return target;
    }

    public void setChangeListener( ValueChangeListener listener )
    {
        this.changeListener = listener;
    }

    /**
     * Affects only text formatted afterwards; the text already shown is not redrawn until the next
     * setNumber or tick.
     */
    public void setClipInvalidPrecision( boolean clipInvalidPrecision )
    {
        this.clipInvalidPrecision = clipInvalidPrecision;
    }

    public void setIncludeUnit( boolean includeUnit )
    {
        this.includeUnit = includeUnit;
    }

    public void setNumber(long number)
    {
        // Jumps without animating. A running timer is not cancelled; its remaining ticks see
        // current equal to target and leave it there.
        current = number;
        target  = number;

        notifyChange();

        setText(formatSize(current));
    }

    public void setNumberAnimation( long number )
    {
        // Cancelling first makes a new target restart the full second. current is left as it is,
        // so the ease starts from wherever the previous animation stopped.
        animTimer.cancel();
        animatingViews.remove(hashCode());

        target = number;
        animTimer.start();

        animatingViews.put(hashCode(), this);
    }

}
