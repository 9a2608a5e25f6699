/*
 * Gives a TextView the icon typeface loaded from the app's menu.ttf asset, applied in each
 * constructor.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {
    private Context context;

    public IconTextView(Context context) {
        super(context);
        this.context = context;
        applyIconTypeface();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyIconTypeface();
    }

    private void applyIconTypeface() {
        // A new Typeface is created from the asset file each time a view is constructed.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "menu.ttf");
        this.setTypeface(tf);
    }
}
