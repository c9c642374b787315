// Binding implementation for res/layout/activity_article_post.xml: maps the layout's views onto ActivityArticlePostBinding; it binds no variables.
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

public class ActivityArticlePostBindingImpl extends ActivityArticlePostBinding {
  /**
   * Pairs each of the ten view ids with its array index, 1 to 10; built once in the static block
   * and shared by all instances.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.toolbarArticlePost, 1);
    sViewsWithIds.put(R.id.imageButtonArticlePost, 2);
    sViewsWithIds.put(R.id.buttonSelectCategory, 3);
    sViewsWithIds.put(R.id.editTextArticleTitle, 4);
    sViewsWithIds.put(R.id.editTextArticleText, 5);
    sViewsWithIds.put(R.id.recyclerViewSelectImages, 6);
    sViewsWithIds.put(R.id.imageButtonArticleCamera, 7);
    sViewsWithIds.put(R.id.imageButtonArticlePhoto, 8);
    sViewsWithIds.put(R.id.textViewPhotoPostLimit, 9);
    sViewsWithIds.put(R.id.mask, 10);
  }

  public ActivityArticlePostBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 11 slots are allocated so index 10, the last id, fits; index 0 is allocated too but is never
    // passed to the superclass.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
  }

  /**
   * The public constructor builds the array inside this(...), since nothing may run before it;
   * this private overload then casts every needed index.
   */
  private ActivityArticlePostBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast must match the view class the layout declares for that id, or creation fails with
    // ClassCastException.
    super(bindingComponent, root, (Toolbar) bindings[1], (Button) bindings[2], (Button) bindings[3], (EditText) bindings[4], (EditText) bindings[5], (RecyclerView) bindings[6], (Button) bindings[7], (Button) bindings[8], (TextView) bindings[9], (FrameLayout) bindings[10]);
    setRootTag(root);
  }
}
