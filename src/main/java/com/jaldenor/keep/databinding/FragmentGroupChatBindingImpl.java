// Binding implementation for res/layout/fragment_group_chat.xml: maps the layout's views onto FragmentGroupChatBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBindingComponent;

public class FragmentGroupChatBindingImpl extends FragmentGroupChatBinding {
  /**
   * Stays empty: the layout maps no view to a slot, so mapBindings is given an empty map.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  public FragmentGroupChatBindingImpl(DataBindingComponent bindingComponent, View root) {
    // A count of 1 leaves room for slot 0 only; the array is received but not read.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, sViewsWithIds));
  }

  private FragmentGroupChatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The base constructor takes no views, only the component and the root.
    super(bindingComponent, root);
    setRootTag(root);
  }
}
