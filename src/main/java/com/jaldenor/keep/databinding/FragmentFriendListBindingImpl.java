// Binding implementation for res/layout/fragment_friend_list.xml: maps the layout's views onto FragmentFriendListBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.jaldenor.keep.R;

public class FragmentFriendListBindingImpl extends FragmentFriendListBinding {
  /**
   * Maps the swipe layout to slot 1 and the list to slot 2; the static block fills it when the
   * class initializes, before any constructor runs.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.swipeLayoutFriendList, 1);
    sViewsWithIds.put(R.id.recyclerFriendList, 2);
  }

  public FragmentFriendListBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 3 covers slot 0 and the two mapped slots.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private FragmentFriendListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 1 must hold a SwipeRefreshLayout and slot 2 a RecyclerView, or the cast throws.
    super(bindingComponent, root, (SwipeRefreshLayout) bindings[1], (RecyclerView) bindings[2]);
    setRootTag(root);
  }
}
