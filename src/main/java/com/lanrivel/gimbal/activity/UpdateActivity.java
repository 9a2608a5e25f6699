/*
 * Shows a single update-check page inside a view pager and closes on the back control. onCreate
 * sets the layout, binds views with ButterKnife, passes the white color to StatusBarHelper, then
 * builds a FragmentPagerAdapter over a list holding one UpdateCheckFragment.
 */
package com.lanrivel.gimbal.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.fragment.UpdateCheckFragment;
import com.lanrivel.gimbal.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends android.support.v7.app.AppCompatActivity {

  @BindView(R.id.view_pager)
  NoScrollViewPager mNoScrollViewPager;

  /**
   * Backing list read by the adapter on each call; any position outside it makes getItem throw.
   */
  private List<Fragment> fragments = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update);
    // Binding must follow setContentView, because the lookups search the layout just set;
    // mNoScrollViewPager is null before this.
    ButterKnife.bind(this);
    StatusBarHelper.setColor(this, getResources().getColor(R.color.white));

    fragments.add(new UpdateCheckFragment());

    // The adapter reads fragments on every call, and getItem(position) indexes the list directly, so it
    // serves the single UpdateCheckFragment at position 0.
    FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
      @Override
      public int getCount() {
        return fragments.size();
      }

      @Override
      public Fragment getItem(int position) {
        return fragments.get(position);
      }
    };
    mNoScrollViewPager.setAdapter(adapter);
  }

  @OnClick(R.id.linear_back)
  public void onClickBack() {
    // Bound to linear_back via @OnClick; finish closes this activity without setting a result.
    finish();
  }
}
