// Binding class for res/layout/list_item_search_member.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Abstract holder for a search result row's icon and nickname, created only through a subclass
 * such as ListItemSearchMemberBindingImpl; both fields are final.
 */
public abstract class ListItemSearchMemberBinding extends ViewOnlyBinding {
  public final ImageView imageViewSearchUserIcon;
  public final TextView textViewUserNickname;

  /**
   * Icon first, then nickname, matching slots 1 and 2 in the Impl.
   */
  protected ListItemSearchMemberBinding(Object bindingComponent, View root, ImageView imageViewSearchUserIcon, TextView textViewUserNickname) {
    super(bindingComponent, root, 0);
    this.imageViewSearchUserIcon = imageViewSearchUserIcon;
    this.textViewUserNickname = textViewUserNickname;
  }
}
