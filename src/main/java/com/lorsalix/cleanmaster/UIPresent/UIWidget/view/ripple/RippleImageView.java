/*
 * An ImageView that paints a ripple under its image. init wraps the view in an ElementHost holding
 * one dark grey RippleView element. The host draws before the image does, and it receives every
 * touch event.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorsalix.cleanmaster.UIPresent.ElementHost;
import com.lorsalix.cleanmaster.UIPresent.UIElement;
import com.lorsalix.cleanmaster.UIPresent.ripple.RippleView;

import java.util.UUID;

public class RippleImageView extends ImageView
{
    private ElementHost rippleHelper;
    private Paint       paint;


    public RippleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleImageView(Context context) {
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

        UIElement.ElementInfo  eleInfo         = new UIElement.ElementInfo(paint, UUID.randomUUID());
        RippleView             rippleElement   = new RippleView(eleInfo);
        // Only this variant sets a duration, 180. The button and text variants leave the
        // RippleView duration unset.
        rippleElement.setDuration(180);
        rippleHelper.addElement(rippleElement);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn before super.onDraw so the image covers the ripple wherever the image is opaque.
        rippleHelper.drawAll(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        rippleHelper.dispatchTouch(event);

        // Every event is consumed here without calling super.onTouchEvent, so this method bypasses
        // the ImageView's own touch handling.
        return true;
    }
}
