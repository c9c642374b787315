// Binding class for res/layout/activity_update_user_nickname.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

/**
 * Abstract holder for five views, one of them a LinearLayout, created only through a subclass such
 * as ActivityUpdateUserNicknameBindingImpl; the fields are final and set once.
 */
public abstract class ActivityUpdateUserNicknameBinding extends ViewOnlyBinding {
  /**
   * Unlike the other fields, this one is not filled from an id in the Impl's map but from slot 0
   * of the bindings array.
   */
  public final LinearLayout updateNicknameLayout;
  public final Toolbar toolbarSettings;
  public final EditText editUserNameTextView;
  public final TextView settingNicknameLengthTextView;
  public final Button saveNicknameButton;

  /**
   * Parameter order matches the Impl's casts, with slot 0 first.
   */
  protected ActivityUpdateUserNicknameBinding(Object bindingComponent, View root, LinearLayout updateNicknameLayout, Toolbar toolbarSettings, EditText editUserNameTextView, TextView settingNicknameLengthTextView, Button saveNicknameButton) {
    super(bindingComponent, root, 0);
    this.updateNicknameLayout = updateNicknameLayout;
    this.toolbarSettings = toolbarSettings;
    this.editUserNameTextView = editUserNameTextView;
    this.settingNicknameLengthTextView = settingNicknameLengthTextView;
    this.saveNicknameButton = saveNicknameButton;
  }
}
