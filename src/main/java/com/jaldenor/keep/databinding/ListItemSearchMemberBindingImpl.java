// Binding implementation for res/layout/list_item_search_member.xml: maps the layout's views onto ListItemSearchMemberBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ListItemSearchMemberBindingImpl extends ListItemSearchMemberBinding {
  /**
   * Maps the icon to slot 1 and the nickname to slot 2; the static block fills it when the class
   * initializes, before the constructor can read it.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.imageViewSearchUserIcon, 1);
    sViewsWithIds.put(R.id.textViewUserNickname, 2);
  }

  public ListItemSearchMemberBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 3 is the highest slot, 2, plus one for slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ListItemSearchMemberBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A view of another type in either slot makes the cast throw.
    super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2]);
    setRootTag(root);
  }
}
