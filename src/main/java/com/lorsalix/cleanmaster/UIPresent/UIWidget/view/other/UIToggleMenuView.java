/*
 * Draws three horizontal bars whose pose follows progress. The whole icon rotates through
 * progress/max of a full turn while the outer bars tilt, shorten and close in on the centre bar.
 * setProgress and setMax cache the progress position in pixels in progressWidth, and onSizeChanged
 * recomputes it for a new width. onDraw turns that width back into an angle in drawMenuIcon.
 * setColor recolours the single Paint shared by all three bars.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.ucc.R;

import java.util.concurrent.locks.ReentrantLock;

public class UIToggleMenuView extends View
{
    private Paint paint;
    private int max = 10000;
    private int progress = 0;
    private int color = this.getResources().getColor(R.color.main_blue);
    private ReentrantLock drawLock = new ReentrantLock();
    private float progressWidth = 0;

    /**
     * Field initializers run after the View constructor, so getContext is available for the dp
     * conversion.
     */
    private final int strokeWidth = AsyncExecutor.dpToPx(getContext(), 2);
    private final int lineLength = AsyncExecutor.dpToPx(getContext(), 20);
    private final int minLineLength = AsyncExecutor.dpToPx(getContext(), 14);

    private final int maxAngle = 45;
    private final int arrowOffset = AsyncExecutor.dpToPx(getContext(), 6);

    public UIToggleMenuView(Context context)
    {
        super(context);
        initPaint();
    }

    public UIToggleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    private void drawMenuIcon(Canvas canvas)
    {
        // progressWidth/width equals progress/max, so angle is 0 at progress 0, 180 at half of max
        // and 360 at max.
        float angle = progressWidth / getWidth() * 360;

        // At angle 0 the outer bars sit arrowOffset from the centre. At 180 the offset is 0 minus
        // a quarter stroke, which is -0.5 dp with the 2 dp stroke, pulling them onto the centre
        // line.
        float currentArrowOffset = arrowOffset * (180-angle) / 180 - 0.25f*strokeWidth*angle / 180;
        // At angle 180 the bars shrink to minLineLength, giving scale 14/20 = 0.7 and lineAngle
        // 45.
        float currentLineLength = minLineLength + (lineLength - minLineLength)*(180-angle) / 180;
        float scale = currentLineLength / lineLength;
        float lineAngle = angle*maxAngle/180;

        //top line
        canvas.save();
        // This rotation about the view centre comes before the matrix, so the bar's tilt happens
        // in the rotated frame.
        canvas.rotate(angle,  getWidth()/2.0f, getHeight()/2.0f);

        Matrix matrixTop = new Matrix();
        matrixTop.reset();

        // Scaling and tilting about the bar's right end keeps that end fixed, so the shortened top
        // bar pivots there to form one arm of an arrow. The bottom bar uses the negated angle for
        // the other arm.
        matrixTop.postScale(scale, 1f,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f - currentArrowOffset);
        matrixTop.postRotate(lineAngle,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f - currentArrowOffset);
        canvas.concat(matrixTop);
        canvas.drawLine((getWidth() - lineLength)/2.0f, getHeight()/2.0f - currentArrowOffset,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f - currentArrowOffset,
                paint);
        // restore undoes both the rotation and the matrix before the next bar is drawn.
        canvas.restore();

        //center line
        canvas.save();
        canvas.rotate(angle,  getWidth()/2.0f, getHeight()/2.0f);
        canvas.drawLine((getWidth() - lineLength)/2.0f, getHeight()/2.0f,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f,
                paint);
        canvas.restore();

        //bottom line
        canvas.save();
        canvas.rotate(angle,  getWidth()/2.0f, getHeight()/2.0f);

        Matrix matrixBottom = new Matrix();
        matrixBottom.reset();
        matrixBottom.postScale(scale, 1f,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f + currentArrowOffset);
        matrixBottom.postRotate(-lineAngle, (getWidth() + lineLength)/2.0f,
                getHeight()/2.0f + currentArrowOffset);
        canvas.concat(matrixBottom);
        canvas.drawLine((getWidth() - lineLength)/2.0f, getHeight()/2.0f + currentArrowOffset,
                (getWidth() + lineLength)/2.0f, getHeight()/2.0f + currentArrowOffset,
                paint);
        canvas.restore();
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached progressWidth follows the new width.
        progressWidth = progress / (float) max * w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLock.lock();
        drawMenuIcon(canvas);
        drawLock.unlock();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        this.invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        // Recomputed from the current width. Before layout getWidth is 0, and onSizeChanged fills
        // in the real value later.
        progressWidth = progress / (float) max * getWidth();
        this.invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressWidth = this.progress / (float) max * getWidth();
        this.invalidate();
    }
}
