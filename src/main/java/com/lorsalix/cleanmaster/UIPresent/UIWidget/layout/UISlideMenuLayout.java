/*
 * A drawer layout that slides child 2 (the menu) over child 1 (the content) by setting the menu's
 * translationX. offset runs from −menuWidth when closed to 0 when fully open. dispatchTouchEvent
 * tracks drags that start at the 16 dp left edge while closed, or anywhere while open. On release,
 * settleDrawer snaps the drawer by fling velocity or by a 60% position threshold. Each offset
 * change updates the content's alpha and notifies listeners of the open fraction. onFinishInflate
 * finds the children, and the first layout pass sets the menu width and closes the drawer.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.lorsalix.cleanmaster.AsyncExecutor;

import java.util.ArrayList;

public class UISlideMenuLayout extends FrameLayout
{
    /**
     * Quintic ease-out, 1+(t−1)^5. For example, t=0.5 gives 0.96875, so most of the motion happens
     * early.
     */
    public static final Interpolator    decelerateInterpolator      = new Interpolator()
    {
        @Override
        public float getInterpolation(float input)
        {
            input -= 1.0f;
            return input * (input * input * input * input) + 1.0f;
        }
    };

    public interface DrawerOffsetListener
    {
        public void onOffsetChanged(float offset);
    }

    private View                        contentView;
    private View                        menuView;
    /**
     * Menu translationX in pixels, kept within [−menuWidth, 0].
     */
    private int                         offset;
    private GestureDetector             gestureDetector;
    private VelocityTracker             velocityTracker;
    private int                         downX               = 0;
    private float                       lastTouchX          = 0;
    /**
     * Set to 1 when a drag starts at the left edge while the drawer is closed, and reset to 0 on
     * release.
     */
    private int                         swipeState          = 0;
    private ObjectAnimator              slideAnimator;
    private int                         defaultDuration     = 420;
    private int                         animationDuration   = defaultDuration;
    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here.
     */
    private final int                   edgeWidth           = AsyncExecutor.dpToPx(getContext(), 16.0f);
    private ArrayList<DrawerOffsetListener> offsetListeners     = new ArrayList<>();

    public UISlideMenuLayout(Context context)
    {
        super(context);
        setupListeners();
    }

    public UISlideMenuLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupListeners();
    }

    public UISlideMenuLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    private void setupListeners()
    {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    UISlideMenuLayout.this.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                    UISlideMenuLayout.this.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)menuView.getLayoutParams();
                // For example, a 1080 px layout gets an 842 px menu.
                params.width    = (int)(getWidth() * 0.7805f);
                updateViewLayout(menuView, params);

                closeImmediately();
                updateContentAlpha();
            }
        });

        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // A tap to the right of an open menu toggles the drawer, which closes it.
                if( e.getX() > menuView.getWidth() && isMenuOpen() )
                {
                    ObjectAnimator animator = createToggleAnimator();
                    animator.start();
                }
                return true;
            }
        });
    }

    private void findChildViews()
    {
        // Indices follow child order, so the layout needs at least three children; child 0 is not
        // referenced here.
        menuView        = getChildAt(2);
        contentView     = getChildAt(1);
    }

    private void settleDrawer()
    {
        // Cancelling a running animation stops two animators from writing offset at once.
        if( slideAnimator != null )
        {
            slideAnimator.cancel();
            slideAnimator       = null;
        }

        if( velocityTracker != null )
        {
            // A slow release, under 1200 px/s as last computed in ACTION_MOVE, snaps by position.
            // With an 842 px menu, an offset of −400 is above the −505.2 threshold, so the drawer
            // opens.
            if( Math.abs(velocityTracker.getXVelocity()) < 1200 )
            {
                if( (float)offset >= -(float)menuView.getWidth() * 0.6f )
                    slideAnimator   = ObjectAnimator.ofInt(this, "", offset, 0);
                else
                    slideAnimator   = ObjectAnimator.ofInt(this, "", offset, -menuView.getWidth());
            }
            else
            {
                // A fast fling follows its direction: rightward opens the drawer and leftward
                // closes it.
                if( velocityTracker.getXVelocity() > 0 )
                    slideAnimator   = ObjectAnimator.ofInt(this, "", offset, 0);
                else
                    slideAnimator   = ObjectAnimator.ofInt(this, "", offset, -menuView.getWidth());
            }
        }
        else
        {
            if( (float)offset >= -(float)menuView.getWidth() * 0.6f )
                slideAnimator   = ObjectAnimator.ofInt(this, "", offset, 0);
            else
                slideAnimator   = ObjectAnimator.ofInt(this, "", offset, -menuView.getWidth());
        }

        // Each frame copies the animated value into the translation, offset, listeners and alpha,
        // so they stay in step.
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (Integer)animation.getAnimatedValue();
                menuView.setTranslationX(value);
                offset = value;
                notifyOffsetChanged(getDrawerOffsetPercentage());

                updateContentAlpha();
            }
        });

        slideAnimator.setDuration(animationDuration);
        slideAnimator.setInterpolator(decelerateInterpolator);
        slideAnimator.start();
    }

    private void updateContentAlpha()
    {
        // Alpha is 1 when the drawer is open and 0 when closed. For example, an offset of
        // −0.25·width gives 0.75.
        float alpha = 1.0f - (float)offset / (-menuView.getWidth());
        contentView.setAlpha(alpha);
    }

    public void notifyOffsetChanged(float offset)
    {
        for( DrawerOffsetListener listener : offsetListeners )
            listener.onOffsetChanged(offset);
    }

    public void addOffsetListener(DrawerOffsetListener listener)
    {
        offsetListeners.add(listener);
    }

    public boolean isMenuOpen()
    {
        // Any offset above fully closed counts as open, including a partial drag.
        return offset > -menuView.getWidth();
    }

    public void closeImmediately()
    {
        offset      = -menuView.getWidth();
        menuView.setTranslationX(offset);
        notifyOffsetChanged(getDrawerOffsetPercentage());
    }

    /**
     * Returns an animator that has not been started; the caller starts it. It is stored in
     * slideAnimator so a later toggle or settle can cancel it.
     */
    public ObjectAnimator createToggleAnimator()
    {
        if( slideAnimator != null )
        {
            slideAnimator.cancel();
            slideAnimator = null;
        }

        if( !isMenuOpen() )
            slideAnimator   = ObjectAnimator.ofInt(this, "", offset, 0);
        else
            slideAnimator   = ObjectAnimator.ofInt(this, "", offset, -menuView.getWidth());

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (Integer)animation.getAnimatedValue();
                menuView.setTranslationX(value);
                offset = value;
                notifyOffsetChanged(getDrawerOffsetPercentage());

                updateContentAlpha();
            }
        });

        slideAnimator.setDuration(animationDuration);
        slideAnimator.setInterpolator(decelerateInterpolator);

        return slideAnimator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        MotionEvent cancelEvent = null;
        boolean handled = false;

        // The gesture detector sees every event, including ones returned early below.
        gestureDetector.onTouchEvent(event);
        switch( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:

                if( velocityTracker == null )
                    velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);

                downX                   = (int)event.getX();
                lastTouchX              = event.getX();
                if( !isMenuOpen() )
                {
                    // An edge down event is consumed without reaching children, which starts a
                    // drawer swipe.
                    if( event.getX() <= edgeWidth )
                    {
                        swipeState      = 1;
                        return true;
                    }
                }
                else
                {
                    // A down event right of an open menu is consumed so the content beneath does
                    // not react.
                    if( event.getX() > menuView.getWidth() )
                    {
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int dx                  = (int)(event.getX() - lastTouchX);
                // Leftward movement to the right of the menu is ignored and not passed to the
                // children.
                if( event.getX() > menuView.getWidth() && dx < 0 )
                {
                    lastTouchX          = event.getX();
                    return handled;
                }


                if( isMenuOpen() || swipeState == 1 )
                {
                    // offset is clamped to [−menuWidth, 0]. For example, an offset of −100 with dx
                    // 150 becomes 0.
                    if( offset + dx > 0 )
                        offset         = 0;
                    else if( offset + dx < -menuView.getWidth() )
                        offset         = -menuView.getWidth();
                    else
                        offset         += dx;

                    if( velocityTracker == null )
                        velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                }

                menuView.setTranslationX(offset);
                notifyOffsetChanged(getDrawerOffsetPercentage());
                updateContentAlpha();

                lastTouchX          = event.getX();

                // Once a drag that began inside an open menu pulls it more than 18 px closed, a
                // synthetic ACTION_CANCEL goes through this method. It matches no case, reaches
                // the children through super, and makes them drop their press.
                if( isMenuOpen() && downX < menuView.getWidth() && offset < -18 )
                {
                    cancelEvent        = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, event.getRawX(), event.getRawY(), 0);
                    dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                break;

            case MotionEvent.ACTION_UP:

                // The drawer settles unless this was a fully open drawer, with no edge swipe, and
                // a gesture that began and ended right of the menu. That case is a tap left to
                // onSingleTapUp.
                if( swipeState != 0 || downX <= menuView.getWidth() || !(event.getX() > menuView.getWidth()) || offset != 0 )
                {
                    settleDrawer();
                }

                if( velocityTracker != null )
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                swipeState = 0;
                break;
        }

        // Events that were not consumed above are passed to the children.
        handled = super.dispatchTouchEvent(event);

        return handled;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        findChildViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public float getDrawerOffsetPercentage()
    {
        // Returns 0 when closed and 1 when open. For example, −421 with an 842 px menu gives 0.5.
        return 1.0f - Math.abs(offset) / (float)menuView.getWidth();
    }
}
