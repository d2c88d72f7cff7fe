/*
 * A TextView that paints a ripple behind its text. init wraps the view in an ElementHost holding
 * one dark grey RippleView element. onDraw lets the host draw first, and onTouchEvent passes every
 * touch event to it.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorsalix.cleanmaster.UIPresent.ElementHost;
import com.lorsalix.cleanmaster.UIPresent.UIElement;
import com.lorsalix.cleanmaster.UIPresent.ripple.RippleView;

import java.util.UUID;

public class RippleTextView extends TextView
{
    private ElementHost rippleHelper;
    private Paint paint;

    public RippleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleTextView(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // 水波纹效果
        rippleHelper        = new ElementHost(this);
        paint               = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);

        // Each instance gets a new random UUID for its single ripple element.
        UIElement.ElementInfo eleInfo = new UIElement.ElementInfo(paint, UUID.randomUUID());
        RippleView rippleElement = new RippleView(eleInfo);
        rippleHelper.addElement(rippleElement);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn before super.onDraw so the text stays on top of the ripple.
        rippleHelper.drawAll(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        rippleHelper.dispatchTouch(event);

        // Returning true claims the whole gesture; super.onTouchEvent is not called, so this
        // method bypasses the TextView's own touch handling.
        return true;
    }

}
