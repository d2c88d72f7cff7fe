/*
 * Draws a progress bar as a rectangle filled with a horizontal gradient, using the progress, max,
 * paint and bounds fields inherited from BaseProgressBar. init builds the shader, and onDraw
 * reveals only its left part, up to the progress fraction.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.lorsalix.cleanmaster.UIPresent.color.ColorUtils;
import com.lorsalix.cleanmaster.UIPresent.progress.BaseProgressBar;
import com.lorsalix.ucc.R;

public class UIGradientProgressView extends BaseProgressBar
{
    public UIGradientProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public UIGradientProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIGradientProgressView(Context context) {
        super(context);
    }

    /**
     * The gradient colour is chosen once from progress/max at call time and spans the current
     * width. init must run again after progress or size changes for the shader to follow.
     */
    public void init()
    {
        // 建立渐变块
        int color = ColorUtils.blendColors(getResources().getColor(R.color.bg_tip_careful),
                getResources().getColor(R.color.main_blue), (float) progress / max);
        int startColor = ColorUtils.scaleColor(color, 0.15f);
        int endColor = ColorUtils.scaleColor(color, 1.0f);
        Shader shader = new LinearGradient(0, getHeight() / 2.0f, getWidth(),
                getHeight() / 2.0f, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // 重绘
        invalidate();
    }

    public int getCurColor()
    {
        // Mixes the inherited primaryColor and secondaryColor, not the resource colours that init
        // uses.
        return ColorUtils.blendColors(primaryColor, secondaryColor, (float) progress / max);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The clamped gradient spans the full width, so at half progress only the left half of the
        // colour ramp shows.
        int width = (int) (getWidth() * getProgressInFloat());
        bounds.set(0, 0, width, getHeight());
        canvas.drawRect(bounds, paint);
    }
}
