// Binding implementation for res/layout/list_item_member.xml: maps the layout's views onto ListItemMemberBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ListItemMemberBindingImpl extends ListItemMemberBinding {
  /**
   * Maps the member icon to slot 1 and the user name to slot 2 in the static block below.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.imageIcon, 1);
    sViewsWithIds.put(R.id.textViewUserName, 2);
  }

  public ListItemMemberBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 3 covers slot 0 and slots 1 and 2.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ListItemMemberBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 1 must hold an ImageView and slot 2 a TextView, or the cast throws ClassCastException.
    super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2]);
    setRootTag(root);
  }
}
