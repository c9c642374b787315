// Binding implementation for res/layout/activity_new_group_channel.xml: maps the layout's views onto ActivityNewGroupChannelBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityNewGroupChannelBindingImpl extends ActivityNewGroupChannelBinding {
  /**
   * Maps each view id to its slot in the array built by mapBindings; the static block fills it
   * once, before any constructor can run, and it is private to this class, so ids shared with
   * other layouts cannot clash.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.editNewChannelName, 2);
    sViewsWithIds.put(R.id.btnNext, 3);
  }

  public ActivityNewGroupChannelBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 4 covers slots 0 through 3, since the highest slot put in sViewsWithIds is 3.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private ActivityNewGroupChannelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (Toolbar) bindings[1], (EditText) bindings[2], (Button) bindings[3]);
    setRootTag(root);
  }
}
