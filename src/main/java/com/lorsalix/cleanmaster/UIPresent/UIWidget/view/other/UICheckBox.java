/*
 * Draws a CheckBox with three looks (unchecked, checked and a half-checked mark) by painting its
 * own drawables in onDraw. onSizeChanged is the one place bounds are set. It centers every
 * drawable in a square of checkbox_visible_size_22dp and renders the five half-check layers once
 * into cachedBitmap, which onDraw copies while halfChecked is set. setChecked clears halfChecked,
 * while setHalfChecked only changes the drawing, so isChecked keeps its own value underneath.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lorsalix.ucc.R;

/**
 * 通过drawable的级联实现半选中状态的checkbox
 */
public class UICheckBox extends CheckBox
{
    /**
     * 半选中状态
     */
    private boolean         halfChecked;

    /**
     * 此checkbox所在的可滚动父控件
     */
    private ViewGroup       parentScrollableView;

    /**
     * 实际上CheckBox的按钮状态和CheckBox的背景都是用drawable实现的
     */
    private Drawable        backgroundDrawable = new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox));
    /**
     * Drawn over backgroundDrawable, with the same bounds, when isChecked is true and halfChecked
     * is false.
     */
    private Drawable        checkedDrawable    = getResources().getDrawable(R.mipmap.ic_check);
    /**
     * Indexed front to back. onSizeChanged paints index 4 first and index 0 last, so the icon ends
     * up over two offset color squares, each holding a smaller light square.
     */
    private Drawable[]      halfCheckLayers         = {
                                                            getResources().getDrawable(R.mipmap.ic_check_half),
                                                            new ColorDrawable(getResources().getColor(R.color.color_light)),
                                                            new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox)),
                                                            new ColorDrawable(getResources().getColor(R.color.color_light)),
                                                            new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox))
                                                       };
    /**
     * Drawn over backgroundDrawable when the box is neither checked nor half-checked, in a square
     * 80% of the visible size.
     */
    private Drawable        uncheckedDrawable  = getResources().getDrawable(R.drawable.shape_rect_abs_white);
    /**
     * 用于缓存当前半选中状态的drawable的bitmap
     */
    private Bitmap          cachedBitmap;
    private Paint           paint;

    public UICheckBox(Context context)
    {
        super(context);
        initPaint();
    }

    /**
     * 针对视图加载，由系统调用
     */
    public UICheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public UICheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 设置父控件是否可滚动
     */
    private void setParentScrollAble(boolean flag)
    {
        // Passing !flag means true lets the parent intercept and scroll again, and false keeps it
        // from taking the gesture. parentScrollableView must be set first.
        parentScrollableView.requestDisallowInterceptTouchEvent(!flag);
    }

    /**
     * 父控件被禁用时返回false
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // super runs first, so the CheckBox still sees the event and only the result changes. A
        // false result for ACTION_DOWN makes the parent stop sending the rest of that gesture, so
        // a disabled parent keeps the box from toggling. With no parent set, the result is left as
        // it is.
        boolean handled = super.dispatchTouchEvent(event);
        return handled && (parentScrollableView == null || parentScrollableView.isEnabled());
    }

    public ViewGroup getParentScrollableView()
    {
        return parentScrollableView;
    }

    /**
     * 动态绘制checkbox的背景
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // super.onDraw is not called, so these drawables replace the CheckBox's own drawing, and
        // the half state wins over isChecked.
        if (halfChecked)
            canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        else
        {
            backgroundDrawable.draw(canvas);
            if (isChecked())
                checkedDrawable.draw(canvas);
            else
                uncheckedDrawable.draw(canvas);
        }
    }

    /**
     * 设置各个drawable的边界以及重新绘制checkbox的背景
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both sides come from one dimension, so the visible box is always square.
        int visibleWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.checkbox_visible_size_22dp);
        int visibleHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.checkbox_visible_size_22dp);

        // Integer halves center the square. For a 100 × 100 px view and a 66 px size, the bounds
        // are 17, 17, 83, 83.
        backgroundDrawable.setBounds(
                (getWidth() - visibleWidth)/2,
                (getHeight() - visibleHeight)/2,
                (getWidth() + visibleWidth)/2,
                (getHeight() + visibleHeight)/2
        );

        checkedDrawable.setBounds(backgroundDrawable.getBounds());

        // Back square: the top-left 82% of the visible box. In the example, right = (int)(83 -
        // 11.88) = 71, giving 17, 17, 71, 71.
        Rect backgroundRect     = new Rect(
                (getWidth() - visibleWidth)/2,
                (getHeight() - visibleHeight)/2,
                (int)((getWidth() + visibleWidth)/2 - visibleWidth * 0.18f),
                (int)((getHeight() + visibleHeight)/2 - visibleHeight * 0.18f)
        );
        // An inset of 66 × 0.082 ≈ 5.41 px on each side gives the inner square 22, 22, 65, 65 in
        // that example.
        int top     = (int) (backgroundRect.top
                + visibleHeight * 0.08200002f);
        int right   = (int) (backgroundRect.right
                - visibleWidth * 0.08200002f);
        int bottom  = (int) (backgroundRect.bottom
                - visibleHeight * 0.08200002f);
        int left    = (int) (backgroundRect.left
                + visibleWidth * 0.08200002f);

        halfCheckLayers[0].setBounds(left, top, right , bottom);
        halfCheckLayers[1].setBounds(left, top, right , bottom);
        halfCheckLayers[2].setBounds(backgroundRect);

        // Front square: the bottom-right 82%, here 28, 28, 83, 83. Its inner square is inset the
        // same way, to 33, 33, 77, 77.
        Rect checkedRect = new Rect(
                (int) ((getWidth() - visibleWidth)/2 + visibleWidth * 0.18f),
                (int) ((getHeight() - visibleHeight)/2 + visibleHeight * 0.18f),
                (getWidth() + visibleWidth)/2,
                (getHeight() + visibleHeight)/2
        );
        top     = (int) (checkedRect.top
                + visibleHeight * 0.08200002f);
        right   = (int) (checkedRect.right
                - visibleWidth * 0.08200002f);
        bottom  = (int) (checkedRect.bottom
                - visibleHeight * 0.08200002f);
        left    = (int) (checkedRect.left
                + visibleWidth * 0.08200002f);

        halfCheckLayers[3].setBounds(left, top, right, bottom);
        halfCheckLayers[4].setBounds(checkedRect);

        // A new bitmap the size of the whole view is made on every size change, so onDraw can draw
        // it at 0, 0.
        // A view laid out with no width or height gets a 1 px one, as a bitmap needs a size.
        cachedBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedBitmap);
        // Back-to-front order: the lower-right square first, then its light inset, then the
        // upper-left square covering part of it, then its inset, and the icon last.
        halfCheckLayers[4].draw(canvas);
        halfCheckLayers[3].draw(canvas);
        halfCheckLayers[2].draw(canvas);
        halfCheckLayers[1].draw(canvas);
        halfCheckLayers[0].draw(canvas);

        // Truncated 80% size, e.g. 66 px becomes 52 px, centered at 24, 24, 76, 76.
        int visibleWidthToUse = (int)(visibleWidth * 0.8f);
        int visibleHeightToUse = (int)(visibleHeight * 0.8f);

        uncheckedDrawable.setBounds(
                (getWidth() - visibleWidthToUse)/2,
                (getHeight() - visibleHeightToUse)/2,
                (getWidth() + visibleWidthToUse)/2,
                (getHeight() + visibleHeightToUse)/2
        );

        invalidate();
    }

    /**
     * 选择状态改变
     */
    @Override
    public void setChecked(boolean checked)
    {
        // A click reaches here through CompoundButton.toggle, so clicking also ends the
        // half-checked look.
        super.setChecked(checked);
        halfChecked = false;
        invalidate();
    }

    public void setHalfChecked(boolean flag)
    {
        // Leaves isChecked untouched. Only onDraw's choice changes, and a later setChecked clears
        // the flag.
        halfChecked = flag;
        invalidate();
    }

    public void setParentScrollableView(ViewGroup parentScrollableView)
    {
        this.parentScrollableView = parentScrollableView;
    }
}
