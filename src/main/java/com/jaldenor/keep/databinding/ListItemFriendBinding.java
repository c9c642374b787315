// Binding class for res/layout/list_item_friend.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Abstract holder for one friend row: an icon and four TextViews, set once as final fields by a
 * subclass such as ListItemFriendBindingImpl that finds them in the row's view tree.
 */
public abstract class ListItemFriendBinding extends ViewOnlyBinding {
  public final ImageView imageViewFriendIcon;
  public final TextView textViewFriendName;
  public final TextView textViewLastMessage;
  public final TextView textViewUpdatedAt;
  public final TextView textViewUnreadCount;

  /**
   * Four of the parameters share the type TextView, so the order here must match the Impl's slots
   * 2 through 5 exactly.
   */
  protected ListItemFriendBinding(Object bindingComponent, View root, ImageView imageViewFriendIcon, TextView textViewFriendName, TextView textViewLastMessage, TextView textViewUpdatedAt, TextView textViewUnreadCount) {
    super(bindingComponent, root, 0);
    this.imageViewFriendIcon = imageViewFriendIcon;
    this.textViewFriendName = textViewFriendName;
    this.textViewLastMessage = textViewLastMessage;
    this.textViewUpdatedAt = textViewUpdatedAt;
    this.textViewUnreadCount = textViewUnreadCount;
  }
}
