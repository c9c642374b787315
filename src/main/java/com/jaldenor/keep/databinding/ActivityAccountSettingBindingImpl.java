// Binding implementation for res/layout/activity_account_setting.xml: maps the layout's views onto ActivityAccountSettingBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityAccountSettingBindingImpl extends ActivityAccountSettingBinding {
  /**
   * Maps each view id to its index in the bindings array; static, so it is filled once at class
   * load and shared by every instance.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarSettings, 1);
    sViewsWithIds.put(R.id.image_view_profile, 2);
    sViewsWithIds.put(R.id.nicknameTextView, 3);
    sViewsWithIds.put(R.id.linear_layout_nickname, 4);
    sViewsWithIds.put(R.id.textViewNickname, 5);
    sViewsWithIds.put(R.id.switchStampPreview, 6);
    sViewsWithIds.put(R.id.linear_layout_blocked_members_list, 7);
    sViewsWithIds.put(R.id.textViewApplicationVersion, 8);
    sViewsWithIds.put(R.id.logout, 9);
  }

  public ActivityAccountSettingBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 10 is the array length: the table uses indexes 1 to 9 and index 0 is read below as
    // layoutSettings, so the highest index, 9, fits.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
  }

  /**
   * A separate private constructor is needed because Java requires this(...) first: the public one
   * builds the array in the argument, and this one indexes it once per view.
   */
  private ActivityAccountSettingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A cast that does not match the view's class in the layout throws ClassCastException when the
    // binding is created.
    super(bindingComponent, root, (LinearLayout) bindings[0], (Toolbar) bindings[1], (ImageView) bindings[2], (TextView) bindings[3], (LinearLayout) bindings[4], (TextView) bindings[5], (SwitchCompat) bindings[6], (LinearLayout) bindings[7], (TextView) bindings[8], (Button) bindings[9]);
    setRootTag(root);
  }
}
