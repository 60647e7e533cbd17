/*
 * A ViewPager for image carousels that sit inside vertically scrolling pages, so that horizontal
 * swipes reach the pager.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 放在上下滚动的页面里的图片轮播：左右滑动时不让外面的 ScrollView 抢走手势。
 */
public class ADViewPager extends ViewPager {

    public ADViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This runs for every event, including the first DOWN, so the parent chain cannot
        // intercept before the pager has seen the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
