// Binding class for res/layout/list_item_member.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ListItemMemberBinding extends ViewOnlyBinding {
  public final ImageView imageIcon;
  public final TextView textViewUserName;

  protected ListItemMemberBinding(Object bindingComponent, View root, ImageView imageIcon, TextView textViewUserName) {
    super(bindingComponent, root, 0);
    this.imageIcon = imageIcon;
    this.textViewUserName = textViewUserName;
  }
}
