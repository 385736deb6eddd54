package com.cyvitix.tag_sync.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A label and its value side by side: the two TextViews the layout places inside it, the second
 * showing the value.
 */
public class CompoundCtrlTvTv extends LinearLayout {

    public CompoundCtrlTvTv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        ((TextView) getChildAt(1)).setText(value);
    }
}
