/*
 * Draws a horizontal bar cut into colored segments, one per entry in proportions, each as wide as
 * its share of total, with the entry's formatted size printed where it fits. createShader paints
 * the segments into a bitmap the size of the view and wraps it in a BitmapShader. onDraw fills
 * either a rounded ShapeDrawable or a plain rectangle with that shader. The bitmap needs a
 * laid-out size, so each rebuild runs in a one-shot global layout listener. initViews registers
 * the first one; each setter clears the old shader, registers another and calls requestLayout.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UIOccupancyView extends View
{
    /**
     * Color per category, read through getCategoryColor for each segment. Every category drawn
     * needs an entry here, since the value is unboxed to int.
     */
    public static final TreeMap<CommonUtils.GarbageType, Integer> CATEGORY_COLORS = new TreeMap<>();

    static
    {
        CATEGORY_COLORS.put(CommonUtils.GarbageType.AD, 0xff56b0bf);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.APPCACHE, 0xfffd8f24);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.BIGFILE, 0xff7fa3dc);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.CACHE, 0xff95d5d7);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.COMPRESSED, 0xff3e59ab);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.DOCUMENT, 0xffc5e0fa);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.GIF, 0xff88d7ca);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.INSTALLED_APK, 0xff0073a4);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.MUSIC, 0xff6fb0da);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.NOTGARBAGE, 0xff54c29b);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.NOTINSTALLED_APK, 0xffc47aef);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.PICTURE, 0xfff7a5c9);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.PICTURE_PHOTO, 0xffe88db5);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.PICTURE_SCREENSHOT, 0xfff9c702);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.THUMBNAIL, 0xff00444d);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.UNINSTALL_REMAIN, 0xff0397b0);
        CATEGORY_COLORS.put(CommonUtils.GarbageType.VIDEO, 0xff7fa9c0);
    }

    private Shader              shader;
    /**
     * Read by createShader when it decides whether to print sizes; setIsDrawText changes it and
     * rebuilds.
     */
    private boolean             drawText                = true;
    private ShapeDrawable       shapeDrawable;
    /**
     * Chooses between the rounded shapeDrawable and a plain rectangle in onDraw.
     */
    private boolean             drawCustomShape         = true;
    private Paint               fillPaint;
    private TextPaint           textPaint;
    /**
     * Scratch rectangle for the segment being painted in createShader. It is also passed as the
     * inset of the RoundRectShape.
     */
    private RectF               barRect;
    /**
     * Sum of every entry's size in proportions. createShader divides by it to get each segment's
     * fraction of the width.
     */
    private long                total                   = 100;
    private List<Pair<CommonUtils.GarbageType, Long>> proportions   = new ArrayList<>();

    public UIOccupancyView(Context context)
    {
        super(context);
        initViews();
    }

    public UIOccupancyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public UIOccupancyView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        barRect = new RectF();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Text is 80% of the device_info_desc_text_size dimension and is centered on the x passed
        // to drawText.
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.device_info_desc_text_size) * 0.8f);
        textPaint.setColor(getResources().getColor(R.color.color_base_text_white));
        // Width and height are zero until the first layout. So the shader and shape are built in a
        // listener that removes itself; a pass that leaves the bar without a size (e.g. one that
        // starts hidden) adds it again for the next pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                shader = createShader();

                shapeDrawable = new ShapeDrawable();
                // Using half the height as every outer corner radius rounds each end of the bar
                // into a semicircle.
                float round = getHeight() / 2f;
                RoundRectShape shape = new RoundRectShape(
                        new float[]{round, round, round, round, round, round, round, round},
                        barRect,
                        new float[]{0, 0, 0, 0, 0, 0, 0, 0}
                );
                shapeDrawable.setShape(shape);
                if (shader == null)
                    getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        });
        // Sample entries shown until setProportions replaces the list; they sum to 11606.
        proportions.add(new Pair<>(CommonUtils.GarbageType.AD, 122l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.APPCACHE, 20l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.BIGFILE, 20l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.CACHE, 60l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.COMPRESSED, 60l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.DOCUMENT, 289l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.GIF, 600l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.INSTALLED_APK, 28l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.MUSIC, 1982l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.NOTINSTALLED_APK, 2828l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.PICTURE, 89l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.PICTURE_PHOTO, 128l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.PICTURE_SCREENSHOT, 3769l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.VIDEO, 1024l));
        proportions.add(new Pair<>(CommonUtils.GarbageType.THUMBNAIL, 587l));

        total = 0;
        for(Pair<CommonUtils.GarbageType, Long> pair : proportions)
            total += pair.second;
    }

    /**
     * 按各类别的占比依次绘制色块（空间足够时附带大小文字），生成横向平铺的着色器
     */
    private Shader createShader()
    {
        Shader toReturn;
        // A zero width or height returns null, which the listener in initViews takes as a cue to
        // try again on the next layout pass.
        if (getWidth() != 0 && getHeight() != 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(bitmap);
            Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // barRect.left carries each segment's end into the next one, so it starts at 0.
            barRect.set(0, 0, 0, 0);

            // Recomputed here so the fractions match the list as it is now.
            total = 0;
            for(Pair<CommonUtils.GarbageType, Long> pair : proportions)
                total += pair.second;

            for (Pair<CommonUtils.GarbageType, Long> eachCategory : proportions)
            {
                tempPaint.setColor(getCategoryColor(eachCategory.first));
                // Fraction of the width for this entry. With the sample data, 3769 / 11606 ≈
                // 0.325, about 325 px of a 1000 px bar. Each left edge is the previous nextLeft,
                // so the last segment ends at about the full width.
                float section = (float) eachCategory.second / total;
                float nextLeft = barRect.left + section * getWidth();
                barRect.set(barRect.left, 0, nextLeft, getHeight());
                tempCanvas.drawRect(barRect, tempPaint);

                if(drawText)
                {
                    String text = CommonUtils.formatSize(eachCategory.second, true);
                    int textPadding = getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding);
                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    // Text is skipped on segments narrower than the text plus
                    // text_normal_horizontal_padding, so small entries show only their color.
                    if ((textBounds.width() + textPadding) <= barRect.width())
                    {
                        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
                        // Centers the font's full top-to-bottom height in the bar. With a 40 px
                        // bar, top -20 and bottom 6, the baseline is 0 + (40 - 26) / 2 + 20 = 27.
                        float baseline = barRect.top
                                + (barRect.bottom - barRect.top
                                - (fontMetricsInt.bottom - fontMetricsInt.top)) / 2f
                                - fontMetricsInt.top;
                        float centerX = barRect.centerX(), centerY = baseline;
                        tempCanvas.drawText(
                                text,
                                centerX,
                                centerY,
                                textPaint
                        );
                    }
                }

                // Only left matters here; the next set call fills in the other edges.
                barRect.set(nextLeft, 0, 0, 0);
            }
            // The bitmap matches the view's size, so the tile modes govern only pixels past its
            // edges: horizontally it repeats, and vertically the edge rows stretch.
            toReturn = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        }
        else
            toReturn = null;
        return toReturn;
    }

    /**
     * Same sum as in initViews and createShader. setProportions uses it so getTotal is current
     * before the rebuild runs.
     */
    private void recalculateTotal()
    {
        total = 0;
        for(Pair<CommonUtils.GarbageType, Long> pair : proportions)
            total += pair.second;
    }

    public int getCategoryColor(CommonUtils.GarbageType category)
    {
        return CATEGORY_COLORS.get(category);
    }

    public List<Pair<CommonUtils.GarbageType, Long>> getProportions()
    {
        // The list itself is returned, not a copy. createShader reads it, so changes made through
        // it show only after the shader is next rebuilt by a setter's listener.
        return proportions;
    }

    public ShapeDrawable getShapeDrawable()
    {
        return shapeDrawable;
    }

    public long getTotal()
    {
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Bounds and shader are set on each draw, so whatever shader is current is used, including
        // null while a rebuild is pending.
        if (drawCustomShape)
        {
            shapeDrawable.setBounds(0, 0, getWidth(), getHeight());
            shapeDrawable.getPaint().setShader(shader);
            shapeDrawable.draw(canvas);
        } else
        {
            fillPaint.setShader(shader);
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        }
    }

    public void setIsDrawCustomShape(boolean flag)
    {
        // The old shader is dropped, including from the shapeDrawable's paint, until the listener
        // below builds a new one.
        if (shader != null)
        {
            if (shapeDrawable != null)
                shapeDrawable.getPaint().setShader(null);
            shader = null;
        }
        drawCustomShape = flag;
        // The rebuild waits for the next global layout pass, which this setter requests.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Unlike the listener in initViews, this one does not register again when
                // createShader returns null for a view with no size.
                shader = createShader();
                invalidate();
            }
        });
        requestLayout();
    }

    public void setIsDrawText(boolean flag)
    {
        if (shader != null)
        {
            if (shapeDrawable != null)
                shapeDrawable.getPaint().setShader(null);
            shader = null;
        }
        drawText = flag;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The text choice is read inside createShader, so the new flag shows only once
                // this rebuild runs.
                shader = createShader();
                invalidate();
            }
        });
        requestLayout();
    }

    public void setProportions(List<Pair<CommonUtils.GarbageType, Long>> proportions)
    {
        if (shader != null)
        {
            if (shapeDrawable != null)
                shapeDrawable.getPaint().setShader(null);
            shader = null;
        }
        // The list is kept, not copied, and total is updated at once. The segments are repainted
        // after the next layout pass.
        this.proportions = proportions;
        recalculateTotal();
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                shader = createShader();
                invalidate();
            }
        });
        requestLayout();
    }

    public void setShapeDrawable(ShapeDrawable shapeDrawable)
    {
        if (shader != null)
        {
            if (shapeDrawable != null)
                shapeDrawable.getPaint().setShader(null);
            shader = null;
        }
        // onDraw sets the bounds and shader on this drawable each time, so it needs neither. The
        // listener from initViews assigns a fresh ShapeDrawable on each run until the view has a
        // size, so a drawable set before that first sized layout is replaced.
        this.shapeDrawable = shapeDrawable;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                shader = createShader();
                invalidate();
            }
        });
        requestLayout();
    }
}
