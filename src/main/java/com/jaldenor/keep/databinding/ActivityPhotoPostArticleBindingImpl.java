// Binding implementation for res/layout/activity_photo_post_article.xml: maps the layout's views onto ActivityPhotoPostArticleBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.jaldenor.keep.R;

public class ActivityPhotoPostArticleBindingImpl extends ActivityPhotoPostArticleBinding {
  /**
   * Holds the slot for each of the eight view ids, 1 through 8 in field order; slot 0 is not
   * assigned here.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarPhotoArticlePost, 1);
    sViewsWithIds.put(R.id.imageButtonPhotoArticlePost, 2);
    sViewsWithIds.put(R.id.editTextPhotoArticleText, 3);
    sViewsWithIds.put(R.id.recyclerViewPhotoArticleSelectImages, 4);
    sViewsWithIds.put(R.id.imageButtonPhotoArticleCamera, 5);
    sViewsWithIds.put(R.id.imageButtonPhotoArticlePhoto, 6);
    sViewsWithIds.put(R.id.textViewPhotoPostLimit, 7);
    // R.id.mask is also mapped in FragmentTimelineBindingImpl, but each class keeps its own static
    // SparseIntArray, so the two entries never meet.
    sViewsWithIds.put(R.id.mask, 8);
  }

  public ActivityPhotoPostArticleBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 9 is the highest slot, 8, plus one for slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
  }

  private ActivityPhotoPostArticleBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast must match the type of the view found in that slot, or a ClassCastException ends
    // construction; the index-to-type pairing follows the static block above.
    super(bindingComponent, root, (Toolbar) bindings[1], (Button) bindings[2], (EditText) bindings[3], (RecyclerView) bindings[4], (Button) bindings[5], (Button) bindings[6], (TextView) bindings[7], (FrameLayout) bindings[8]);
    setRootTag(root);
  }
}
