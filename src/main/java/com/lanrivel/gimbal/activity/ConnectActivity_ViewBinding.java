/*
 * Binds ConnectActivity's refresh layout, state text and Bluetooth switch button from a layout
 * root. It sends touches on the switch to the activity's onTouch and taps on the back row to its
 * onClick, and unbind clears the fields and detaches both listeners. A second unbind throws
 * IllegalStateException because target is then null.
 */
package com.lanrivel.gimbal.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class ConnectActivity_ViewBinding<T extends ConnectActivity> implements Unbinder {
  protected T target;

  private View viewButtonSwitch;

  private View viewLinearBack;

  public ConnectActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mBluetoothState = Utils.findRequiredViewAsType(source, R.id.bluetooth_state, "field 'mBluetoothState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_switch, "field 'mBluetoothSwitchButton' and method 'onTouch'");
    target.mBluetoothSwitchButton = Utils.castView(view, R.id.button_switch, "field 'mBluetoothSwitchButton'", ImageButton.class);
    // Kept so that unbind can detach the touch listener after the target's field is cleared.
    viewButtonSwitch = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The activity's boolean result is returned, so its false lets the button's own touch
        // handling continue.
        return target.onTouch(event);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    viewLinearBack = view;
    // The debouncing listener filters rapid repeat taps before it calls onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise dereference the view fields that were
    // already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRefreshLayout = null;
    target.mBluetoothState = null;
    target.mBluetoothSwitchButton = null;
    viewButtonSwitch.setOnTouchListener(null);
    viewButtonSwitch = null;
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
