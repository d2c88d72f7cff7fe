/*
 * Draws a ring as two arcs starting at startDegree. The first is a secondaryColor arc whose sweep
 * follows progress out of max; the second is a primaryColor arc for the rest, leaving a gap of
 * overlookDegree. Each setter except the listener's stores its value and invalidates, and
 * setProgress also reports to the listener. startProgressAnimation drives setProgress through an
 * ObjectAnimator on the "progress" property, so the listener sees every frame.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lorsalix.ucc.R;

public class UICircleProgressBar extends View
{
    public interface ProgressChangeListener
    {
        void onProgressChanged(int progress);
    }

    /**
     * Length, in milliseconds, of the whole animation run by startProgressAnimation.
     */
    private static final int animationDuration          = 1500;
    private static final int minProgress                = 0;
    /**
     * Canvas angles run clockwise from the 3 o'clock position, so 90 starts the ring at the
     * bottom.
     */
    private static final int defaultStartDegree         = 90;
    private ObjectAnimator animator;
    private Paint           paint;
    private RectF           arcRect;

    private int             progress                    = 6500;
    private int             max                         = 10000;
    private int             borderWidth                 = 6;
    private int             secondaryColor              = getResources().getColor(R.color.colorPrimary);
    private int             primaryColor                = getResources().getColor(R.color.main_gray);
    private int             overlookDegree              = 0;
    private int             startDegree                 = defaultStartDegree;
    /**
     * A no-op default lets setProgress call the listener without a null check. A listener passed
     * to the setter must likewise be non-null.
     */
    private ProgressChangeListener progressChangeListener = new ProgressChangeListener() {
        @Override
        public void onProgressChanged(int progress) {}
    };


    public UICircleProgressBar(Context context)
    {
        super(context);
        initPaints();
    }

    public UICircleProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public UICircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        arcRect = new RectF();
    }

    public boolean isAnimating()
    {
        // A finished animator stays referenced but is not running, so this reports false for it.
        return animator != null && animator.isRunning();
    }

    public void cancelAnimation()
    {
        if(isAnimating())
        {
            animator.cancel();
            animator = null;
        }
    }

    public void startProgressAnimation()
    {
        // A running animation is left to finish instead of being restarted. A finished one is
        // cancelled and replaced.
        if(animator != null)
        {
            if (animator.isRunning())
                return;
            animator.cancel();
            animator = null;
        }
        int progress = getProgress();
        // Keyframes go current → 0 → max → current and are applied through setProgress by property
        // name, so setProgress and getProgress must keep those public names. With the defaults,
        // the ring goes from 6500 to 0, fills to 10000 and returns to 6500.
        animator = ObjectAnimator.ofInt(this, "progress", progress, 0, getMax(), progress);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public int getBorderWidth()
    {
        return borderWidth;
    }

    public int getMax()
    {
        return max;
    }

    public int getOverlookDegree()
    {
        return overlookDegree;
    }

    public int getPrimaryBorderColor()
    {
        return primaryColor;
    }

    public int getProgress()
    {
        return progress;
    }

    public ProgressChangeListener getProgressChangeListener()
    {
        return progressChangeListener;
    }

    public int getSecondaryBorderColor()
    {
        return secondaryColor;
    }

    public int getStartDegree()
    {
        return startDegree;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int progressDegree;

        paint.setStrokeWidth(borderWidth);

        // The stroke straddles the arc, so taking the whole borderWidth off the half-size keeps it
        // inside the view. A 200 × 150 view with width 6 gets radius 69 around (100, 75).
        float radius = (int) (Math.min(getWidth(), getHeight()) / 2f - borderWidth);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        arcRect.set(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );

        // The progress angle is truncated to whole degrees, then scaled to the part of the circle
        // not left open. Progress 6500 of 10000 gives 234°; with overlookDegree 60 that becomes
        // (int)(300/360 × 234) = 195°.
        progressDegree = (int)((360 - overlookDegree)/360f * (int) (progress * 360f / max));
        paint.setColor(secondaryColor);
        // Each arc is drawn in its own offscreen layer, which is composited back on restore.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), paint, Canvas.ALL_SAVE_FLAG);
        canvas.drawArc(arcRect, startDegree, progressDegree, false, paint);
        canvas.restore();

        paint.setColor(primaryColor);
        canvas.saveLayer(0, 0, getWidth(), getHeight(), paint, Canvas.ALL_SAVE_FLAG);
        // The rest of the ring starts where the progress arc ends: 360 - 195 - 60 = 105° in the
        // example. The arcs then cover 300°, and the 60° gap ends at startDegree.
        canvas.drawArc(arcRect, startDegree + progressDegree, 360 - progressDegree - overlookDegree, false, paint);
        canvas.restore();
    }

    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setMax(int max)
    {
        this.max = max;
        invalidate();
    }

    public void setOverlookDegree(int overlookDegree)
    {
        this.overlookDegree = overlookDegree;
        invalidate();
    }

    public void setPrimaryBorderColor(int primaryBorderColor)
    {
        this.primaryColor = primaryBorderColor;
        invalidate();
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
        // Runs on every call, including each animation frame, before the redraw is requested.
        progressChangeListener.onProgressChanged(progress);
        invalidate();
    }

    public void setProgressChangeListener(ProgressChangeListener progressChangeListener)
    {
        this.progressChangeListener = progressChangeListener;
    }

    public void setSecondaryBorderColor(int secondaryBorderColor)
    {
        this.secondaryColor = secondaryBorderColor;
        invalidate();
    }

    public void setStartDegree(int startDegree)
    {
        this.startDegree = startDegree;
        invalidate();
    }
}
