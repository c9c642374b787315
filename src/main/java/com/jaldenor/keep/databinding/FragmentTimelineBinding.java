// Binding class for res/layout/fragment_timeline.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Abstract holder for seven views, from a search area through a tab bar to a list and a mask,
 * created only through a subclass such as FragmentTimelineBindingImpl; all fields are final and
 * set once.
 */
public abstract class FragmentTimelineBinding extends ViewOnlyBinding {
  public final LinearLayout searchViewArea;
  public final EditText searchInput;
  /**
   * timelineTab is a FrameLayout distinct from timelineTabLayout, the TabLayout below; the two
   * come from separate ids and slots.
   */
  public final FrameLayout timelineTab;
  public final TabLayout timelineTabLayout;
  public final SwipeRefreshLayout swipeLayoutTimeline;
  public final RecyclerView recyclerTimeline;
  /**
   * Declared as a plain View, so callers get only View methods on it.
   */
  public final View mask;

  protected FragmentTimelineBinding(Object bindingComponent, View root, LinearLayout searchViewArea, EditText searchInput, FrameLayout timelineTab, TabLayout timelineTabLayout, SwipeRefreshLayout swipeLayoutTimeline, RecyclerView recyclerTimeline, View mask) {
    super(bindingComponent, root, 0);
    this.searchViewArea = searchViewArea;
    this.searchInput = searchInput;
    this.timelineTab = timelineTab;
    this.timelineTabLayout = timelineTabLayout;
    this.swipeLayoutTimeline = swipeLayoutTimeline;
    this.recyclerTimeline = recyclerTimeline;
    this.mask = mask;
  }
}
