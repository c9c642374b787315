// Binding class for res/layout/activity_open_tok.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;

public abstract class ActivityOpenTokBinding extends ViewOnlyBinding {
  protected ActivityOpenTokBinding(Object bindingComponent, View root) {
    super(bindingComponent, root, 0);
  }
}
