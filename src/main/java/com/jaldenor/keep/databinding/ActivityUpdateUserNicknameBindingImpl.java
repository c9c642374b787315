// Binding implementation for res/layout/activity_update_user_nickname.xml: maps the layout's views onto ActivityUpdateUserNicknameBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityUpdateUserNicknameBindingImpl extends ActivityUpdateUserNicknameBinding {
  /**
   * Only four ids are mapped, to slots 1 through 4; slot 0 is not mapped here, yet the constructor
   * reads it for updateNicknameLayout.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarSettings, 1);
    sViewsWithIds.put(R.id.editUserNameTextView, 2);
    sViewsWithIds.put(R.id.settingNicknameLengthTextView, 3);
    sViewsWithIds.put(R.id.save_nickname_button, 4);
  }

  public ActivityUpdateUserNicknameBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 5 is the highest mapped slot, 4, plus slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private ActivityUpdateUserNicknameBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // bindings[0] is cast to LinearLayout, so the view in slot 0 must be a LinearLayout or
    // construction fails with a ClassCastException; save_nickname_button in slot 4 feeds
    // saveNicknameButton.
    super(bindingComponent, root, (LinearLayout) bindings[0], (Toolbar) bindings[1], (EditText) bindings[2], (TextView) bindings[3], (Button) bindings[4]);
    setRootTag(root);
  }
}
