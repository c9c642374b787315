// Binding class for res/layout/activity_account_setting.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

/**
 * Abstract holder for the account-setting layout's views; every field is public final and assigned
 * only in the constructor, so each reference stays fixed for the binding's life.
 */
public abstract class ActivityAccountSettingBinding extends ViewOnlyBinding {
  /**
   * layoutSettings is filled from index 0 of the Impl's bindings array, which has no entry in its
   * id table; the nine fields after it take indexes 1 to 9 in declaration order.
   */
  public final LinearLayout layoutSettings;
  public final Toolbar toolbarSettings;
  public final ImageView imageViewProfile;
  public final TextView nicknameTextView;
  public final LinearLayout linearLayoutNickname;
  public final TextView textViewNickname;
  public final SwitchCompat switchStampPreview;
  public final LinearLayout linearLayoutBlockedMembersList;
  public final TextView textViewApplicationVersion;
  public final Button logout;

  /**
   * Parameters must follow the Impl's index order: swapping two of different types breaks
   * compilation of the Impl, while swapping two LinearLayouts, say linearLayoutNickname and
   * linearLayoutBlockedMembersList, compiles and crosses the views.
   */
  protected ActivityAccountSettingBinding(Object bindingComponent, View root, LinearLayout layoutSettings, Toolbar toolbarSettings, ImageView imageViewProfile, TextView nicknameTextView, LinearLayout linearLayoutNickname, TextView textViewNickname, SwitchCompat switchStampPreview, LinearLayout linearLayoutBlockedMembersList, TextView textViewApplicationVersion, Button logout) {
    super(bindingComponent, root, 0);
    this.layoutSettings = layoutSettings;
    this.toolbarSettings = toolbarSettings;
    this.imageViewProfile = imageViewProfile;
    this.nicknameTextView = nicknameTextView;
    this.linearLayoutNickname = linearLayoutNickname;
    this.textViewNickname = textViewNickname;
    this.switchStampPreview = switchStampPreview;
    this.linearLayoutBlockedMembersList = linearLayoutBlockedMembersList;
    this.textViewApplicationVersion = textViewApplicationVersion;
    this.logout = logout;
  }
}
