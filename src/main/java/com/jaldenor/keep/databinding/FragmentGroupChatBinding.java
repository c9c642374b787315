// Binding class for res/layout/fragment_group_chat.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentGroupChatBinding extends ViewDataBinding {
  protected FragmentGroupChatBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
  }
}
