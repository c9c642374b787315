// Binding class for res/layout/friend_list_header.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.TextView;

public abstract class FriendListHeaderBinding extends ViewOnlyBinding {
  public final TextView textViewHeaderTitle;
  public final TextView textViewHeaderCount;

  protected FriendListHeaderBinding(Object bindingComponent, View root, TextView textViewHeaderTitle, TextView textViewHeaderCount) {
    super(bindingComponent, root, 0);
    this.textViewHeaderTitle = textViewHeaderTitle;
    this.textViewHeaderCount = textViewHeaderCount;
  }
}
