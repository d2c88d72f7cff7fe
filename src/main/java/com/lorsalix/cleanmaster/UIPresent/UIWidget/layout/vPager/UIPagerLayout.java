/*
 * Pages its children horizontally inside a FrameLayout by giving child i a translationX of i*width
 * plus a shared scrollX, rather than laying them out side by side. After the first layout it
 * spreads the children and applies the selection. Touches drag scrollX directly, and on release
 * animateToPage snaps or flings to a page over 300 ms, blocking touches meanwhile. When the
 * animation ends on a page boundary, the selection is derived from scrollX and each
 * PageSelectListener is told the new page, as setSelection also does for jumps.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class UIPagerLayout extends FrameLayout
{
    private VelocityTracker velocityTracker;

    private ArrayList<PageSelectListener>   listeners = new ArrayList<PageSelectListener>();

    /**
     * Horizontal offset of the whole strip: 0 on the first page and -(n-1)*width on the last.
     */
    private float scrollX;
    private float lastX;
    private int selection;

    /**
     * False while a settle animation runs, so onTouchEvent ignores touches.
     */
    private boolean interactive = true;

    private Animation scrollAnimation;

    public UIPagerLayout(Context context)
    {
        super(context);
        this.selection = 0;
        initLayoutListener();
    }

    public UIPagerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.selection = 0;
        initLayoutListener();
    }

    public UIPagerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.selection = 0;
        initLayoutListener();
    }

    private void initLayoutListener()
    {
        // Width is only known after layout, so children are spread out on the first global layout.
        // The listener removes itself, so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(Build.VERSION.SDK_INT >= 16)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = UIPagerLayout.this.getWidth();
                int num = UIPagerLayout.this.getChildCount();
                for(int i=0; i<num; ++i)
                    UIPagerLayout.this.getChildAt(i).setTranslationX(width*i);

                // Applies the selection set before layout, or 0, now that the width is known. This
                // also notifies listeners.
                setSelection(selection);
            }
        });
    }

    private void notifySelected(int position)
    {
        for(PageSelectListener listener : listeners)
            listener.onPageSelected(position);
    }

    private void animateToPage()
    {
        if(scrollAnimation != null)
        {
            scrollAnimation.cancel();
            scrollAnimation = null;
        }

        final int start = (int)scrollX;
        // Uses the tracker filled during the gesture. onTouchEvent releases it right after this
        // call returns.
        final float velocity = velocityTracker.getXVelocity();
        // Faster than 1800 px/s counts as a fling. Positive velocity (finger moving right) goes to
        // the boundary at or right of start, and negative velocity goes to the next page. At the
        // first or last page in the fling direction, nothing is animated.
        if(Math.abs(velocityTracker.getXVelocity()) > 1800)
        {
            // 已滑到第一页或最后一页时不再滚动
            if((start == 0 && velocity > 0)
            || (start == -(getChildCount() - 1) * getWidth() && velocity < 0))
                return;

            scrollAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    if(velocity > 0)
                        scrollX = start - start%getWidth()*interpolatedTime;
                    else
                        scrollX = start - (getWidth()+start%getWidth())*interpolatedTime;
                    updateChildPositions();
                }
            };
        }
        else
        {
            // Already on a page boundary, so no animation runs and onAnimationEnd does not update
            // the selection.
            if(start%getWidth() == 0)
                return;

            scrollAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Java's remainder keeps the sign of start. With width 1000, start -1300 gives
                    // -300, not past half, so it snaps back to -1000. Start -1700 gives -700, so
                    // it goes on to -2000.
                    if(start%getWidth() < -0.5f*getWidth())
                        scrollX = start - (getWidth()+start%getWidth())*interpolatedTime;
                    else
                        scrollX = start - start%getWidth()*interpolatedTime;
                    updateChildPositions();
                }
            };
        }

        scrollAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                //动画期间不响应触摸
                interactive = false;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                interactive = true;
                int offset = (int)scrollX;
                // Selection changes only if the animation ended exactly on a boundary: scrollX
                // -2000 with width 1000 gives selection 2.
                if(offset % getWidth() == 0)
                {
                    int selection = offset / getWidth();
                    if(-selection != UIPagerLayout.this.selection)
                    {
                        UIPagerLayout.this.selection = -selection;
                        notifySelected(UIPagerLayout.this.selection);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {}
        });
        scrollAnimation.setDuration(300);
        scrollAnimation.setInterpolator(new LinearInterpolator());
        startAnimation(scrollAnimation);
    }

    private void updateChildPositions()
    {
        // Child i sits i widths to the right of the strip origin, shifted by scrollX.
        for(int i=0; i<getChildCount(); ++i)
            getChildAt(i).setTranslationX(i*getWidth()+scrollX);
    }

    public void addPageSelectListener(PageSelectListener listener)
    {
        listeners.add(listener);
    }

    public int getSelection()
    { return selection; }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves touches during a settle unconsumed.
        if(!interactive)
            return false;

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                lastX = event.getX();
                if(velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                if(velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);

                float dx = event.getX() - lastX;
                // The drag is applied one to one and clamped between -(n-1)*width and 0.
                if(scrollX + dx < 0   && scrollX + dx > -(getChildCount()-1)*getWidth())
                    scrollX += dx;
                else
                {
                    if(scrollX + dx > 0)
                        scrollX = 0;
                    if(scrollX + dx < -(getChildCount()-1)*getWidth())
                        scrollX = -(getChildCount()-1)*getWidth();
                }
                updateChildPositions();

                lastX = event.getX();
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                lastX = 0;
                animateToPage();
                if(velocityTracker != null)
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
            }
            break;

            default:
                break;
        }

        return true;
    }

    /**
     * Jumps without animation and always notifies listeners, even for the current page. Throws
     * when out of range, so with no children every index throws. Example: selection 2 with width
     * 1000 gives scrollX -2000, putting child 2 at translation 0.
     */
    public void setSelection(int selection)
    {
        if(selection < 0 || selection > getChildCount()-1)
            throw new IndexOutOfBoundsException("selection index must between 0 and "+String.valueOf(getChildCount()-1));
        this.selection = selection;
        scrollX = -selection*getWidth();
        updateChildPositions();
        notifySelected(selection);
    }

    public static interface PageSelectListener
    {
        public void onPageSelected(int position);
    }

}
