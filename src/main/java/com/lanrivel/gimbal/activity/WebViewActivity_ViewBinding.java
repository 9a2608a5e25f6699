/*
 * Binds WebViewActivity's title text and web view fields and routes linear_back taps to
 * onClickBack; unbind reverses each step and may run only once.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;

public class WebViewActivity_ViewBinding<T extends WebViewActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  public WebViewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Both fields are assigned before the listener, so a lookup failure leaves no listener
    // attached.
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web, "field 'mWebView'", WebView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    viewLinearBack = view;
    // The debouncing listener passes on only one tap of a quick double tap, so onClickBack does
    // not run twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextTitle = null;
    // After unbind the activity no longer holds the WebView through this field.
    target.mWebView = null;

    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
