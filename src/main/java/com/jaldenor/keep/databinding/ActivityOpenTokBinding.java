// Binding class for res/layout/activity_open_tok.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityOpenTokBinding extends ViewDataBinding {
  protected ActivityOpenTokBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
  }
}
