// Binding implementation for res/layout/activity_group_channel.xml: maps the layout's views onto ActivityGroupChannelBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.jaldenor.keep.R;

public class ActivityGroupChannelBindingImpl extends ActivityGroupChannelBinding {
  /**
   * Maps all 24 view ids to indexes 1 to 24 of the bindings array; static, so it is filled once
   * when the class loads and reused by every instance.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Each index here must equal the bindings position cast for that view in the super call below,
    // so adding a view means a new id entry, a new index, a longer array and a new parameter.
    sViewsWithIds.put(R.id.toolbarChannelMain, 1);
    sViewsWithIds.put(R.id.imageViewBackground, 2);
    sViewsWithIds.put(R.id.recyclerMemberList, 3);
    sViewsWithIds.put(R.id.recyclerGroupChat, 4);
    sViewsWithIds.put(R.id.framelayoutTopMenu, 5);
    sViewsWithIds.put(R.id.linearlayout_topmenu_invite, 6);
    sViewsWithIds.put(R.id.linearlayout_topmenu_notification, 7);
    sViewsWithIds.put(R.id.imageViewTopmenuNotification, 8);
    sViewsWithIds.put(R.id.textViewTopmenuNotification, 9);
    sViewsWithIds.put(R.id.linearlayout_topmenu_background, 10);
    sViewsWithIds.put(R.id.linearlayout_topmenu_voice_call, 11);
    sViewsWithIds.put(R.id.linearlayout_topmenu_video_call, 12);
    sViewsWithIds.put(R.id.linearlayoutStickerPreview, 13);
    sViewsWithIds.put(R.id.imageViewStickerPreview, 14);
    sViewsWithIds.put(R.id.imageViewCloseStickerPreview, 15);
    sViewsWithIds.put(R.id.imageView_open_sticker_menu, 16);
    sViewsWithIds.put(R.id.button_group_chat_gallery_upload, 17);
    sViewsWithIds.put(R.id.button_group_chat_camera_upload, 18);
    sViewsWithIds.put(R.id.edittextGroupChatMessage, 19);
    sViewsWithIds.put(R.id.button_group_chat_send, 20);
    sViewsWithIds.put(R.id.linearlayoutStickers, 21);
    sViewsWithIds.put(R.id.recyclerViewStickers, 22);
    sViewsWithIds.put(R.id.linearlayoutStickersOverview, 23);
    sViewsWithIds.put(R.id.recyclerViewStickersOverview, 24);
  }

  public ActivityGroupChannelBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 25 is the array length: the highest index in the table is 24, so one more slot is needed,
    // and index 0 is allocated but never read.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 25, null, sViewsWithIds));
  }

  /**
   * Private overload because Java allows nothing before this(...): the public constructor computes
   * the array as the argument, and this one casts each of the 24 entries.
   */
  private ActivityGroupChannelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A cast that disagrees with the view class in the layout throws ClassCastException while the
    // binding is being created, so no partly built instance is returned.
    super(bindingComponent, root, (Toolbar) bindings[1], (ImageView) bindings[2], (RecyclerView) bindings[3], (RecyclerView) bindings[4], (FrameLayout) bindings[5], (LinearLayout) bindings[6], (LinearLayout) bindings[7], (ImageView) bindings[8], (TextView) bindings[9], (LinearLayout) bindings[10], (LinearLayout) bindings[11], (LinearLayout) bindings[12], (LinearLayout) bindings[13], (ImageView) bindings[14], (ImageView) bindings[15], (ImageView) bindings[16], (Button) bindings[17], (Button) bindings[18], (EditText) bindings[19], (Button) bindings[20], (LinearLayout) bindings[21], (RecyclerView) bindings[22], (LinearLayout) bindings[23], (RecyclerView) bindings[24]);
    // Runs only after super has assigned all 24 fields.
    setRootTag(root);
  }
}
