// Binding implementation for res/layout/activity_login.xml: maps the layout's views onto ActivityLoginBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityLoginBindingImpl extends ActivityLoginBinding {
  /**
   * Maps ten view ids to indexes 1 to 10; index 0 has no entry and is read separately below.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.loginForm, 1);
    sViewsWithIds.put(R.id.editLoginUserId, 2);
    sViewsWithIds.put(R.id.editLoginUserPassword, 3);
    sViewsWithIds.put(R.id.termsAgreementCheckbox, 4);
    sViewsWithIds.put(R.id.terms_agreement_button, 5);
    sViewsWithIds.put(R.id.textViewTermsOfService, 6);
    sViewsWithIds.put(R.id.button_login_connect, 7);
    sViewsWithIds.put(R.id.applicationVersion, 8);
    sViewsWithIds.put(R.id.scrollViewTermsOfServiceArea, 9);
    sViewsWithIds.put(R.id.progressLogin, 10);
  }

  public ActivityLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 11 is the array length: indexes 1 to 10 from the table plus index 0, which becomes
    // layoutLogin.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
  }

  /**
   * Private overload because Java requires this(...) first; the public constructor builds the
   * array in that argument and this one casts all eleven entries.
   */
  private ActivityLoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // If the view at any index is not the class cast here, starting with the FrameLayout at index
    // 0, creation throws ClassCastException.
    super(bindingComponent, root, (FrameLayout) bindings[0], (ScrollView) bindings[1], (EditText) bindings[2], (EditText) bindings[3], (CheckBox) bindings[4], (Button) bindings[5], (TextView) bindings[6], (Button) bindings[7], (TextView) bindings[8], (ScrollView) bindings[9], (ContentLoadingProgressBar) bindings[10]);
    // Runs after super has assigned all eleven fields.
    setRootTag(root);
  }
}
