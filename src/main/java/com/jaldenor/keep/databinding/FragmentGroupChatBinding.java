// Binding class for res/layout/fragment_group_chat.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;

public abstract class FragmentGroupChatBinding extends ViewOnlyBinding {
  protected FragmentGroupChatBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
  }
}
