package com.jaldenor.keep.login

import android.widget.CheckBox
import android.widget.EditText
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.login.interfaces.LoginActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBird
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {

    @Test
    fun signsInAndOpensHome() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<CheckBox>(R.id.termsAgreementCheckbox).isChecked = true
        activity.findViewById<EditText>(R.id.editLoginUserId).setText("aiko")
        activity.findViewById<EditText>(R.id.editLoginUserPassword).setText("aiko-pass")
        activity.findViewById<android.view.View>(R.id.button_login_connect).performClick()

        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("1", PreferenceUtils.getUserId())
        assertEquals("1", SendBird.getCurrentUser().userId)
        assertEquals("Aiko Tanaka", SendBird.getCurrentUser().nickname)
        assertTrue(PreferenceUtils.getToken().isNotEmpty())
    }
}
