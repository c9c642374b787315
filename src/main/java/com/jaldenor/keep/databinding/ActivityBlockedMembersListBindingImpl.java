// Binding implementation for res/layout/activity_blocked_members_list.xml: maps the layout's views onto ActivityBlockedMembersListBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.jaldenor.keep.R;

public class ActivityBlockedMembersListBindingImpl extends ActivityBlockedMembersListBinding {
  /**
   * Maps the two view ids to indexes 1 and 2; filled once at class load.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarBlockedMembersList, 1);
    sViewsWithIds.put(R.id.recyclerSelectUser, 2);
  }

  public ActivityBlockedMembersListBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 3 is the array length needed to hold index 2; index 0 exists but no field reads it.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ActivityBlockedMembersListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Casts run in index order; if either view's class in the layout differs, ClassCastException
    // is thrown before setRootTag is reached.
    super(bindingComponent, root, (Toolbar) bindings[1], (RecyclerView) bindings[2]);
    setRootTag(root);
  }
}
