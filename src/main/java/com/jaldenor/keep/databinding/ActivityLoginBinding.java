// Binding class for res/layout/activity_login.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.widget.ContentLoadingProgressBar;

/**
 * Abstract holder for the login layout's eleven views, each public final and assigned once by the
 * constructor.
 */
public abstract class ActivityLoginBinding extends ViewOnlyBinding {
  /**
   * layoutLogin comes from index 0 of the Impl's bindings array, which has no id entry; the
   * remaining ten fields take indexes 1 to 10.
   */
  public final FrameLayout layoutLogin;
  /**
   * loginForm and scrollViewTermsOfServiceArea are both ScrollView (indexes 1 and 9), as are pairs
   * of EditText (2, 3), Button (5, 7) and TextView (6, 8); swapping the members of a pair in the
   * constructor compiles but crosses the views.
   */
  public final ScrollView loginForm;
  public final EditText editLoginUserId;
  public final EditText editLoginUserPassword;
  public final CheckBox termsAgreementCheckbox;
  public final Button termsAgreementButton;
  public final TextView textViewTermsOfService;
  public final Button buttonLoginConnect;
  public final TextView applicationVersion;
  public final ScrollView scrollViewTermsOfServiceArea;
  public final ContentLoadingProgressBar progressLogin;

  /**
   * Parameter order must match the Impl's casts index by index, from 0 to 10.
   */
  protected ActivityLoginBinding(Object bindingComponent, View root, FrameLayout layoutLogin, ScrollView loginForm, EditText editLoginUserId, EditText editLoginUserPassword, CheckBox termsAgreementCheckbox, Button termsAgreementButton, TextView textViewTermsOfService, Button buttonLoginConnect, TextView applicationVersion, ScrollView scrollViewTermsOfServiceArea, ContentLoadingProgressBar progressLogin) {
    super(bindingComponent, root, 0);
    this.layoutLogin = layoutLogin;
    this.loginForm = loginForm;
    this.editLoginUserId = editLoginUserId;
    this.editLoginUserPassword = editLoginUserPassword;
    this.termsAgreementCheckbox = termsAgreementCheckbox;
    this.termsAgreementButton = termsAgreementButton;
    this.textViewTermsOfService = textViewTermsOfService;
    this.buttonLoginConnect = buttonLoginConnect;
    this.applicationVersion = applicationVersion;
    this.scrollViewTermsOfServiceArea = scrollViewTermsOfServiceArea;
    this.progressLogin = progressLogin;
  }
}
