/*
 * A ViewPager that ignores all touch input. Through setCurrentItem(int) it jumps to a page without
 * the scroll animation.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 主界面的页面容器：只能用底部按钮切换，不能滑动（滑动不会改变底部按钮的状态）。
 */
public class myViewPager extends ViewPager {

    public myViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here and in onInterceptTouchEvent lets touches pass through to the
        // children, so a drag never moves the page.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Passing false jumps straight to the page. The two-argument overload is not overridden,
        // so callers that use it can still animate.
        super.setCurrentItem(item, false);
    }
}
