// Binding class for res/layout/activity_new_group_channel.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;

/**
 * Abstract so that only a subclass such as ActivityNewGroupChannelBindingImpl, which locates the
 * views, can be created; its public final fields give callers direct typed access to them.
 */
public abstract class ActivityNewGroupChannelBinding extends ViewOnlyBinding {
  public final Toolbar toolbar;
  public final EditText editNewChannelName;
  public final Button btnNext;

  /**
   * Parameter order must match the casts passed from the Impl's constructor.
   */
  protected ActivityNewGroupChannelBinding(Object bindingComponent, View root, Toolbar toolbar, EditText editNewChannelName, Button btnNext) {
    super(bindingComponent, root, 0);
    this.toolbar = toolbar;
    this.editNewChannelName = editNewChannelName;
    this.btnNext = btnNext;
  }
}
