// Binding implementation for res/layout/fragment_timeline.xml: maps the layout's views onto FragmentTimelineBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.jaldenor.keep.R;

public class FragmentTimelineBindingImpl extends FragmentTimelineBinding {
  /**
   * Maps the seven ids to slots 1 through 7 in field order; R.id.searchInput and R.id.mask are
   * also mapped in other Impl classes, but each class has its own private static array.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.searchViewArea, 1);
    sViewsWithIds.put(R.id.searchInput, 2);
    sViewsWithIds.put(R.id.timelineTab, 3);
    sViewsWithIds.put(R.id.timelineTabLayout, 4);
    sViewsWithIds.put(R.id.swipeLayoutTimeline, 5);
    sViewsWithIds.put(R.id.recyclerTimeline, 6);
    sViewsWithIds.put(R.id.mask, 7);
  }

  public FragmentTimelineBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 8 is the highest slot, 7, plus one for slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private FragmentTimelineBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The last argument is cast only to View, so any view type is accepted for mask, while the
    // other six casts fail with ClassCastException if the layout's view type differs.
    super(bindingComponent, root, (LinearLayout) bindings[1], (EditText) bindings[2], (FrameLayout) bindings[3], (TabLayout) bindings[4], (SwipeRefreshLayout) bindings[5], (RecyclerView) bindings[6], (View) bindings[7]);
    setRootTag(root);
  }
}
