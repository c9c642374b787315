// Binding implementation for res/layout/list_item_friend.xml: maps the layout's views onto ListItemFriendBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ListItemFriendBindingImpl extends ListItemFriendBinding {
  /**
   * Maps the icon to slot 1 and the four TextViews to slots 2 through 5, in the same order as the
   * constructor parameters.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.imageViewFriendIcon, 1);
    sViewsWithIds.put(R.id.textViewFriendName, 2);
    sViewsWithIds.put(R.id.textViewLastMessage, 3);
    sViewsWithIds.put(R.id.textViewUpdatedAt, 4);
    sViewsWithIds.put(R.id.textViewUnreadCount, 5);
  }

  public ListItemFriendBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 6 is the highest slot, 5, plus one.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private ListItemFriendBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots 2 to 5 all hold TextViews, so a wrong index would pass the cast and quietly bind the
    // wrong text.
    super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2], (TextView) bindings[3], (TextView) bindings[4], (TextView) bindings[5]);
    setRootTag(root);
  }
}
