// Binding class for res/layout/activity_article_post.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for the article-post layout's ten views, each a public final field set only by
 * the constructor; no field here is fed from index 0 of the Impl's array.
 */
public abstract class ActivityArticlePostBinding extends ViewOnlyBinding {
  public final Toolbar toolbarArticlePost;
  /**
   * Four fields are Button (imageButtonArticlePost, buttonSelectCategory,
   * imageButtonArticleCamera, imageButtonArticlePhoto), at indexes 2, 3, 7 and 8; the type does
   * not tell them apart, only their position does.
   */
  public final Button imageButtonArticlePost;
  public final Button buttonSelectCategory;
  public final EditText editTextArticleTitle;
  public final EditText editTextArticleText;
  public final RecyclerView recyclerViewSelectImages;
  public final Button imageButtonArticleCamera;
  public final Button imageButtonArticlePhoto;
  public final TextView textViewPhotoPostLimit;
  public final FrameLayout mask;

  /**
   * Parameter order mirrors the Impl's indexes 1 to 10; swapping two same-type parameters, for
   * example editTextArticleTitle and editTextArticleText, compiles but crosses the views, while
   * swapping different types makes the Impl fail to compile.
   */
  protected ActivityArticlePostBinding(Object bindingComponent, View root, Toolbar toolbarArticlePost, Button imageButtonArticlePost, Button buttonSelectCategory, EditText editTextArticleTitle, EditText editTextArticleText, RecyclerView recyclerViewSelectImages, Button imageButtonArticleCamera, Button imageButtonArticlePhoto, TextView textViewPhotoPostLimit, FrameLayout mask) {
    super(bindingComponent, root, 0);
    this.toolbarArticlePost = toolbarArticlePost;
    this.imageButtonArticlePost = imageButtonArticlePost;
    this.buttonSelectCategory = buttonSelectCategory;
    this.editTextArticleTitle = editTextArticleTitle;
    this.editTextArticleText = editTextArticleText;
    this.recyclerViewSelectImages = recyclerViewSelectImages;
    this.imageButtonArticleCamera = imageButtonArticleCamera;
    this.imageButtonArticlePhoto = imageButtonArticlePhoto;
    this.textViewPhotoPostLimit = textViewPhotoPostLimit;
    this.mask = mask;
  }
}
