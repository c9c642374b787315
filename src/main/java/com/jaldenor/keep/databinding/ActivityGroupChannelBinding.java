// Binding class for res/layout/activity_group_channel.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract holder for the 24 views of the group-channel layout; every field is public final and
 * assigned only by the constructor, so each reference stays fixed for the binding's life.
 */
public abstract class ActivityGroupChannelBinding extends ViewOnlyBinding {
  /**
   * Fields follow index order: toolbarChannelMain takes index 1 of the Impl's bindings array and
   * each later field the next index, ending with recyclerViewStickersOverview at 24.
   */
  public final Toolbar toolbarChannelMain;
  public final ImageView imageViewBackground;
  /**
   * recyclerMemberList and recyclerGroupChat are both RecyclerView, at indexes 3 and 4; swapping
   * their constructor parameters would compile and run, binding each list field to the other's
   * view.
   */
  public final RecyclerView recyclerMemberList;
  public final RecyclerView recyclerGroupChat;
  public final FrameLayout framelayoutTopMenu;
  /**
   * Six fields are LinearLayout, at indexes 6, 7 and 10 through 13; only parameter position tells
   * them apart, so any reorder among them must be matched in ActivityGroupChannelBindingImpl or
   * the fields cross silently.
   */
  public final LinearLayout linearlayoutTopmenuInvite;
  public final LinearLayout linearlayoutTopmenuNotification;
  public final ImageView imageViewTopmenuNotification;
  public final TextView textViewTopmenuNotification;
  public final LinearLayout linearlayoutTopmenuBackground;
  public final LinearLayout linearlayoutTopmenuVoiceCall;
  public final LinearLayout linearlayoutTopmenuVideoCall;
  public final LinearLayout linearlayoutStickerPreview;
  /**
   * imageViewStickerPreview, imageViewCloseStickerPreview and imageViewOpenStickerMenu are
   * consecutive ImageView indexes 14, 15 and 16, and imageViewBackground at 2 and
   * imageViewTopmenuNotification at 8 share the same type.
   */
  public final ImageView imageViewStickerPreview;
  public final ImageView imageViewCloseStickerPreview;
  public final ImageView imageViewOpenStickerMenu;
  /**
   * Buttons sit at indexes 17, 18 and 20 with the EditText at 19 between them; the Impl's casts
   * depend on that exact interleaving.
   */
  public final Button buttonGroupChatGalleryUpload;
  public final Button buttonGroupChatCameraUpload;
  public final EditText edittextGroupChatMessage;
  public final Button buttonGroupChatSend;
  public final LinearLayout linearlayoutStickers;
  public final RecyclerView recyclerViewStickers;
  public final LinearLayout linearlayoutStickersOverview;
  public final RecyclerView recyclerViewStickersOverview;

  /**
   * Swapping parameters of different types, such as the LinearLayout and RecyclerView at indexes
   * 21 and 22, makes the Impl fail to compile; same-type swaps compile and misbind.
   */
  protected ActivityGroupChannelBinding(Object bindingComponent, View root, Toolbar toolbarChannelMain, ImageView imageViewBackground, RecyclerView recyclerMemberList, RecyclerView recyclerGroupChat, FrameLayout framelayoutTopMenu, LinearLayout linearlayoutTopmenuInvite, LinearLayout linearlayoutTopmenuNotification, ImageView imageViewTopmenuNotification, TextView textViewTopmenuNotification, LinearLayout linearlayoutTopmenuBackground, LinearLayout linearlayoutTopmenuVoiceCall, LinearLayout linearlayoutTopmenuVideoCall, LinearLayout linearlayoutStickerPreview, ImageView imageViewStickerPreview, ImageView imageViewCloseStickerPreview, ImageView imageViewOpenStickerMenu, Button buttonGroupChatGalleryUpload, Button buttonGroupChatCameraUpload, EditText edittextGroupChatMessage, Button buttonGroupChatSend, LinearLayout linearlayoutStickers, RecyclerView recyclerViewStickers, LinearLayout linearlayoutStickersOverview, RecyclerView recyclerViewStickersOverview) {
    super(bindingComponent, root, 0);
    this.toolbarChannelMain = toolbarChannelMain;
    this.imageViewBackground = imageViewBackground;
    this.recyclerMemberList = recyclerMemberList;
    this.recyclerGroupChat = recyclerGroupChat;
    this.framelayoutTopMenu = framelayoutTopMenu;
    this.linearlayoutTopmenuInvite = linearlayoutTopmenuInvite;
    this.linearlayoutTopmenuNotification = linearlayoutTopmenuNotification;
    this.imageViewTopmenuNotification = imageViewTopmenuNotification;
    this.textViewTopmenuNotification = textViewTopmenuNotification;
    this.linearlayoutTopmenuBackground = linearlayoutTopmenuBackground;
    this.linearlayoutTopmenuVoiceCall = linearlayoutTopmenuVoiceCall;
    this.linearlayoutTopmenuVideoCall = linearlayoutTopmenuVideoCall;
    this.linearlayoutStickerPreview = linearlayoutStickerPreview;
    this.imageViewStickerPreview = imageViewStickerPreview;
    this.imageViewCloseStickerPreview = imageViewCloseStickerPreview;
    this.imageViewOpenStickerMenu = imageViewOpenStickerMenu;
    this.buttonGroupChatGalleryUpload = buttonGroupChatGalleryUpload;
    this.buttonGroupChatCameraUpload = buttonGroupChatCameraUpload;
    this.edittextGroupChatMessage = edittextGroupChatMessage;
    this.buttonGroupChatSend = buttonGroupChatSend;
    this.linearlayoutStickers = linearlayoutStickers;
    this.recyclerViewStickers = recyclerViewStickers;
    this.linearlayoutStickersOverview = linearlayoutStickersOverview;
    this.recyclerViewStickersOverview = recyclerViewStickersOverview;
  }
}
