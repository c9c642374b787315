// Binding implementation for res/layout/activity_friend_request.xml: maps the layout's views onto ActivityFriendRequestBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.jaldenor.keep.R;

public class ActivityFriendRequestBindingImpl extends ActivityFriendRequestBinding {
  /**
   * Id-to-index table for the four views, indexes 1 to 4, built once in the static block below.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarFriendRequest, 1);
    sViewsWithIds.put(R.id.searchInput, 2);
    sViewsWithIds.put(R.id.textViewSearchCount, 3);
    sViewsWithIds.put(R.id.friendList, 4);
  }

  public ActivityFriendRequestBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Length 5 so index 4 fits; index 0 is part of the array but is not handed to any field.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  /**
   * Private overload: the public constructor must start with this(...), so the array is produced
   * in that argument and indexed here.
   */
  private ActivityFriendRequestBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (Toolbar) bindings[1], (EditText) bindings[2], (TextView) bindings[3], (RecyclerView) bindings[4]);
    // Called last, after the superclass constructor has assigned every field.
    setRootTag(root);
  }
}
