// Binding implementation for res/layout/activity_search_member.xml: maps the layout's views onto ActivitySearchMemberBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.jaldenor.keep.R;

public class ActivitySearchMemberBindingImpl extends ActivitySearchMemberBinding {
  /**
   * Slots 1 to 5 follow field order; buttonDone comes from R.id.button_done, so field names and
   * resource ids do not always match.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarSelectMember, 1);
    sViewsWithIds.put(R.id.button_done, 2);
    sViewsWithIds.put(R.id.recyclerSelectMemberList, 3);
    // R.id.searchInput is also mapped, to slot 2, in FragmentTimelineBindingImpl; each class's own
    // array keeps the two mappings apart.
    sViewsWithIds.put(R.id.searchInput, 4);
    sViewsWithIds.put(R.id.recyclerSearchMember, 5);
  }

  public ActivitySearchMemberBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 6 is the highest slot, 5, plus one.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private ActivitySearchMemberBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The two RecyclerView casts read slots 3 and 5, so a wrong index would compile but bind the
    // wrong list.
    super(bindingComponent, root, (Toolbar) bindings[1], (Button) bindings[2], (RecyclerView) bindings[3], (EditText) bindings[4], (RecyclerView) bindings[5]);
    setRootTag(root);
  }
}
