/*
 * Shows the outcome of a junk clean. It reads a CleanResult from the launching intent, prints the
 * cleaned and skipped totals with the values highlighted, and lists each garbage category by size,
 * largest first. The occupancy bar and the category rows are filled only after the bar's first
 * global layout. Each row then draws its own rounded colour swatch once its icon is laid out, and
 * slides in from the right. Swatch colours come from the UIOccupancyView, so each row matches its
 * bar segment.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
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
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***********************************************************************************************************************
 * 清理完成
 **********************************************************************************************************************/
public class ActCleanFinished extends LanguageAwareActivity {

    /**
     * Set in onCreate before showResult runs; showResult and the layout callbacks read it from
     * here.
     */
    private CleanResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher has to put a Bundle under "bundle" that holds a CleanResult under "result".
        result = (CleanResult)getIntent().getBundleExtra("bundle").getSerializable("result");

        setContentView(R.layout.act_clean_finished);
        setupCaption();
        showResult();
    }

    private void setupCaption() {
        View layout = findViewById(R.id.caption);
        layout = layout.findViewById(R.id.back);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActCleanFinished.Back");
                finish();
            }
        });

        TextView text = (TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt);
        text.setText(getResources().getString(R.string.content_list_action_junk_clean));
    }

    private void showResult() {
        // 清理大小
        TextView cleanedSize = (TextView)findViewById(R.id.cleanedSize);
        cleanedSize.setText(CommonUtils.formatSize(result.cleanedSize, true));

        // 清理数
        TextView cleanedDesc = (TextView)findViewById(R.id.cleanedDesc);
        String deleteResultDesc = getResources().getString(R.string.ActCleanFinished_ResultDesc);
        String cleanedSizeStr = CommonUtils.formatSize(result.cleanedSize, true);
        // The skipped value is printed as its raw number, without the size formatting used for the
        // cleaned total.
        String skippedSizeStr = String.valueOf(result.skippedSize);
        // The template takes the cleaned string as its first argument and the skipped string as
        // its second.
        deleteResultDesc = String.format(deleteResultDesc, cleanedSizeStr, skippedSizeStr);
        SpannableString deleteResultDescStr = new SpannableString(deleteResultDesc);
        // The spans find each value by searching the formatted text: the first match for the
        // cleaned string and the last match for the skipped one. If both read "12", each still
        // gets its own span, as long as cleaned comes first in the template.
        deleteResultDescStr.setSpan(
            new ForegroundColorSpan(getResources().getColor(R.color.text_secondary)),
            deleteResultDesc.indexOf(cleanedSizeStr),
            deleteResultDesc.indexOf(cleanedSizeStr) + cleanedSizeStr.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        deleteResultDescStr.setSpan(
            new ForegroundColorSpan(getResources().getColor(R.color.text_secondary)),
            deleteResultDesc.lastIndexOf(skippedSizeStr),
            deleteResultDesc.lastIndexOf(skippedSizeStr) + skippedSizeStr.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // RelativeSizeSpan 1.08f draws each highlighted value 8% larger than the surrounding text.
        deleteResultDescStr.setSpan(
            new RelativeSizeSpan(1.08f), deleteResultDesc.indexOf(cleanedSizeStr),
            deleteResultDesc.indexOf(cleanedSizeStr) + cleanedSizeStr.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        deleteResultDescStr.setSpan(
            new RelativeSizeSpan(1.08f),
            deleteResultDesc.lastIndexOf(skippedSizeStr),
            deleteResultDesc.lastIndexOf(skippedSizeStr) + skippedSizeStr.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cleanedDesc.setText(deleteResultDescStr);

        // 垃圾列表
        final UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);
        final TreeMap<CommonUtils.GarbageType, CleanResult.CategoryStat> categoryResults = result.categoryResults;

        // Only the byte size of each category is copied into this map; the TreeMap keys keep the
        // category enum's ordering.
        final TreeMap<CommonUtils.GarbageType, Long> proportions = new TreeMap<>();
        for(Map.Entry<CommonUtils.GarbageType, CleanResult.CategoryStat> entry : categoryResults.entrySet()) {
            proportions.put(entry.getKey(), entry.getValue().size);
        }
        // 对比例表进行排序，占比高的进行排
        List<Map.Entry<CommonUtils.GarbageType, Long>> proportionList = new ArrayList<Map.Entry<CommonUtils.GarbageType, Long>>(proportions.entrySet());

        // The comparator compares entry1 to entry0, so the order is descending: sizes 300, 500 and
        // 100 become 500, 300, 100. Collections.sort is stable, so equal sizes keep their TreeMap
        // key order.
        Collections.sort(proportionList, new Comparator<Map.Entry<CommonUtils.GarbageType, Long>>() {
            public int compare(Map.Entry<CommonUtils.GarbageType, Long> entry0, Map.Entry<CommonUtils.GarbageType, Long> entry1) {
                return entry1.getValue().compareTo(entry0.getValue());
            }
        });

        // Use proportionList to re-order the list view list

        final List<Pair<CommonUtils.GarbageType, Long>> showItems = new ArrayList<>();
        // Both lists are built in the same sorted order, so bar segments and rows line up. Each
        // stat is a fresh CategoryStat holding only fileCount and size.
        final List<Pair<CommonUtils.GarbageType, CleanResult.CategoryStat>> statItems = new ArrayList<>();
        for(Map.Entry<CommonUtils.GarbageType, Long> entry : proportionList) {
            final Pair<CommonUtils.GarbageType, Long> showItem = new Pair<>(entry.getKey(), entry.getValue());
            showItems.add(showItem);

            CleanResult.CategoryStat stat = new CleanResult.CategoryStat();
            stat.fileCount = categoryResults.get(entry.getKey()).fileCount;
            stat.size = categoryResults.get(entry.getKey()).size;

            final Pair<CommonUtils.GarbageType, CleanResult.CategoryStat> statItem
                = new Pair<>(entry.getKey(), stat);
            statItems.add(statItem);
        }

        // The listener removes itself first so its body runs once. The two branches are the same
        // removal under its API 16 name and its older name.
        occupancyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    occupancyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    occupancyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                occupancyView.setProportions(showItems);
                showResultItems(statItems);
            }
        });
    }

    private void showResultItems(final List<Pair<CommonUtils.GarbageType, CleanResult.CategoryStat>> list) {

        LinearLayout listLayout = (LinearLayout)findViewById(R.id.cleanListLayout);
        final UIOccupancyView occupancyView = (UIOccupancyView)findViewById(R.id.occupancyView);
        LayoutInflater inflater = LayoutInflater.from(ActCleanFinished.this);

        for(final Pair<CommonUtils.GarbageType, CleanResult.CategoryStat> item : list) {

            // The row is inflated without a parent; its layout params come later from addView.
            final View itemView = inflater.inflate(R.layout.item_clean_result, null);
            final ImageView icon = (ImageView)itemView.findViewById(R.id.icon);
            icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        icon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The swatch covers the full icon width and the middle half of its height. For
                    // a 48x48 icon the rect is (0,12)-(48,36), and the corner radius is width/4 =
                    // 12.
                    Rect rect = new Rect(0, icon.getHeight() / 4, icon.getWidth(), icon.getHeight() * 3 / 4);

                    RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);

                    ShapeDrawable drawable = new ShapeDrawable();
                    drawable.setBounds(rect);
                    drawable.getPaint().setColor(occupancyView.getCategoryColor(item.first));
                    // All eight outer corner radii are width/4, and the inner rectangle's radii
                    // are all zero.
                    drawable.setShape(
                            new RoundRectShape(
                                    new float[]{rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4,
                                            rect.width() / 4, rect.width() / 4, rect.width() / 4, rect.width() / 4}, rectF,
                                    new float[]{0, 0, 0, 0, 0, 0, 0, 0}));

                    // Bitmap.createBitmap throws IllegalArgumentException for a zero width or
                    // height. That case is only logged, and the icon keeps its layout drawable.
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.draw(canvas);
                        icon.setImageBitmap(bitmap);
                    } catch (IllegalArgumentException e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }
            });

            TextView type = (TextView)itemView.findViewById(R.id.type);
            TextView desc = (TextView)itemView.findViewById(R.id.desc);

            type.setText(CommonUtils.garbageTypeName(ActCleanFinished.this, item.first));

            // The count, the size number and the unit are separate template arguments, so the
            // count and the number can be highlighted without the unit.
            String fileCountStr = String.valueOf(item.second.fileCount);
            String fileSizeStr  = CommonUtils.formatSize(item.second.size, false);
            String sizeUnitStr  = CommonUtils.sizeUnit(item.second.size);

            String resultItem = getResources().getString(R.string.ActCleanFinished_ResultItem);
            resultItem = String.format(resultItem, fileCountStr, fileSizeStr, sizeUnitStr);

            SpannableString resultItemStr = new SpannableString(resultItem);
            ForegroundColorSpan countSpan
                = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            ForegroundColorSpan sizeSpan
                = new ForegroundColorSpan(getResources().getColor(R.color.text_secondary));
            // As in the totals, the count span uses the first match and the size span the last
            // match. If both read "3", the first occurrence is treated as the count.
            resultItemStr.setSpan(countSpan,
                resultItem.indexOf(fileCountStr),
                resultItem.indexOf(fileCountStr) + fileCountStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resultItemStr.setSpan(sizeSpan,
                resultItem.lastIndexOf(fileSizeStr),
                resultItem.lastIndexOf(fileSizeStr) + fileSizeStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            desc.setText(resultItemStr);
            // Each row fills the width and has a fixed height of default_item_height.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.default_item_height));
            listLayout.addView(itemView, params);

            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The row is pushed a full width to the right before it is drawn, so it starts
                    // off screen instead of flashing in place.
                    itemView.setTranslationX(itemView.getWidth());

                    // The animator runs from the row's width down to 0 over 680 ms at a linear
                    // rate, and the update listener copies each value into translationX. A 1080 px
                    // row is at 540 px after 340 ms.
                    ObjectAnimator   objectAnimator  = ObjectAnimator.ofFloat(itemView, "", itemView.getWidth(), 0);
                    objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            itemView.setTranslationX((Float)valueAnimator.getAnimatedValue());
                        }
                    });
                    objectAnimator.setDuration(680);
                    objectAnimator.setInterpolator(new LinearInterpolator());
                    objectAnimator.start();
                }
            });
        }
    }
}
