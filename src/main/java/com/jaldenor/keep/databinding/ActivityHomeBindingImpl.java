// Binding implementation for res/layout/activity_home.xml: maps the layout's views onto ActivityHomeBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaldenor.keep.R;

public class ActivityHomeBindingImpl extends ActivityHomeBinding {
  /**
   * Id-to-index table for the eight views, indexes 1 to 8, built once at class load.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarMain, 1);
    sViewsWithIds.put(R.id.viewPager, 2);
    sViewsWithIds.put(R.id.homeNavigation, 3);
    sViewsWithIds.put(R.id.mask, 4);
    sViewsWithIds.put(R.id.fab_home, 5);
    sViewsWithIds.put(R.id.fabTimelineMenu, 6);
    sViewsWithIds.put(R.id.fab_timeline_photo, 7);
    sViewsWithIds.put(R.id.fab_timeline_article, 8);
  }

  public ActivityHomeBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 9 slots hold indexes up to 8; index 0 is allocated but not passed on.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
  }

  /**
   * Separate constructor so the array, computed in the this(...) argument, can be indexed once per
   * view before setRootTag runs.
   */
  private ActivityHomeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The (View) cast at index 4 accepts any view, so only the other seven casts can throw
    // ClassCastException if the layout declares a different class.
    super(bindingComponent, root, (Toolbar) bindings[1], (ViewPager) bindings[2], (BottomNavigationView) bindings[3], (View) bindings[4], (FloatingActionButton) bindings[5], (FloatingActionsMenu) bindings[6], (FloatingActionButton) bindings[7], (FloatingActionButton) bindings[8]);
    setRootTag(root);
  }
}
