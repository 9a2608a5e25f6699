package com.lanrivel.gimbal.popup;

import android.content.Context;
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
 * Row of flash modes (0 auto, 1 off, 2 on, 3 torch); a pick is sent as WINDOW_FLASH with the index.
 */
public class FlashPopup extends PopupWindow {
    private static final int[] ICONS = {R.string.icon_flash_auto, R.string.icon_flash_off,
            R.string.icon_flash_on, R.string.icon_flash_torch};

    public FlashPopup(Context context, final Handler handler, int currentIndex) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < ICONS.length; i++) {
            final int index = i;
            IconTextView icon = new IconTextView(context);
            icon.setText(ICONS[i]);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            icon.setTextColor(i == currentIndex ? 0xFFFF9800 : 0xFFFFFFFF);
            icon.setGravity(Gravity.CENTER);
            icon.setPadding(padding, padding, padding, padding);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(CameraMessage.MessageType.WINDOW_FLASH.ordinal(), index).sendToTarget();
                    dismiss();
                }
            });
            layout.addView(icon);
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x99000000));
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
