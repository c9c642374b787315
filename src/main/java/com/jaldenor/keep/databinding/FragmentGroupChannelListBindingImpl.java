// Binding implementation for res/layout/fragment_group_channel_list.xml: maps the layout's views onto FragmentGroupChannelListBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.jaldenor.keep.R;

public class FragmentGroupChannelListBindingImpl extends FragmentGroupChannelListBinding {
  /**
   * Private static map from the two view ids to slots 1 and 2; it is filled once at class
   * initialization and shared by all instances.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.swipeLayoutGroupChannelList, 1);
    sViewsWithIds.put(R.id.recyclerGroupChannelList, 2);
  }

  public FragmentGroupChannelListBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 3 is the highest slot, 2, plus one for slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private FragmentGroupChannelListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The casts read slots 1 and 2 in the order the static block assigns them; a mismatched view
    // type throws ClassCastException.
    super(bindingComponent, root, (SwipeRefreshLayout) bindings[1], (RecyclerView) bindings[2]);
    setRootTag(root);
  }
}
