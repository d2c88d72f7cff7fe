/*
 * Draws a progress bar as three pieces in one row. A thick bar in primaryColor runs up to the
 * progress point, the percentage text is centred on that point, and a thin bar in secondaryColor
 * runs from there to the right edge. All constructors call init to set up the text paint. onDraw
 * reads progress and max from BaseProgressBar on each draw.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lorsalix.cleanmaster.UIPresent.progress.BaseProgressBar;
import com.lorsalix.ucc.R;

// 不支持渐变
public class UINumberProgressbar extends BaseProgressBar
{
    private Paint   textPaint;
    private Rect    textBounds;
    private int     textColor;

    public UINumberProgressbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public UINumberProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UINumberProgressbar(Context context) {
        super(context);
        init();
    }


    private void init()
    {
        textColor               = getResources().getColor(R.color.text_secondary);
        textPaint               = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.device_info_desc_text_size));
        // Reused on every draw to measure the percentage text.
        textBounds              = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // 根据进度绘制进度块
        float fraction = getProgressInFloat();
        if (getProgress() > 0 && getProgress() < getMax())      // 进度为0%或100%时不绘制任何内容
        {
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            // Integer percent, rounded down: progress 37 of max 200 gives 3700/200 = 18, shown as
            // 18%.
            String progressText = (getProgress() * 100) / getMax() + "%";
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            // The text block is the text width plus the horizontal padding, centred at
            // fraction*width; the two bars stop at its edges.
            int textHalfLeft = (int) (fraction * getWidth() - (textBounds.width() +
                    getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding)) / 2);
            int textHalfRight = (int) (fraction * getWidth() + (textBounds.width() +
                    getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding)) / 2);
            // The completed bar is six divider heights tall and centred vertically.
            int height = getResources().getDimensionPixelOffset(R.dimen.default_divider_height) * 6;
            bounds.set(0, (getHeight() - height) / 2, textHalfLeft, (getHeight() + height) / 2);
            paint.setColor(primaryColor);
            canvas.drawRect(bounds, paint);
            // 绘制文字块
            bounds.set(textHalfLeft, 0, textHalfRight, getHeight());
            // Baseline that centres the font's top-to-bottom box. With height 40, bottom-top 20
            // and top -16, offsetY is 0 + 10 + 16 = 26.
            int offsetY = bounds.top + (bounds.bottom - bounds.top -
                    (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.top;
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(progressText, bounds.centerX(), offsetY, textPaint);
            // 绘制剩余进度块
            height = getResources().getDimensionPixelOffset(R.dimen.default_divider_height) * 2;
            // The remaining bar is two divider heights tall, a third of the completed bar.
            bounds.set(textHalfRight, (getHeight() - height) / 2, getWidth(), (getHeight() + height) / 2);
            paint.setColor(secondaryColor);
            canvas.drawRect(bounds, paint);
        }
    }

}
