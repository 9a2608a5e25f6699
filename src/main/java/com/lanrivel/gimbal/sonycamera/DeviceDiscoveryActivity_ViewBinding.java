/*
 * Binds the Wi-Fi list view into the activity's field and routes debounced clicks on the QR button
 * to target.onClick. unbind clears the field and the listener, and throws if called a second time.
 */
package com.lanrivel.gimbal.sonycamera;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class DeviceDiscoveryActivity_ViewBinding<T extends DeviceDiscoveryActivity> implements Unbinder {
    protected T target;

    private View qrButton;

    public DeviceDiscoveryActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.mListViewWifi = Utils.findRequiredViewAsType(source, R.id.list_wifi, "field 'mListViewWifi'", ListView.class);
        // The activity has no field for this button, so the binding keeps it itself. That way
        // unbind can detach the listener, which captures target.
        qrButton = Utils.findRequiredView(source, R.id.bt_qrc, "method 'onClick'");
        qrButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mListViewWifi = null;

        qrButton.setOnClickListener(null);
        qrButton = null;

        this.target = null;
    }
}
