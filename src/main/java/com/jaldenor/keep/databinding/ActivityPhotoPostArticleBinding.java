// Binding class for res/layout/activity_photo_post_article.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for eight views, created only through a subclass such as
 * ActivityPhotoPostArticleBindingImpl; each field is final and set once by the constructor, so
 * callers read views directly instead of searching the tree.
 */
public abstract class ActivityPhotoPostArticleBinding extends ViewOnlyBinding {
  public final Toolbar toolbarPhotoArticlePost;
  public final Button imageButtonPhotoArticlePost;
  public final EditText editTextPhotoArticleText;
  public final RecyclerView recyclerViewPhotoArticleSelectImages;
  public final Button imageButtonPhotoArticleCamera;
  public final Button imageButtonPhotoArticlePhoto;
  public final TextView textViewPhotoPostLimit;
  /**
   * Typed as FrameLayout here, while the field of the same name in FragmentTimelineBinding is a
   * plain View; each layout decides the type of its own view with that id.
   */
  public final FrameLayout mask;

  /**
   * Parameters arrive in the same order as slots 1 through 8 in the Impl, so adding or moving a
   * view means changing both.
   */
  protected ActivityPhotoPostArticleBinding(Object bindingComponent, View root, Toolbar toolbarPhotoArticlePost, Button imageButtonPhotoArticlePost, EditText editTextPhotoArticleText, RecyclerView recyclerViewPhotoArticleSelectImages, Button imageButtonPhotoArticleCamera, Button imageButtonPhotoArticlePhoto, TextView textViewPhotoPostLimit, FrameLayout mask) {
    super(bindingComponent, root, 0);
    this.toolbarPhotoArticlePost = toolbarPhotoArticlePost;
    this.imageButtonPhotoArticlePost = imageButtonPhotoArticlePost;
    this.editTextPhotoArticleText = editTextPhotoArticleText;
    this.recyclerViewPhotoArticleSelectImages = recyclerViewPhotoArticleSelectImages;
    this.imageButtonPhotoArticleCamera = imageButtonPhotoArticleCamera;
    this.imageButtonPhotoArticlePhoto = imageButtonPhotoArticlePhoto;
    this.textViewPhotoPostLimit = textViewPhotoPostLimit;
    this.mask = mask;
  }
}
