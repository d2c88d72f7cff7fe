/*
 * Draws a thin colored bar above a single content view and slides it sideways to mark the selected
 * tab. setupTabs inserts the bar as child 0 and installs a touch listener on the content.
 * onInterceptTouchEvent takes over a gesture once its horizontal travel is large enough, and
 * onTouchEvent then drags the bar by a fraction of the finger movement. On release the bar is
 * animated to a tab boundary, after which setCurIndex tells each TabSelectListener the new index.
 * scrollOffset, the bar's left edge, is shared by the drag, the animation and setCurIndex, which
 * all change it under one lock and then call layoutDivider.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorsalix.ucc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UITabStripLayout extends LinearLayout
{
    /**
     * Pixel width shared by the tabs, set by setupTabs and earlier by onFinishInflate.
     */
    private int width;

    private int tabCount;

    /**
     * Left edge of the bar in pixels, kept between 0 and (tabCount-1)*tabWidth, and written by the
     * drag, the settle animation and setCurIndex while holding lock.
     */
    private float scrollOffset=0;
    /**
     * Pixels the bar still has to travel after release. It only scales the animation duration and
     * is reset to 0 after a settle that changes the index.
     */
    private float settleDistance =0;

    /**
     * A color resource id, not a color value. It is resolved with getColor each time the bar's
     * background is built.
     */
    private int dividerColor=R.color.main_yellow;

    /**
     * Field initializers run after the superclass constructor, so getResources is already usable
     * here.
     */
    private float dividerHeight=getResources().getDimensionPixelOffset(R.dimen.bold_divider_height);

    private Animation scrollAnimation;

    private float tabWidth;

    private VelocityTracker velocityTracker;

    private List<TabSelectListener> listeners=new ArrayList<TabSelectListener>();

    private int curIndex;

    /**
     * Last finger x, shared by onInterceptTouchEvent and onTouchEvent so that a drag continues
     * from where interception started.
     */
    private float lastX;

    private float lastY;

    /*
      * interceptMode:
      *     1:不拦截（横向滑动未超过阈值或纵向滑动）
      *     -1:横向滑动超过阈值，拦截触摸事件
      * */
    private int interceptMode;

    /**
     * Reentrant because onAnimationEnd calls setCurIndex while it already holds this lock.
     */
    private ReentrantLock lock=new ReentrantLock();

    /**
     * Running sums of only those steps that were more horizontal than vertical. The sign of
     * accumDx later tells which way the drag went.
     */
    private float accumDx;

    private float accumDy;

    /**
     * Pixels of horizontal travel needed before the gesture is taken from the children.
     */
    private float minAvailableOffset=10;

    public UITabStripLayout(Context context)
    {
        super(context);
        init();
    }

    public UITabStripLayout(Context context,AttributeSet set) {
        super(context,set);
        init();
    }

    private void init()
    {
        setOrientation(LinearLayout.VERTICAL);
    }

    private void releaseVelocityTracker()
    {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Call once, after the content view has been added as the only child. It inserts the bar at
     * index 0, which pushes the content to index 1, where onLayout and the touch listener look for
     * it. Returns this for chaining.
     */
    public UITabStripLayout setupTabs(int width,int tabCount)
    {
        this.width=width;
        this.tabCount=tabCount;
        // Integer division: a width of 1000 with 3 tabs gives tabWidth 333 and a bar 333 pixels
        // wide.
        tabWidth=width/tabCount;
        if(tabCount>0)
        {
            View strip=new View(getContext());
            ColorDrawable background=new ColorDrawable(getResources().getColor(this.dividerColor));
            LinearLayout.LayoutParams params=new LayoutParams(this.width/tabCount,(int)dividerHeight);
            strip.setLayoutParams(params);
            strip.setBackgroundDrawable(background);
            this.addView(strip,0);
            View tab=getChildAt(1);
            // Returning true consumes the event before the content view's own handling. Downs are
            // always consumed and moves are always passed on. Ups and cancels are passed on only
            // when the content is an AdapterView.
            tab.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    boolean ret=true;
                    switch(motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            if(tab instanceof ViewGroup&&tab instanceof AdapterView)
                            {

                            }
                            ret=true;
                        }
                        break;
                        case MotionEvent.ACTION_MOVE:
                        {
                            ret=false;
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        {
                            if(tab instanceof ViewGroup&&tab instanceof AdapterView)
                            {
                                ret=false;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    return ret;
                }
            });
        }
        return this;
    }

    /**
     * Places the bar directly with layout(), bypassing LinearLayout measuring, so each offset
     * change moves the bar without a full layout pass.
     */
    public void layoutDivider()
    {
        View divider=getChildAt(0);
        divider.layout((int)scrollOffset, 0, (int)(scrollOffset+tabWidth), (int)dividerHeight);
    }

    /**
     * Jumps the bar to the tab without animation. Listeners run before curIndex is assigned, so
     * getCurIndex called inside a listener still returns the previous index.
     */
    public void setCurIndex(int index)
    {
        lock.lock();
        if(this.curIndex==index)
        {
            lock.unlock();
            return;
        }
        this.scrollOffset=index*tabWidth;
        layoutDivider();
        notifyIndexChanged(index);
        curIndex=index;
        lock.unlock();
    }

    public void addTabSelectListener(TabSelectListener listener)
    {
        listeners.add(listener);
    }

    public void notifyIndexChanged(int tabIndex)
    {
        for(TabSelectListener listener:listeners)
        {
            listener.onTabSelected(tabIndex);
        }
    }

    public int getCurIndex()
    {
        return curIndex;
    }

    public int getDividerColor()
    {
        return this.dividerColor;
    }

    /**
     * Before the first layout pass getWidth returns 0, so width only becomes useful once setupTabs
     * sets it.
     */
    @Override
    protected void onFinishInflate()
    {
        this.width=getWidth();
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean ret=false;
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                lastX=event.getX();
                lastY=event.getY();
                interceptMode=1;
                // An intercepted gesture ends in onTouchEvent, so its totals are cleared here.
                accumDx=0;
                accumDy=0;
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // Both the dx and dy of a mostly horizontal step are added. With
                // minAvailableOffset 10, three steps of dx 4 and dy 1 give accumDx 12 and accumDy
                // 3, so the third step switches to intercept.
                if(Math.abs(event.getX()-lastX)>Math.abs(event.getY()-lastY))
                {
                    accumDx+=event.getX()-lastX;
                    accumDy+=event.getY()-lastY;
                    if(Math.abs(accumDx)>Math.abs(accumDy)&&Math.abs(accumDx)>this.minAvailableOffset)
                    {
                        interceptMode=-1;
                    }
                }
                // lastX and lastY advance on every move, so each step is measured from the
                // previous event.
                lastX=event.getX();
                lastY=event.getY();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                interceptMode=1;
                lastX=0;
                lastY=0;
                accumDx=0;
                accumDy=0;
            }
            break;
            default:
                break;
        }
        // Only a move can start interception. Once true is returned, the rest of the gesture goes
        // to onTouchEvent.
        if(event.getAction()==MotionEvent.ACTION_MOVE&&interceptMode==-1)
        {
            ret=true;
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Child 0 is the bar and child 1 is the content, which fills the space below the bar. Any
        // further children are not laid out.
        if(this.getChildCount()==1)
        {
            layoutDivider();
        }
        if(this.getChildCount()>1)
        {
            layoutDivider();
            View tab=getChildAt(1);
            tab.layout(0, (int)dividerHeight, getWidth(), getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret=false;
        // With no tabs set up, the event is not consumed.
        if(this.tabCount>0)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    if (this.velocityTracker == null) {
                        this.velocityTracker = VelocityTracker.obtain();
                    }
                    this.velocityTracker.addMovement(event);
                }
                break;
                case MotionEvent.ACTION_MOVE:
                {
                    if (this.velocityTracker == null) {
                        this.velocityTracker = VelocityTracker.obtain();
                    }
                    this.velocityTracker.addMovement(event);
                    // Velocity is in pixels per second and is read on release.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    this.lock.lock();
                    // Finger movement is divided by tabCount and reversed, so dragging across the
                    // full width moves the bar one tab the other way. Example: with 3 tabs of 300,
                    // a finger move of -90 moves the bar right by 30, clamped between 0 and 600.
                    if(scrollOffset-((event.getX()-lastX))/this.tabCount>(this.tabCount-1)*tabWidth)
                    {
                        scrollOffset=((this.tabCount-1)*tabWidth);
                    }
                    else if(scrollOffset-((event.getX()-lastX))/this.tabCount<0)
                    {
                        scrollOffset=0;
                    }
                    else
                    {
                        scrollOffset-=((event.getX()-lastX))/this.tabCount;
                    }
                    lastX=event.getX();

                    layoutDivider();
                    this.lock.unlock();
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    // prev is the bar offset truncated to pixels. destIndex is the tab whose left
                    // edge is at or before it, and gap is how far past that edge it sits. With
                    // tabWidth 300 and offset 420, destIndex is 1 and gap is 120.
                    int prev=(int)this.scrollOffset;
                    int destIndex=(int)(prev/tabWidth);
                    int gap=(int)(prev%tabWidth);
                    if(this.velocityTracker==null)
                    {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    final float velocityX=velocityTracker.getXVelocity();
                    // A positive accumDx or velocity means the finger moved right, which pushes
                    // the bar left. When the bar is already at that end, nothing is animated and
                    // the event is left unconsumed.
                    if((prev==0&&(accumDx>0||velocityX>0))||(prev==(tabCount-1)*tabWidth&&(accumDx<0||velocityX<0)))
                    {
                        // already at the first or last tab
                        return false;
                    }
                    // Cancelling first stops a running settle from writing scrollOffset alongside
                    // the new one.
                    if(this.scrollAnimation!=null)
                    {
                        scrollAnimation.cancel();
                        scrollAnimation=null;
                    }

                    // A fling faster than 1800 px/s decides the direction by itself: left flings
                    // go to the next tab and right flings go back to destIndex. Slower releases
                    // use the 0.4 threshold; with gap 120 of 300, 120 is not below about 119.99,
                    // so settleDistance is 180.
                    if(velocityX<-1800)
                    {
                        settleDistance=Math.abs(tabWidth-gap);
                    }
                    else if(velocityX>1800)
                    {
                        settleDistance=Math.abs(gap);
                    }
                    else if(gap<tabWidth*0.39999998f)
                    {
                        settleDistance=(Math.abs(gap));
                    }
                    else
                    {
                        settleDistance=(Math.abs(tabWidth-gap));
                    }

                    // Moves linearly from destIndex*tabWidth+gap to either destIndex*tabWidth or
                    // the boundary one tabWidth further. For slow releases the threshold depends
                    // on drag direction: 0.4 of a tab when accumDx is positive, 0.6 otherwise.
                    scrollAnimation=new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t)
                        {

                            lock.lock();
                            if(velocityX<-1800)
                            {
                                scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime)+tabWidth*interpolatedTime);
                            }
                            else if(velocityX>1800)
                            {
                                scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime));
                            }
                            else if(accumDx>0)
                            {
                                if(gap<tabWidth*0.39999998f)
                                {
                                    scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime));
                                }
                                else
                                {
                                    scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime)+tabWidth*interpolatedTime);
                                }
                            }
                            else
                            {
                                if(gap<tabWidth*0.6f)
                                {
                                    scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime));
                                }
                                else
                                {
                                    scrollOffset=(int)(destIndex*tabWidth+gap*(1-interpolatedTime)+tabWidth*interpolatedTime);
                                }
                            }
                            layoutDivider();
                            lock.unlock();
                        }
                    };
                    scrollAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            int selection;
                            lock.lock();
                            // The truncated quotient at the end position is the new index. If it
                            // equals curIndex, listeners are not called.
                            if((selection=(int)(scrollOffset/tabWidth))==curIndex)
                            {
                                lock.unlock();
                                return;
                            }
                            setCurIndex(selection);
                            settleDistance=0;
                            lock.unlock();
                        }
                    });
                    scrollAnimation.setInterpolator(new LinearInterpolator());
                    // Allows 200 ms per full tab of travel, so settling 180 of 300 pixels takes
                    // 120 ms.
                    int duration=(int)(200*settleDistance/tabWidth);
                    scrollAnimation.setDuration(duration);
                    startAnimation(scrollAnimation);
                    releaseVelocityTracker();
                }
                break;
                default:
                    break;
            }
            ret=true;
        }
        return ret;
    }

    /**
     * Takes a color resource id. The bar is recolored at once only when both bar and content are
     * present; otherwise the id is kept for the next setupTabs.
     */
    public void setDividerColor(int color)
    {
        this.dividerColor=color;
        if(this.getChildCount()>1)
        {
            View child=getChildAt(0);
            child.setBackgroundDrawable(new ColorDrawable(getResources().getColor(this.dividerColor)));
            childDrawableStateChanged(child);
        }
    }

    /**
     * Used by the next layoutDivider and onLayout.
     */
    public void setDividerHeight(int height)
    {
        this.dividerHeight=height;
    }

    public void setMinAvailableOffset(float px)
    {
        this.minAvailableOffset=px;
    }

    /**
     * Receives the new index whenever setCurIndex changes it, including after a drag settles on
     * another tab.
     */
    public static interface TabSelectListener
    {
        public void onTabSelected(int index);
    }
}
