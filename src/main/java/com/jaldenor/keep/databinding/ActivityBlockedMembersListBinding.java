// Binding class for res/layout/activity_blocked_members_list.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for two views, a Toolbar and a RecyclerView, exposed as public final fields
 * assigned only in the constructor.
 */
public abstract class ActivityBlockedMembersListBinding extends ViewOnlyBinding {
  public final Toolbar toolbarBlockedMembersList;
  public final RecyclerView recyclerSelectUser;

  /**
   * Parameter order matches the Impl's indexes 1 and 2; their types differ, so a swap fails to
   * compile rather than crossing views.
   */
  protected ActivityBlockedMembersListBinding(Object bindingComponent, View root, Toolbar toolbarBlockedMembersList, RecyclerView recyclerSelectUser) {
    super(bindingComponent, root, 0);
    this.toolbarBlockedMembersList = toolbarBlockedMembersList;
    this.recyclerSelectUser = recyclerSelectUser;
  }
}
