/*
 * Shows the accumulated history of cleaned junk, split by category. Once the occupancy view has
 * been laid out, the per-category byte totals from the tracker's history are sorted largest first
 * and handed to that view. bindSummary then reads the total and the sorted list back from the
 * view, so it must run after setProportions. The summary line highlights the formatted total, and
 * a second line with megabyte and gigabyte figures appears only above 1 GiB. A list shows one row
 * per category, each with a rounded color swatch drawn in the view's color for that category.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIExpandedListView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActHistoricalOccupancy extends LanguageAwareActivity
{
    /**
     * Wires the caption's back button to log a click event and close the screen, and sets the
     * caption title from string resources.
     */
    private void applyLanguage()
    {
        findViewById( R.id.caption ).findViewById( R.id.back ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActHistoricalOccupancy.Back" );
                finish();
            }
        } );

        ( (TextView)findViewById( R.id.caption ).findViewById( R.id.indexTxt ) ).setText(
                getResources().getString( R.string.ActHistoricalOccupancy_HistoricalClean ) );

    }

    /**
     * Filling the occupancy view waits for its first global layout, so the view already has its
     * size when it receives proportions; the listener removes itself, so this work runs once.
     */
    private void initOccupancyView()
    {
        final UIOccupancyView occupancyView =  (UIOccupancyView) findViewById( R.id.occupancyView );
        occupancyView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings( "deprecation" )     //   屏蔽getViewTreeObserver().removeGlobalOnLayoutListener()的SDK替换问题
            @Override
            public void onGlobalLayout()
            {
                /*- 去除控件大小变化监听器 -*/
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    occupancyView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                    occupancyView.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                UIOccupancyView occupancyView =  (UIOccupancyView) findViewById( R.id.occupancyView );

                // Copies each category's total size out of the history stats; the TreeMap orders
                // keys by their natural ordering, which only sets the starting order for the sort
                // below.
                SortedMap<CommonUtils.GarbageType, Long> proportions = new TreeMap<>();
                for( Map.Entry<CommonUtils.GarbageType, CleanResult.CategoryStat> entry : AppMain.getInstance().getTracker().getHistory().categoryStats.entrySet() )
                    proportions.put( entry.getKey(), entry.getValue().size );


                List<Map.Entry<CommonUtils.GarbageType, Long>> sortedEntries = new ArrayList<>(proportions.entrySet());
                // 按大小降序排列
                Collections.sort(sortedEntries, new Comparator<Map.Entry<CommonUtils.GarbageType, Long>>()
                {
                    public int compare(Map.Entry<CommonUtils.GarbageType, Long> o1, Map.Entry<CommonUtils.GarbageType, Long> o2)
                    {
                        // The arguments are swapped so larger sizes come first, e.g. sizes 300,
                        // 50, 1200 become 1200, 300, 50; Long.compareTo cannot overflow as a
                        // subtraction could, and Collections.sort is stable, so equal sizes keep
                        // the TreeMap key order.
                        return (o2.getValue()).compareTo(o1.getValue());
                    }
                });


                // Repacks the sorted entries as Pair objects, the form setProportions takes.
                List<Pair<CommonUtils.GarbageType, Long>> sortedProportions = new ArrayList<>();
                for( Map.Entry<CommonUtils.GarbageType, Long> entry : sortedEntries )
                    sortedProportions.add( new Pair<>( entry.getKey(), entry.getValue() ) );

                occupancyView.setProportions( sortedProportions );

                // Runs only after setProportions, because bindSummary reads the total and the
                // proportions back from the view.
                bindSummary();

            }
        } );
    }

    /**
     * Builds both summary lines and the category list from what the occupancy view currently holds
     * rather than from the tracker directly.
     */
    private void bindSummary()
    {
        final UIOccupancyView occupancyView = (UIOccupancyView)findViewById( R.id.occupancyView );

        long totalBytes = occupancyView.getTotal();

        TextView textView   = (TextView) findViewById( R.id.text1 );
        String content      = getResources().getString( R.string.ActHistoricalOccupancy_HistoricalCleanDesc );
        String totalSize    = CommonUtils.formatSize( totalBytes, true );
        // The resource string is a format pattern with one placeholder, which receives the
        // formatted total size.
        String html         = String.format( content, totalSize );
        SpannableString ss  = new SpannableString( html );

        ForegroundColorSpan colorSpan   = new ForegroundColorSpan( getResources().getColor( R.color.text_secondary ) );
        RelativeSizeSpan sizeSpan= new RelativeSizeSpan( 1.2f );

        // Both spans cover the first occurrence of the size text in the formatted string, tinting
        // it and enlarging it 1.2 times.
        ss.setSpan( colorSpan, html.indexOf( totalSize ), html.indexOf( totalSize ) + totalSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        ss.setSpan( sizeSpan, html.indexOf( totalSize ), html.indexOf( totalSize ) + totalSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

        textView.setText( ss );

        // 1024 * 1024 * 1024 is 1,073,741,824 and still fits in an int, so the comparison with the
        // long total is exact; a total of exactly 1 GiB hides the second line.
        if( totalBytes > 1024 * 1024 * 1024 )
        {
            html             = getResources().getString( R.string.ActHistoricalOccupancy_HistoricalCleanBenefit );
            String totalMb   = String.valueOf( CommonUtils.bytesToMegabytes( totalBytes ) );
            String totalGb   = String.valueOf( CommonUtils.bytesToGigabytes( totalBytes ) );
            // The megabyte and gigabyte values are kept as strings so the same text can be found
            // again for highlighting, then parsed back to long for the format call; Long.parseLong
            // throws on a decimal point, so both conversions must yield whole numbers.
            html             = String.format( html, Long.parseLong( totalMb ), Long.parseLong( totalGb ) );
            colorSpan        = new ForegroundColorSpan( getResources().getColor( R.color.text_secondary ) );
            ForegroundColorSpan gbColorSpan   = new ForegroundColorSpan( getResources().getColor( R.color.text_secondary ) );

            ss               = new SpannableString( html );
            ss.setSpan( colorSpan, html.indexOf( totalMb ), html.indexOf( totalMb ) + totalMb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            // lastIndexOf finds the gigabyte digits when they also appear inside the megabyte
            // number, e.g. 1536 and 1, where indexOf would stop on the leading 1; this depends on
            // the pattern placing the gigabyte value after the megabyte value.
            ss.setSpan( gbColorSpan, html.lastIndexOf( totalGb ), html.lastIndexOf( totalGb ) + totalGb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

            textView = (TextView) findViewById( R.id.text2 );
            textView.setText( ss );
            textView.setVisibility( View.VISIBLE );
        }
        else
        {
            findViewById( R.id.text2 ).setVisibility( View.GONE );
        }

        ( (UIExpandedListView)findViewById( R.id.listView ) ).setAdapter( new BaseAdapter()
        {
            // The list is fetched from the view once, when the adapter is created, and the methods
            // below index into it by position.
            List<Pair<CommonUtils.GarbageType, Long>> proportions = occupancyView.getProportions();

            @Override
            public int getCount()
            {
                return proportions.size();
            }

            @Override
            public Object getItem( int position )
            {
                return proportions.get( position );
            }

            @Override
            public long getItemId( int position )
            {
                // Row ids are just positions, so an id names a category only while the list order
                // stays the same.
                return position;
            }

            @SuppressWarnings( "deprecation" )     //   屏蔽getViewTreeObserver().removeGlobalOnLayoutListener()的SDK替换问题
            @Override
            public View getView( final int position, View convertView, ViewGroup parent )
            {
                ProportionViewHolder holder;
                // View-holder recycling: a row is inflated and its child views cached in the tag
                // only when no recycled view is passed in; otherwise the cached holder is reused.
                if( convertView == null )
                {
                    convertView     = LayoutInflater.from( ActHistoricalOccupancy.this ).inflate( R.layout.item_historical_proportion, null );
                    holder          = new ProportionViewHolder();
                    holder.icon     = (ImageView) convertView.findViewById( R.id.icon );
                    holder.title    = (TextView) convertView.findViewById( R.id.text1 );
                    holder.subtitle = (TextView) convertView.findViewById( R.id.text2 );
                    convertView.setTag( holder );
                }
                else
                {
                    holder = (ProportionViewHolder)convertView.getTag();
                }

                Pair<CommonUtils.GarbageType, Long> item = (Pair<CommonUtils.GarbageType, Long>) getItem( position );

                final CommonUtils.GarbageType category = item.first;

                // The swatch is drawn in a layout callback because the icon's width and height are
                // zero until it has been measured; the listener removes itself after one run.
                holder.icon.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        /*- 去除控件大小变化监听器 -*/
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                            holder.icon.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                        else
                            holder.icon.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                        // The rectangle spans the full width and the middle half of the height,
                        // e.g. a 40x40 icon gives (0,10)-(40,30); the top uses width / 4, so it
                        // matches height / 4 only for square icons.
                        Rect rect = new Rect( 0, holder.icon.getWidth() / 4, holder.icon.getWidth(), holder.icon.getHeight() * 3 / 4 );
                        RectF rectF= new RectF( rect.left, rect.top, rect.right, rect.bottom );

                        ShapeDrawable drawable=new ShapeDrawable();
                        drawable.setBounds( rect );
                        drawable.getPaint().setColor( occupancyView.getCategoryColor( category ) );
                        // All eight corner radii are a quarter of the width, 10 for a 40-wide
                        // icon, which gives the bar rounded ends.
                        drawable.setShape( new RoundRectShape( new float[] { rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4},
                                rectF, new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 } ) );

                        // Bitmap.createBitmap throws IllegalArgumentException when the width or
                        // height is zero, so an icon laid out with no size is only logged and left
                        // without a swatch.
                        try
                        {
                            Bitmap iconBitmap = Bitmap.createBitmap( holder.icon.getWidth(), holder.icon.getHeight(), Bitmap.Config.ARGB_8888 );
                            Canvas canvas = new Canvas( iconBitmap );
                            drawable.draw( canvas );

                            holder.icon.setImageBitmap( iconBitmap );
                        }
                        catch( IllegalArgumentException e )
                        {
                            Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
                        }
                    }
                });

                holder.title.setText( CommonUtils.garbageTypeName( ActHistoricalOccupancy.this, category ) );
                holder.subtitle.setText( CommonUtils.formatSize( item.second, true ) );

                // Each bound row posts another scroll to the top, which keeps the surrounding
                // scroll view at its start while the list fills in.
                scrollToTop();

                return convertView;
            }

            class ProportionViewHolder
            {
                ImageView icon;
                TextView title;
                TextView subtitle;
            }
        } );

        (( UIExpandedListView )findViewById( R.id.listView ) ).onWindowFocusChanged( true );
    }

    /**
     * This scrolls the content to the top. It is posted to the main looper so it
     * runs after the current layout work.
     */
    private void scrollToTop()
    {
        final ScrollView scrollView = (ScrollView) findViewById( R.id.content );

        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.fullScroll( ScrollView.FOCUS_UP );
            }
        } );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_historical_occupancy );

        applyLanguage();
        initOccupancyView();
    }
}
