/*
 * Abstract ProgressBar base that keeps its own max and progress fields, clamps their ratio to 0..1
 * for the subclass's onDraw, and redraws only when a setter changes a value. Constructors that
 * take attributes restore the layout's max after the field initializers have run. init then
 * prepares the shared anti-aliased paint and a starting progress.
 */
package com.lorsalix.cleanmaster.UIPresent.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorsalix.ucc.R;

public abstract class BaseProgressBar extends ProgressBar
{
    /**
     * offset between progress bar and view bound rectangle
     */
    protected final int offset = 0;

    /**
     * stroke RATIO
     */
    protected final float strokeRatio = 0.15f;

    /**
     * scale RATIO for viewSize
     */
    protected final float scale = 1f;

    /**
     * maximal value of progress
     */
    protected int max = 10000;

    /**
     * progress
     */
    protected int progress;

    protected Paint  paint;
    protected Rect   bounds;

    /**
     * These resource lookups run as field initializers, after ProgressBar's constructor and before
     * init, so init can hand primaryColor to the paint.
     */
    protected int primaryColor   = getResources().getColor( R.color.main_blue );
    protected int secondaryColor = getResources().getColor( R.color.main_yellow );

    ///////////////////////////////////////////////////////////////////////////
    // 构造
    ///////////////////////////////////////////////////////////////////////////
    public BaseProgressBar( Context context )
    {
        // Without attributes there is no layout max to read, so max stays 10000.
        super( context );
        init();
    }

    public BaseProgressBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        readLayoutMax( context, attrs );
        init();
    }

    public BaseProgressBar( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        readLayoutMax( context, attrs );
        init();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 接口
    ///////////////////////////////////////////////////////////////////////////
    public int getMax()
    {
        return max;
    }

    public int getProgress()
    {
        return progress;
    }

    public float getProgressInFloat()
    {
        // Example: progress 2500 with max 10000 gives 0.25. Progress above max is clamped to 1.0.
        float result = progress / (float) max;
        if( result < 0.0f )
            result = 0;
        else if( result > 1.0f )
            result = 1.0f;
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 重载
    ///////////////////////////////////////////////////////////////////////////
    @Override
    abstract protected void onDraw( Canvas canvas );

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        // Forces a redraw so the subclass draws at the new size.
        invalidate();
    }

    @Override
    public void setMax( int max )
    {
        // An unchanged value skips invalidate, which avoids needless redraws.
        if( this.max != max )
        {
            this.max = max;
            invalidate();
        }
    }

    @Override
    public void setProgress( int progress )
    {
        if( this.progress != progress )
        {
            // Negative values are stored as 0. Values above max are kept and are only clamped when
            // read through getProgressInFloat.
            this.progress = progress < 0 ? 0 : progress;
            invalidate();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 其它
    ///////////////////////////////////////////////////////////////////////////
    /**
     * ProgressBar's constructor hands the layout's max to setMax before the field initializers
     * run, so max = 10000 above replaces it. This reads it again, keeping 10000 when the layout
     * sets none.
     */
    private void readLayoutMax( Context context, AttributeSet attrs )
    {
        TypedArray a = context.obtainStyledAttributes( attrs, new int[]{ android.R.attr.max } );
        max = a.getInt( 0, max );
        a.recycle();
    }

    private void init()
    {
        bounds  = new Rect();
        // Anti-aliasing smooths the drawn edges. The paint starts with primaryColor.
        paint   = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( primaryColor );

        // Sets progress to 1000, a ratio of 0.1 under the default max of 10000.
        setProgress( 1000 );
    }
}
