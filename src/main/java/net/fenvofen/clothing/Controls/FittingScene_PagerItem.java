/*
 * A vertically scrolling page made of two equal-width columns. It exposes public state for the
 * code that fills it: paging counters, column heights, the image views in each column and the
 * loaded scene data. The constructor builds only the empty layout.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景选择的一个分类页：两列瀑布流，左右两列分别放图片。
 */
public class FittingScene_PagerItem extends ScrollView {

    public int clothesSceneSortID;
    /**
     * Paging starts at 1. pageIndexMax starts at -1, before any limit has been set.
     */
    public int pageIndex = 1;
    public int pageIndexMax = -1;
    /**
     * Both column heights start at 0 and are kept as public state next to the column views.
     */
    public int leftHeight = 0;
    public int rightHeight = 0;
    public LinearLayout leftLinear;
    public LinearLayout rightLinear;
    public List<ImageView> leftButtons = new ArrayList<>();
    public List<ImageView> rightButtons = new ArrayList<>();
    public List<FittingScene_Data> jsonData = new ArrayList<>();

    public FittingScene_PagerItem(Context context) {
        super(context);
        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        leftLinear = column(context);
        rightLinear = column(context);
        columns.addView(leftLinear);
        columns.addView(rightLinear);
        // A ScrollView takes a single direct child, so both columns go inside one horizontal row
        // that matches the width and wraps the height.
        addView(columns, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static LinearLayout column(Context context) {
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 gives each column half of the row, whatever its content.
        linear.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return linear;
    }
}
