// Binding class for res/layout/fragment_group_channel_list.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Same shape as FragmentFriendListBinding but for another layout: a SwipeRefreshLayout and a
 * RecyclerView, exposed as final fields and supplied only by a subclass such as
 * FragmentGroupChannelListBindingImpl.
 */
public abstract class FragmentGroupChannelListBinding extends ViewOnlyBinding {
  public final SwipeRefreshLayout swipeLayoutGroupChannelList;
  public final RecyclerView recyclerGroupChannelList;

  /**
   * Argument order matches slots 1 and 2 in the Impl.
   */
  protected FragmentGroupChannelListBinding(Object bindingComponent, View root, SwipeRefreshLayout swipeLayoutGroupChannelList, RecyclerView recyclerGroupChannelList) {
    super(bindingComponent, root, 0);
    this.swipeLayoutGroupChannelList = swipeLayoutGroupChannelList;
    this.recyclerGroupChannelList = recyclerGroupChannelList;
  }
}
