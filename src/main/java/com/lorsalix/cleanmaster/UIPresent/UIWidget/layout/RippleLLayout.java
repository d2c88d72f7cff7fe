/*
 * A LinearLayout that paints one ripple element beneath its children. Each constructor runs
 * setupRipple, which hands the layout's drawing and touch input to an ElementHost holding a single
 * RippleView with a dark-gray, anti-aliased fill paint. onDraw has the host draw before the
 * layout's own content, and dispatchDraw paints the children after that.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.UIPresent.ElementHost;
import com.lorsalix.cleanmaster.UIPresent.UIElement;
import com.lorsalix.cleanmaster.UIPresent.ripple.RippleView;

import java.util.UUID;

public class RippleLLayout extends LinearLayout
{
    private ElementHost     rippleHelper;
    private Paint           paint;

    public RippleLLayout(Context context)
    {
        super(context);

        setupRipple();
    }

    public RippleLLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setupRipple();
    }

    public RippleLLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        setupRipple();
    }

    private void setupRipple()
    {
        // ViewGroups skip onDraw by default, so without this call the host's ripple would never be
        // drawn.
        this.setWillNotDraw(false);

        rippleHelper = new ElementHost(this);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        // Each layout's ripple element gets its own random UUID.
        UIElement.ElementInfo elementInfo = new UIElement.ElementInfo(paint, UUID.randomUUID());

        RippleView ripple = new RippleView(elementInfo);

        rippleHelper.addElement(ripple);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        rippleHelper.drawAll(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        rippleHelper.dispatchTouch(event);
        // Every event is consumed, so the layout keeps receiving the move and up events of a
        // gesture after its down event.
        return true;
    }
}
