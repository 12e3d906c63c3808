/*
 * A ViewPager that lets zoomable image views take horizontal drags before it changes pages. For
 * these views it asks whether the image can still move in the drag's direction, and it also lets a
 * grabbed signature keep the gesture. Any other view falls back to ViewPager's own test. Measuring
 * is retried once after refreshing the adapter if it throws.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyZoomViewPager extends ViewPager {

    public MyZoomViewPager(Context context) {
        super(context);
    }

    public MyZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        if (v instanceof SignImageView) {
            SignImageView zv = (SignImageView) v;

            // A grabbed signature keeps the gesture (SignImageView is a ZoomImageView, so it is
            // asked first).
            return zv.mode == SignImageView.DRAG_SIGN || zv.mode == SignImageView.SIZE_SIGN
                    || zv.canScrollHorizontallyFroyo(-dx);
        }
        else if (v instanceof ZoomImageView) {
            ZoomImageView zv = (ZoomImageView) v;

            // The drag delta is negated before being passed, so a true result keeps the pager from
            // flipping while the zoomed image can still pan.
            return zv.canScrollHorizontallyFroyo(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        // If measuring fails with an IllegalStateException, refresh the adapter and measure again.

        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            PagerAdapter adapter = getAdapter();
            // Without an adapter the exception is dropped and no second measure happens; if the
            // retry also throws, that exception propagates.
            if(adapter != null) {
                adapter.notifyDataSetChanged();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
