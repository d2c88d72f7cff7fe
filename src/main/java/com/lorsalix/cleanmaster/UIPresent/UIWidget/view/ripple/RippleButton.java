/*
 * A Button that paints a ripple behind its own content. init wraps the view in an ElementHost
 * holding one RippleView element with a dark grey fill. onDraw has the host draw before the
 * button's text, and onTouchEvent passes every touch event to the host.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.lorsalix.cleanmaster.UIPresent.ElementHost;
import com.lorsalix.cleanmaster.UIPresent.UIElement;
import com.lorsalix.cleanmaster.UIPresent.ripple.RippleView;

import java.util.UUID;

public class RippleButton extends Button
{
    private ElementHost rippleHelper;
    private Paint       paint;


    public RippleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleButton(Context context) {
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

        // A fresh random UUID is made for each instance, so every button's ripple element has its
        // own id.
        UIElement.ElementInfo  eleInfo         = new UIElement.ElementInfo(paint, UUID.randomUUID());
        RippleView             rippleElement   = new RippleView(eleInfo);
        rippleHelper.addElement(rippleElement);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn first so super.onDraw paints the label over the ripple.
        rippleHelper.drawAll(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        rippleHelper.dispatchTouch(event);

        // Returning true claims the whole gesture for this view. super.onTouchEvent is not called
        // here, so this method bypasses the base class's touch handling.
        return true;
    }
}
