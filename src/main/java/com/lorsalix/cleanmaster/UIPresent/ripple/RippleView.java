/*
 * Touch overlay drawn over a host view. Pressing grows a translucent fill. Releasing, cancelling
 * or sliding out of the view starts an expanding circle at the touch point while the fill fades.
 * onTouch binds the host view on first use and calls startGrowing and startRipple. Two
 * CountDownTimers and each ripple's animator all write fillAlpha, and the animating flag pauses
 * the timers while an animator runs. When the first ripple finishes on a gesture that was neither
 * cancelled nor a rapid repeat, it calls performClick on the host view.
 */
package com.lorsalix.cleanmaster.UIPresent.ripple;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.cleanmaster.UIPresent.UIElement;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class RippleView extends UIElement
{
    /**
     * One running ripple: its animator's value is the current radius, growing from 0 to radius,
     * and the circle is drawn around center.
     */
    public class RippleState
    {
        public ObjectAnimator   animator;
        public PointF           center;
        public Integer          radius;

        public RippleState( ObjectAnimator animator, PointF center, Integer radius )
        {
            this.animator = animator;
            this.center = center;
            this.radius = radius;
        }
    }

    /**
     * Host view taken from getHost in onTouch. computeRadius and the timers use it, so they work
     * only after it is set.
     */
    private View            targetView;
    private int             fillAlpha;
    private CountDownTimer  growTimer;
    private CountDownTimer  fadeTimer;
    private ReentrantLock   lock = new ReentrantLock();
    /**
     * Set once a ripple starts from sliding out or from ACTION_CANCEL. Later events of that
     * gesture then start no other ripple, and the finished ripple skips performClick. ACTION_DOWN
     * clears it.
     */
    private boolean         cancelled = false;
    /**
     * True while a ripple animator runs. Both timers skip their ticks while it is set, so only the
     * animator moves fillAlpha.
     */
    private boolean         animating = false;

    private final int[]             distances = new int[4];
    private ArrayList<RippleState>  ripples = new ArrayList<>();

    private long            lastClickTime = 0;

    /**
     * Ripple length in milliseconds. The fade timer ticks every duration / 10, which is 36 ms by
     * default.
     */
    private int             duration = 360;


    public RippleView( ElementInfo info )
    {
        super( info );
    }

    /**
     * Returns half the distance from the touch point to the farthest corner. Example: a 100x50
     * view touched at (10,10) gives 14, 41, 90 and 98, so the radius is 98 / 2 = 49.
     */
    private int computeRadius( float x, float y )
    {
        int width   = targetView.getWidth();
        int height  = targetView.getHeight();

        distances[0] = (int)Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) );
        distances[1] = (int)Math.sqrt( Math.pow(x, 2) + Math.pow(height - y, 2) );
        distances[2] = (int)Math.sqrt( Math.pow(width - x, 2) + Math.pow(y, 2) );
        distances[3] = (int)Math.sqrt( Math.pow(width - x, 2) + Math.pow(height - y, 2) );

        return Math.max( distances[0], Math.max( distances[1], Math.max( distances[2], distances[3] ) ) ) / 2;
    }

    private void startRipple( PointF center, int maxRadius )
    {
        // Stops the grow timer and starts fading, so the fill stops rising as soon as the ripple
        // begins.
        startFading();

        final ObjectAnimator    animator;
        final RippleState       state;

        // Only the animated value from 0 to maxRadius is used; onDraw and the listeners below read
        // it back.
        animator = ObjectAnimator.ofFloat( this, "", 0, maxRadius );
        animator.setDuration( duration );

        state = new RippleState( animator, center, maxRadius );
        // The ripple is added before start so that the index checks in the listeners already find
        // it.
        ripples.add( state );

        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            // Captures the fill alpha at the moment the ripple starts; the dimming below scales
            // down from this base.
            int startAlpha = fillAlpha;

            @Override
            public void onAnimationUpdate( ValueAnimator valueAnimator )
            {
                // Only the oldest ripple dims the fill, in proportion to its growth. With
                // startAlpha 78 and the radius at half its maximum, fillAlpha becomes 39.
                if( ripples.indexOf( state ) == 0 )
                {
                    RippleView.this.fillAlpha      = (int)( startAlpha * ( 1f - (float)valueAnimator.getAnimatedValue() / maxRadius ) );
                    RippleView.this.targetView.postInvalidate();
                }
            }
        });
        animator.addListener( new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart( Animator animator )
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd( Animator animator )
            {
                // Cancels and drops every ripple except the first, including this one when it is
                // not first, so only the oldest ripple can still trigger a click.
                for( int i = 0; i < ripples.size(); ++i )
                {
                    if( i != 0 )
                    {
                        RippleState tmp = ripples.get( i );
                        if( tmp != null )
                        {
                            tmp.animator.cancel();
                            ripples.remove( tmp );
                            // The next ripple has moved down to this index.
                            --i;
                        }
                    }
                }

                // isRapidClick also records the time when it returns false. A second click within
                // 1200 ms of the last one is ignored.
                if( ripples.indexOf( state ) == 0 && !cancelled && !isRapidClick() )
                {
                    lastClickTime = System.currentTimeMillis();
                    targetView.performClick();
                }

                state.animator.cancel();
                ripples.remove( state );

                animating = false;
            }

            @Override
            public void onAnimationCancel( Animator animator )
            {
                animating = false;
            }

            @Override public void onAnimationRepeat( Animator animator )
            {
                animating = true;
            }

        } );
        animator.start();
    }

    private void startGrowing()
    {
        if( null != fadeTimer )
        {
            fadeTimer.cancel();
            fadeTimer = null;
        }

        // Long.MAX_VALUE keeps the timer ticking until it is cancelled. Every 12 ms it adds 30 to
        // the fill, capped at 78, so 0 goes to 30, 60 and then 78 in three ticks.
        growTimer =     new CountDownTimer( Long.MAX_VALUE, 12 )
                        {
                            public void onFinish()
                            {
                            }

                            public void onTick( long millisUntilFinished )
                            {
                                if( animating )
                                    return;

                                if( fillAlpha + 30 >= 78 )
                                    fillAlpha = 78;
                                else
                                    fillAlpha += 30;
                                targetView.postInvalidate();

                            }
                        };
        growTimer.start();
    }

    private void startFading()
    {
        if( null != growTimer )
        {
            growTimer.cancel();
            growTimer = null;
        }

        // Lowers the fill by 10 each tick until it reaches 0. From 78 this takes eight ticks,
        // which is 288 ms at the default duration.
        fadeTimer =     new CountDownTimer( Long.MAX_VALUE, duration / 10 )
                        {
                            public void onFinish()
                            {
                            }

                            public void onTick( long millisUntilFinished )
                            {
                                if( animating )
                                    return;

                                if( fillAlpha - 10 <= 0 )
                                    fillAlpha = 0;
                                else
                                    fillAlpha -= 10;
                                targetView.postInvalidate();                            }
                        };
        fadeTimer.start();
    }

    private boolean isRapidClick()
    {
        // Example: a click 800 ms after the last one counts as rapid and leaves lastClickTime
        // unchanged.
        if( System.currentTimeMillis() - lastClickTime <= 1200 )
            return true;

        lastClickTime = System.currentTimeMillis();
        return false;
    }




    // ================================================================================
    //
    // 共有接口
    //
    // ================================================================================

    public void setDuration( int duration )
    {
        // Applies to ripples and fade timers started afterwards; running ones keep their old
        // timing.
        this.duration = duration;
    }


    // ================================================================================
    //
    // 接口/抽象函数实现
    //
    // ================================================================================

    @Override
    public boolean onDraw( Canvas canvas )
    {
        Paint paint =  getInfo().paint;
        // Without a paint nothing is drawn and false is returned.
        if( null == paint )
            return false;

        lock.lock();

        // fillAlpha, the alpha of the press fill, runs from 0 to 78.
        paint.setAlpha( fillAlpha );
        // Fills the whole canvas clip with the press color at the current fill alpha.
        canvas.drawPaint( paint );

        if( ripples.size() > 0 )
        {
            for( RippleState state : ripples )
            {
                final ObjectAnimator    animator= state.animator;
                final PointF            center  = state.center;
                final int               maxRadius = state.radius;


                // Ripple alpha stays at 85 for the first half of growth. It then falls from about
                // 42 at half radius to 0 at full radius.
                paint.setAlpha( (Float)animator.getAnimatedValue() >= 0.5f * maxRadius
                    ? (int)( 85.8f * ( 1f - (float)animator.getAnimatedValue() / maxRadius ) ) : 85 );

                canvas.drawCircle( center.x, center.y, (Float)animator.getAnimatedValue(), paint);
            }
        }

        lock.unlock();

        return true;
    }

    @Override
    public boolean onTouch( MotionEvent event )
    {
        // Binds the host view on the first touch. Without one, the event is not consumed.
        if( null == targetView )
            targetView = getHost().getView();

        if( null != targetView )
        {
            switch( event.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                {
                    startGrowing();
                    cancelled = false;

                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    if( !cancelled )
                    {
                        Rect rect = new Rect();
                        targetView.getGlobalVisibleRect( rect );

                        // Compares screen coordinates. Leaving the view's visible area starts a
                        // ripple at the local point and marks the gesture cancelled, which
                        // suppresses the click.
                        if( !rect.contains( (int)event.getRawX(), (int)event.getRawY() ) )
                        {
                            float x     = event.getX();
                            float y     = event.getY();
                            PointF p    = new PointF( x, y );
                            startRipple( p, computeRadius( x, y ) );
                            cancelled   = true;
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                {
                    if( !cancelled )
                    {
                        float x     = event.getX();
                        float y     = event.getY();
                        PointF p    = new PointF( x, y );
                        startRipple( p, computeRadius( x, y ) );
                        cancelled   = true;
                    }

                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    // A release starts a ripple without setting cancelled, so that ripple's end
                    // may click. ACTION_UP is the last case, so no break is needed.
                    if( !cancelled )
                    {
                        float x     = event.getX();
                        float y     = event.getY();
                        PointF p    = new PointF( x, y );
                        startRipple( p, computeRadius( x, y ) );
                    }
                }
            }
            return true;
        }

        return false;

    }

}
