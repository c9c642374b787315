// Binding class for res/layout/activity_friend_request.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for four views of the friend-request layout: a Toolbar, an EditText, a TextView
 * and a RecyclerView, each public final and set once by the constructor.
 */
public abstract class ActivityFriendRequestBinding extends ViewOnlyBinding {
  public final Toolbar toolbarFriendRequest;
  public final EditText searchInput;
  public final TextView textViewSearchCount;
  public final RecyclerView friendList;

  /**
   * The four view parameters follow the Impl's indexes 1 to 4; all differ in type, so a reorder
   * shows up as a compile error in the Impl.
   */
  protected ActivityFriendRequestBinding(Object bindingComponent, View root, Toolbar toolbarFriendRequest, EditText searchInput, TextView textViewSearchCount, RecyclerView friendList) {
    super(bindingComponent, root, 0);
    this.toolbarFriendRequest = toolbarFriendRequest;
    this.searchInput = searchInput;
    this.textViewSearchCount = textViewSearchCount;
    this.friendList = friendList;
  }
}
