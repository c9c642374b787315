// Binding class for res/layout/fragment_friend_list.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Abstract holder for a SwipeRefreshLayout and a RecyclerView, created only by a subclass such as
 * FragmentFriendListBindingImpl that finds both views; the final fields are set once.
 */
public abstract class FragmentFriendListBinding extends ViewOnlyBinding {
  public final SwipeRefreshLayout swipeLayoutFriendList;
  public final RecyclerView recyclerFriendList;

  /**
   * The swipe layout comes first, matching slot 1 in the Impl.
   */
  protected FragmentFriendListBinding(Object bindingComponent, View root, SwipeRefreshLayout swipeLayoutFriendList, RecyclerView recyclerFriendList) {
    super(bindingComponent, root, 0);
    this.swipeLayoutFriendList = swipeLayoutFriendList;
    this.recyclerFriendList = recyclerFriendList;
  }
}
