package com.lanrivel.gimbal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrivel.gimbal.download.CameraMessage;

import java.util.List;

/**
 * Bottom popup with one wheel per list; OK sends SELECT_VALUE with the first wheel's text, then
 * "." and the other wheels' texts if there are more wheels ("-1.25", "2.5", "80").
 */
public class ValuePickerPopup extends PopupWindow {

    @SafeVarargs
    public ValuePickerPopup(Context context, final Handler handler, String title, int[] positions,
                            final List<String>... wheels) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        if (!title.isEmpty()) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 24, 0, 0);
            layout.addView(titleView);
        }

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        final NumberPicker[] pickers = new NumberPicker[wheels.length];
        for (int i = 0; i < wheels.length; i++) {
            NumberPicker picker = new NumberPicker(context);
            // Blocking descendant focus keeps the picker's inner text field from taking focus and
            // opening the keyboard.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(0);
            picker.setMaxValue(wheels[i].size() - 1);
            // A picker value is an index from 0 to size - 1 that shows the list entry at that
            // index, so getValue maps straight back into the list.
            picker.setDisplayedValues(wheels[i].toArray(new String[0]));
            // Without wrapping, each wheel stops at its first and last entries.
            picker.setWrapSelectorWheel(false);
            picker.setValue(positions[i]);
            pickers[i] = picker;
            row.addView(picker);
        }
        layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking "3" and "75" on two wheels gives "3.75". A single wheel on "80" gives
                // just "80". A third wheel's text is appended after the second with no separator.
                StringBuilder text = new StringBuilder(wheels[0].get(pickers[0].getValue()));
                if (wheels.length > 1) {
                    text.append('.');
                }
                for (int i = 1; i < wheels.length; i++) {
                    text.append(wheels[i].get(pickers[i].getValue()));
                }
                // The message's what is the SELECT_VALUE ordinal and its obj is the built string,
                // so the receiving handler must compare against that ordinal.
                handler.obtainMessage(CameraMessage.MessageType.SELECT_VALUE.ordinal(), text.toString())
                        .sendToTarget();
                dismiss();
            }
        });
        layout.addView(ok);

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
