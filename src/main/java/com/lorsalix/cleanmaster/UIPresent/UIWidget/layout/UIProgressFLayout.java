/*
 * Builds three circular gauges inside a FrameLayout: storage, RAM and CPU temperature, using
 * DeviceInfo values. Nothing is built until the first global layout pass gives the layout a real
 * size. At that point a one-shot listener inflates one widget_progress_txt view per ProgressSlot
 * and sizes its ring and text from the layout width. layoutProgressViews then places the views
 * geometrically: the large ring at the top left, the middle ring to its right and lower down, and
 * the small ring near the top-right corner. Each gauge's progress bar calls back into
 * updateProgress, which finds views by id and rewrites the percentage and description text.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.ucc.R;

import java.text.NumberFormat;

public class UIProgressFLayout extends FrameLayout
{
    /**
     * These listeners are read only in addProgressView, so values set after the first layout pass
     * never reach the gauge views.
     */
    private UIProgressFLayout.OnClickListener           largeClickListener;
    private UIProgressFLayout.OnClickListener           middleClickListener;
    private UIProgressFLayout.OnClickListener           smallClickListener;

    /**
     * Primary text scales with the ring's width, while description and bottom text scale with the
     * layout width. For example, at a width of 1080 px the bottom text is about 45.2 px and the
     * description text is about 37.9 px.
     */
    private final float                                 primaryTextRatio    = 0.282f;
    private final float                                 smallTextRatio      = 0.035084f;
    private final float                                 subTextRatio        = 0.04184f;

    /**
     * Ring diameters as fractions of the layout width. At 1080 px the casts to int give 518, 386
     * and 253 px for the large, middle and small rings.
     */
    private final float                                 smallRingRatio      = 0.235F;
    private final float                                 largeRingRatio      = 0.48F;
    private final float                                 middleRingRatio     = 0.358F;

    /**
     * Factors that shrink the small gauge's computed top and right margins, which pulls it closer
     * to the top-right corner than the tangent position.
     */
    private final float                                 smallTopRatio       = 0.3f;
    private final float                                 smallRightRatio     = 0.7f;

    private LayoutInflater                              inflater;

    /**
     * Selects a gauge. The views are tagged progressLarge, progressMiddle and progressSmall, and
     * later lookups use those ids.
     */
    public enum ProgressSlot
    {
        LARGE_SUB_DESC,
        MIDDLE_SUB_DESC,
        SMALL_SUB,
    }

    public UIProgressFLayout(Context context)
    {
        super(context);
        setupLayout();
    }

    public UIProgressFLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupLayout();
    }

    public UIProgressFLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    private void setupLayout()
    {
        inflater = LayoutInflater.from(getContext());

        // getWidth and getHeight are still 0 during construction, and every size below derives
        // from them, so setup waits for a layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener is removed first because adding views triggers another layout pass,
                // and a second run would add duplicate gauges.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    UIProgressFLayout.this.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                    UIProgressFLayout.this.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                // All three gauges must exist before layoutProgressViews runs, because it looks up
                // each one by id and reads its layout params.
                addProgressView(ProgressSlot.SMALL_SUB );
                addProgressView(ProgressSlot.LARGE_SUB_DESC);
                addProgressView(ProgressSlot.MIDDLE_SUB_DESC);

                layoutProgressViews();
            }
        });
    }

    // Operations
    private void addProgressView(ProgressSlot slot)
    {
        float   priTxtSize      = 0.0f;
        float   subTxtSize      = subTextRatio * getWidth();
        float   smallTxtSize    = smallTextRatio * getWidth();
        int     width           = 0;
        int     height          = 0;

        // The view is inflated with no parent, so its root layout params are dropped, and the
        // params built below replace them.
        View                progressView    = inflater.inflate(R.layout.widget_progress_txt, null);
        UICircleProgressBar progressBar     = (UICircleProgressBar)progressView.findViewById(R.id.progressBar);
        TextView            primaryTxt      = (TextView)progressView.findViewById(R.id.progressPrimaryTxt);
        primaryTxt.setTextColor(getResources().getColor(R.color.main_blue));
        TextView            secondaryTxt1   = (TextView)progressView.findViewById(R.id.progressDescTxt1);
        TextView            secondaryTxt2   = (TextView)progressView.findViewById(R.id.progressDescTxt2);
        secondaryTxt1.setTextColor(getResources().getColor(R.color.main_blue));
        secondaryTxt2.setTextColor(getResources().getColor(R.color.text_main_secondary));
        // Description sizes are set in pixels directly on the paint, not through
        // TextView.setTextSize, which takes sp units.
        final TextPaint     descPaint1     = secondaryTxt1.getPaint();
        final TextPaint     descPaint2     = secondaryTxt2.getPaint();
        descPaint1.setTextSize(smallTxtSize);
        descPaint2.setTextSize(smallTxtSize);
        TextView            bottomTxt       = (TextView)progressView.findViewById(R.id.progressSubTxt);
        bottomTxt.setTextColor(getResources().getColor(R.color.main_blue));
        bottomTxt.getPaint().setTextSize(subTxtSize);

        // The WRAP_CONTENT values are placeholders. Width and height are overwritten with the ring
        // size after the switch.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        switch( slot )
        {
            case LARGE_SUB_DESC:
                // Height is also taken from the width, so the gauge is square.
                width                               = (int)(largeRingRatio * getWidth());
                height                              = (int)(largeRingRatio * getWidth());
                progressBar.setSecondaryBorderColor( getResources().getColor(R.color.main_blue) );

                priTxtSize                          = primaryTextRatio * width;
                primaryTxt.setText(DeviceInfo.getStorageUsagePercent(true, 0, true));
                secondaryTxt1.setText(DeviceInfo.getUsedStorage(true, true));
                secondaryTxt2.setText(DeviceInfo.getTotalStorage(true, true));
                bottomTxt.setText(getContext().getResources().getString(R.string.device_storage_capital));

                progressView.setId(R.id.progressLarge);
                // The listener field's value at this moment is attached and may be null.
                progressView.setOnClickListener(largeClickListener);

                // Progress changes are forwarded to updateProgress, and the first description line
                // is recolored to match the ring's secondary border color.
                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener()
                {
                    @Override
                    public void onProgressChanged(int progress)
                    {
                        updateProgress(ProgressSlot.LARGE_SUB_DESC, progress);
                        secondaryTxt1.setTextColor(progressBar.getSecondaryBorderColor());
                    }
                });

                break;

            case MIDDLE_SUB_DESC:
                width                               = (int)(middleRingRatio * getWidth());
                height                              = (int)(middleRingRatio * getWidth());
                progressBar.setSecondaryBorderColor( getResources().getColor(R.color.main_yellow) );

                priTxtSize                          = primaryTextRatio * width;
                primaryTxt.setText(DeviceInfo.getRamAvailablePercent(true, 0, true));
                secondaryTxt1.setText(DeviceInfo.getUsedRam(true, true));
                secondaryTxt2.setText(DeviceInfo.getTotalRam(true, true));
                bottomTxt.setText(getResources().getString(R.string.device_ram));

                // END gravity anchors the middle gauge to the right edge, so the rightMargin set
                // in layoutProgressViews is measured from that edge.
                params.gravity                      = Gravity.END;

                progressView.setId(R.id.progressMiddle);
                progressView.setOnClickListener(middleClickListener);

                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener()
                {
                    @Override
                    public void onProgressChanged(int progress)
                    {
                        updateProgress(ProgressSlot.MIDDLE_SUB_DESC, progress);
                        secondaryTxt1.setTextColor(progressBar.getSecondaryBorderColor());
                    }
                });

                break;

            case SMALL_SUB:
                width                               = (int)(smallRingRatio * getWidth());
                height                              = (int)(smallRingRatio * getWidth());
                progressBar.setSecondaryBorderColor( getResources().getColor(R.color.main_green) );

                priTxtSize                          = primaryTextRatio * width;
                primaryTxt.setText(DeviceInfo.getTemperature(true, false));
                // The CPU gauge has no description lines, so only its primary and bottom text stay
                // visible.
                progressView.findViewById(R.id.descLayout).setVisibility(View.GONE);
                bottomTxt.setText("CPU");

                params.gravity                      = Gravity.END;

                progressView.setId(R.id.progressSmall);
                progressView.setOnClickListener(smallClickListener);

                progressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener()
                {
                    @Override
                    public void onProgressChanged(int progress)
                    {
                        updateProgress(ProgressSlot.SMALL_SUB, progress);
                    }
                });

                break;
        }

        // The primary text size is applied after the switch because it depends on the width chosen
        // for the slot.
        TextPaint textPaint     = primaryTxt.getPaint();
        textPaint.setTextSize(priTxtSize);
        textPaint.setFakeBoldText(true);

        params.width            = width;
        params.height           = height;

        progressView.setLayoutParams(params);

        addView(progressView);
    }

    /**
     * Radii come from the params heights set in addProgressView, not from measured sizes, so this
     * works before the views are measured.
     */
    private void layoutProgressViews()
    {
        View progressLarge      = findViewById(R.id.progressLarge);
        View progressMiddle     = findViewById(R.id.progressMiddle);
        View progressSmall      = findViewById(R.id.progressSmall);

        UICircleProgressBar progressBar = (UICircleProgressBar)progressLarge.findViewById(R.id.progressBar);
        progressBar.setStartDegree(50);

        FrameLayout.LayoutParams largeParams    = (FrameLayout.LayoutParams)progressLarge.getLayoutParams();
        FrameLayout.LayoutParams middleParams   = (FrameLayout.LayoutParams)progressMiddle.getLayoutParams();
        FrameLayout.LayoutParams smallParams    = (FrameLayout.LayoutParams)progressSmall.getLayoutParams();

        float radiusLarge                       = largeParams.height / 2.0f;
        float radiusMiddle                      = middleParams.height / 2.0f;
        float radiusSmall                       = smallParams.height / 2.0f;

        // Top margin of the large progress view
        int vMargin                             = (int)((getHeight() - radiusLarge * 2) * 0.25f);

        // Side margin of the large & middle progress views
        float y                                 = (float)(radiusLarge * Math.cos(Math.PI * 40 / 180)) + radiusLarge + vMargin - (radiusLarge + radiusMiddle + vMargin);
        // y reduces to radiusLarge·cos40° − radiusMiddle. It is the vertical distance from the
        // middle ring's center to the point 40° from the bottom of the large ring. x is the
        // horizontal distance between the two centers when that point also lies on the middle
        // ring, and acos needs |y| ≤ radiusMiddle. With a width of 1080 the radii are 259 and 193,
        // so y≈5.4, x≈166.5+192.9≈359.4, and hMargin=(1080−259−193−359.4)/2≈134.
        float x                                 = (float)(radiusLarge * Math.sin(Math.PI * 40 / 180));
        x                                       += (float)(radiusMiddle * Math.sin(Math.acos( y / radiusMiddle )));
        int hMargin                             = (int)((getWidth() - radiusLarge - radiusMiddle - x) / 2);

        // Overlook angle of the large progress bar
        double angle                            = (50 - Math.toDegrees(Math.atan(( radiusLarge * Math.cos(Math.PI * 40 / 180) - y) / x ))) * 2.0;
        // The atan term equals atan(radiusMiddle/x), the slope of the line joining the two
        // centers. For example, atan(193/359.4)≈28.2°, and (50−28.2)·2≈43.6 gives 43.
        progressBar.setOverlookDegree((int)angle);

        // Margin between small progress view and top & right boundaries
        int smallTopMargin                      = (int)(vMargin + radiusLarge - smallParams.height);
        // The raw value is the large ring's center height minus the small ring's diameter. With a
        // height of 900, vMargin=95, so 95+259−253=101, and scaling by 0.3 gives 30.
        smallTopMargin                          = (int)(smallTopMargin * smallTopRatio);
        // theta is the angle of the line between the centers when the small and large rings touch,
        // and the asin argument must stay within [−1, 1]. Continuing the example:
        // (354−156.5)/385.5≈0.512, so theta≈30.8°.
        float theta                             = (float)Math.asin( (vMargin + radiusLarge - (smallTopMargin + radiusSmall)) / (radiusLarge + radiusSmall) );
        // Subtracting the horizontal center distance and the small radius from the space right of
        // the large center leaves the gap to the right edge. For example, 687−331.2−126.5≈229, and
        // scaling by 0.7 gives 160.
        int smallRightMargin                    = (int)(getWidth() - hMargin - radiusLarge - (( radiusLarge + radiusSmall ) * Math.cos(theta) + radiusSmall));
        smallRightMargin                        = (int)(smallRightMargin * smallRightRatio);

        largeParams.topMargin                   = vMargin;
        // The middle gauge's top edge sits at the height of the large ring's center, which matches
        // the vertical offset used for y above.
        middleParams.topMargin                  = (int)(radiusLarge + vMargin);
        largeParams.leftMargin                  = hMargin;
        middleParams.rightMargin                = hMargin;

        smallParams.topMargin                   = smallTopMargin;
        smallParams.rightMargin                 = smallRightMargin;

        // updateViewLayout applies the new margins and requests another layout.
        updateViewLayout(progressLarge, largeParams);
        updateViewLayout(progressMiddle, middleParams);
        updateViewLayout(progressSmall, smallParams);
    }

    /**
     * The views are looked up by id on each call, so this works only after the gauges have been
     * added. The percentage is rounded to whole numbers in the default locale; for example,
     * progress 37 of max 50 gives "74%". Description lines are read again from DeviceInfo rather
     * than derived from progress.
     */
    public void updateProgress(ProgressSlot slot, int progress)
    {
        switch( slot )
        {
            case LARGE_SUB_DESC:
                UICircleProgressBar progressBar = (UICircleProgressBar)findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
                TextView            primaryTxt  = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressPrimaryTxt);
                TextView            descTxt1    = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressDescTxt1);
                TextView            descTxt2    = (TextView)findViewById(R.id.progressLarge).findViewById(R.id.progressDescTxt2);

                float percentage = progress * 100.0f / progressBar.getMax();
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                primaryTxt.setText(nf.format(percentage) + "%");
                descTxt1.setText(DeviceInfo.getUsedStorage(true, true));

                descTxt2.setText(DeviceInfo.getTotalStorage(true, true));
                break;

            case MIDDLE_SUB_DESC:
                progressBar = (UICircleProgressBar)findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
                primaryTxt  = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressPrimaryTxt);
                descTxt1    = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressDescTxt1);
                descTxt2    = (TextView)findViewById(R.id.progressMiddle).findViewById(R.id.progressDescTxt2);

                percentage = progress * 100.0f / progressBar.getMax();
                nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                primaryTxt.setText(nf.format(percentage) + "%");
                descTxt1.setText(DeviceInfo.getUsedRam(true, true));

                descTxt2.setText(DeviceInfo.getTotalRam(true, true));

                break;

            case SMALL_SUB:
                progressBar = (UICircleProgressBar)findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
                primaryTxt  = (TextView)findViewById(R.id.progressSmall).findViewById(R.id.progressPrimaryTxt);

                percentage = progress * 100.0f / progressBar.getMax();
                nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                // The value is shown with a degree sign; for example, progress 45 of max 100 shows
                // "45°".
                primaryTxt.setText(nf.format(percentage * 100.f / 100) + "°");

                break;
        }
    }

    public void setClickListeners(OnClickListener large, OnClickListener middle, OnClickListener small)
    {
        largeClickListener      = large;
        middleClickListener     = middle;
        smallClickListener      = small;
    }
}
