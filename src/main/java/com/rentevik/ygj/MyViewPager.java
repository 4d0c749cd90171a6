/*
 * ViewPager whose swipe paging can be switched off. When off, both touch handlers return false
 * without calling the pager, so touches reach its children. scrollToPage jumps to a clamped page
 * without animation.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可关闭手势翻页的 ViewPager（图片放大拖动时先关闭翻页）
 */
public class MyViewPager extends ViewPager {
    private boolean isCanScroll = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 开/关手势翻页
    public void setCanScroll(boolean canScroll) {
        isCanScroll = canScroll;
    }

    // 直接跳到指定页（超出范围取边界页）
    public void scrollToPage(int index) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (count <= 0) return;
        // Example: with 5 pages, index 9 goes to page 4 and -2 to page 0; false turns off smooth
        // scrolling.
        setCurrentItem(Math.max(0, Math.min(index, count - 1)), false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits so the pager never sees the event while scrolling is disabled.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
