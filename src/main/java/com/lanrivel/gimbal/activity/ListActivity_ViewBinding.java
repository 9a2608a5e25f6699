/*
 * Binds ListActivity's title text and list view by id and sends clicks on the back view to
 * onClickBack through a debouncing listener. unbind clears both fields, detaches the back listener
 * and nulls the target; a second call throws because the null target is the cleared marker.
 */
package com.lanrivel.gimbal.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.MyListView;

public class ListActivity_ViewBinding<T extends ListActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove its listener, since the activity keeps no field for this view.
   */
  private View backView;

  public ListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTextTitle'", TextView.class);
    target.mMyListView = Utils.findRequiredViewAsType(source, R.id.size_list, "field 'mMyListView'", MyListView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    backView = view;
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
    target.mMyListView = null;

    backView.setOnClickListener(null);
    backView = null;

    this.target = null;
  }
}
