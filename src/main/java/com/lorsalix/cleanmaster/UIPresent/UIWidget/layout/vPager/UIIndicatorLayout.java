/*
 * Shows a centered row of dots, one per page of a UIPagerLayout, drawing the selected page's dot
 * with the checked shape. setPagerLayout builds the dots from the pager's current children and
 * selection. It then registers a listener that redraws every dot on each page change.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.ucc.R;

public class UIIndicatorLayout extends LinearLayout
{
    /**
     * Converted from dp during field initialization, after the superclass constructor has set the
     * context.
     */
    private int dotSize = AsyncExecutor.dpToPx(getContext(),8);
    private int dotMargin = AsyncExecutor.dpToPx(getContext(),10);

    public UIIndicatorLayout(Context context)
    {
        super(context);
        init();
    }

    public UIIndicatorLayout(Context context, AttributeSet set)
    {
        super(context, set);
        init();
    }

    public UIIndicatorLayout(Context context, AttributeSet set, int defStyle)
    {
        super(context, set, defStyle);
        init();
    }

    private void init()
    {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setPagerLayout(final UIPagerLayout pagerLayout)
    {
        // Counts pages at call time, so the pager must be filled first. Each call appends another
        // set of dots.
        int num = pagerLayout.getChildCount();
        for(int i=0; i<num; ++i)
        {
            View item = new View(getContext());
            LayoutParams lp = new LayoutParams(dotSize, dotSize);
            lp.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
            addView(item, lp);

            if(pagerLayout.getSelection() == i)
                item.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_indicator_checked));
            else
                item.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_indicator_unchecked));
        }

        pagerLayout.addPageSelectListener(new UIPagerLayout.PageSelectListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Loops over this layout's own children, so it assumes only dots were added here.
                for(int idx=0; idx<getChildCount(); ++idx)
                {
                    if(position == idx)
                        getChildAt(idx).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_indicator_checked));
                    else
                        getChildAt(idx).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_indicator_unchecked));
                }
            }
        });
    }
}
