// Binding class for res/layout/activity_search_member.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for a toolbar, a done button, a search field and two RecyclerViews; only a
 * subclass such as ActivitySearchMemberBindingImpl creates it and supplies the views.
 */
public abstract class ActivitySearchMemberBinding extends ViewOnlyBinding {
  public final Toolbar toolbarSelectMember;
  public final Button buttonDone;
  /**
   * There are two RecyclerView fields, recyclerSelectMemberList and recyclerSearchMember; each is
   * bound to its own view id, so they must not be swapped.
   */
  public final RecyclerView recyclerSelectMemberList;
  public final EditText searchInput;
  public final RecyclerView recyclerSearchMember;

  protected ActivitySearchMemberBinding(Object bindingComponent, View root, Toolbar toolbarSelectMember, Button buttonDone, RecyclerView recyclerSelectMemberList, EditText searchInput, RecyclerView recyclerSearchMember) {
    super(bindingComponent, root, 0);
    this.toolbarSelectMember = toolbarSelectMember;
    this.buttonDone = buttonDone;
    this.recyclerSelectMemberList = recyclerSelectMemberList;
    this.searchInput = searchInput;
    this.recyclerSearchMember = recyclerSearchMember;
  }
}
