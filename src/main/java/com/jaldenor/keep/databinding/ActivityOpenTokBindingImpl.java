// Binding implementation for res/layout/activity_open_tok.xml: maps the layout's views onto ActivityOpenTokBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBindingComponent;

public class ActivityOpenTokBindingImpl extends ActivityOpenTokBinding {
  /**
   * Left empty, since no view in this layout is mapped to a slot; it is still passed to
   * mapBindings.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  public ActivityOpenTokBindingImpl(DataBindingComponent bindingComponent, View root) {
    // A count of 1 reserves only slot 0, and the private constructor below never reads the array
    // it receives.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, sViewsWithIds));
  }

  private ActivityOpenTokBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root);
    setRootTag(root);
  }
}
