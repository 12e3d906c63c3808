package com.zenvetec.jetscanlite;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/*
SplitToolbar is a custom Toolbar with full width ActionMenuView.
 */

public class SplitToolbar extends Toolbar {
    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this two-argument overload is intercepted. The caller's params object is changed before
     * attaching, so the menu view is added already at full width. Other children pass through
     * unchanged.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // the ActionMenuView is stretched to the full toolbar width
        if (child instanceof ActionMenuView)
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        super.addView(child, params);
    }

}
