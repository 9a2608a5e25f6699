/*
 * Builds a horizontal row of icon views, one per string resource, with the icon at currentIndex in
 * orange and the others in white. Tapping an icon posts its index to the handler and dismisses the
 * popup. Subclasses supply only the message type and the icon list.
 */
package com.lanrivel.gimbal.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.download.CameraMessage;
import com.lanrivel.gimbal.view.IconTextView;

/**
 * Row of icon-font choices with the current one marked; a pick is sent to the handler as the
 * popup's message type with the picked index.
 */
class IconRowPopup extends PopupWindow {

    /**
     * A currentIndex outside 0 to icons.length-1, such as -1, leaves every icon white.
     */
    IconRowPopup(Context context, final Handler handler, int currentIndex,
                 final CameraMessage.MessageType type, int[] icons) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        // 10 dp in pixels: at density 3.0 this is 30 px, truncated toward zero.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < icons.length; i++) {
            final int index = i;
            IconTextView icon = new IconTextView(context);
            icon.setText(icons[i]);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            icon.setTextColor(i == currentIndex ? context.getResources().getColor(R.color.orange) : Color.WHITE);
            icon.setGravity(Gravity.CENTER);
            icon.setPadding(padding, padding, padding, padding);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // what is the type's ordinal and obj is the index boxed as an Integer; for
                    // example, picking torch in FlashPopup sends what 3 (WINDOW_FLASH) with obj 3.
                    handler.obtainMessage(type.ordinal(), index).sendToTarget();
                    dismiss();
                }
            });
            layout.addView(icon);
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Alpha 0x99 over black gives a translucent dark backdrop behind the icons.
        setBackgroundDrawable(new ColorDrawable(0x99000000));
        setOutsideTouchable(true);
        // With focusable and outside-touchable both set, the popup takes input and a tap outside
        // it dismisses it.
        setFocusable(true);
    }
}
