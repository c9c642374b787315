// Binding implementation for res/layout/friend_list_header.xml: maps the layout's views onto FriendListHeaderBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class FriendListHeaderBindingImpl extends FriendListHeaderBinding {
  /**
   * Maps the title and count TextViews to slots 1 and 2; the static block fills it before any
   * instance exists.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.textViewHeaderTitle, 1);
    sViewsWithIds.put(R.id.textViewHeaderCount, 2);
  }

  public FriendListHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 3 covers slot 0 plus the two mapped slots.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private FriendListHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Both casts are TextView, so swapping indexes 1 and 2 would compile but put the count text in
    // the title field.
    super(bindingComponent, root, (TextView) bindings[1], (TextView) bindings[2]);
    setRootTag(root);
  }
}
