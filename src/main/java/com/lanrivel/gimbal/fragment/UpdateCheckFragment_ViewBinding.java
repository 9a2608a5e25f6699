/*
 * Binds the update-check fragment's views from a source view into the target's fields: a loading
 * layout, firmware and OTA version, log and tip text views, and the start button. Debounced clicks
 * on the start button go to target.onClickStart. The constructor does all the binding in one pass.
 * unbind reverses it and may run only once, because a second call finds target null and throws.
 */
package com.lanrivel.gimbal.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class UpdateCheckFragment_ViewBinding<T extends UpdateCheckFragment> implements Unbinder {
    protected T target;

    private View startButton;

    public UpdateCheckFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view has another type. The
        // quoted description names the field in that error message.
        target.mLayoutLoading = Utils.findRequiredViewAsType(source, R.id.linear_loading, "field 'mLayoutLoading'", LinearLayout.class);
        target.mTextFwVersion = Utils.findRequiredViewAsType(source, R.id.text_fw_version, "field 'mTextFwVersion'", TextView.class);
        target.mTextFwLog = Utils.findRequiredViewAsType(source, R.id.text_fw_log, "field 'mTextFwLog'", TextView.class);
        target.mTextOtaVersion = Utils.findRequiredViewAsType(source, R.id.text_ota_version, "field 'mTextOtaVersion'", TextView.class);
        target.mTextOtaLog = Utils.findRequiredViewAsType(source, R.id.text_ota_log, "field 'mTextOtaLog'", TextView.class);
        // The start button is looked up once and kept in two places: cast to Button for the
        // target's field, and in startButton so unbind can still detach its listener.
        View view = Utils.findRequiredView(source, R.id.button_start, "field 'mButtonStart' and method 'onClickStart'");
        target.mButtonStart = Utils.castView(view, R.id.button_start, "field 'mButtonStart'", Button.class);
        startButton = view;
        // The anonymous listener captures target, so it holds the fragment until unbind removes
        // it.
        startButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickStart();
            }
        });
        target.mTextFwTip = Utils.findRequiredViewAsType(source, R.id.text_fw_tip, "field 'mTextFwTip'", TextView.class);
        target.mTextOtaTip = Utils.findRequiredViewAsType(source, R.id.text_ota_tip, "field 'mTextOtaTip'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind, after which target and startButton are both null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mLayoutLoading = null;
        target.mTextFwVersion = null;
        target.mTextFwLog = null;
        target.mTextOtaVersion = null;
        target.mTextOtaLog = null;
        target.mButtonStart = null;
        target.mTextFwTip = null;
        target.mTextOtaTip = null;

        // Clearing the listener drops the button's reference to the captured target.
        startButton.setOnClickListener(null);
        startButton = null;

        this.target = null;
    }
}
