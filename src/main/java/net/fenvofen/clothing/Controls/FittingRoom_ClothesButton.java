/*
 * An ImageView that also carries one garment's fitting-room data. It orders by fitLevel, so
 * sorting a list of these gives the layering order.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.widget.ImageView;

/**
 * 试衣间里的一件衣服。按 fitLevel 从小到大排序，就是从里到外的穿衣层次。
 */
public class FittingRoom_ClothesButton extends ImageView implements Comparable<FittingRoom_ClothesButton> {

    public int clothesID;
    public int fitLevel;
    public int clothesSortBigLevelID;//64上衣，79下装，121鞋
    public String smallPath;
    public String buyUrl;
    public String rejectLevels;//占用的身体部位，逗号分隔

    public FittingRoom_ClothesButton(Context context) {
        super(context);
    }

    @Override
    public int compareTo(FittingRoom_ClothesButton other) {
        // Integer.compare avoids the overflow that subtracting the levels could cause. Equal
        // levels compare as 0.
        return Integer.compare(fitLevel, other.fitLevel);
    }
}
