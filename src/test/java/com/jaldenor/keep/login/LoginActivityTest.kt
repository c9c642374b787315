/*
 * Drives LoginActivity under Robolectric against the test backend and the chat fake: form login,
 * validation that stops before any request, a rejected password, resuming a stored token, chat
 * connect or profile-update failures, the version-check dialogs and the unauthorized-logout alert.
 * Each test builds the activity, acts on its views, then runs the main looper through idleUntil or
 * idleFor until something observable happens, such as the activity finishing or the button coming
 * back. Only then does it assert on started intents, PreferenceUtils values and SendBird's current
 * user. Tests that need a stored session call signIn before building the activity, so
 * LoginActivity sees the token at start.
 */
package com.jaldenor.keep.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonParser
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.login.interfaces.LoginActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import com.sendbird.android.SendBird
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LoginActivityTest : AppTest() {

    /**
     * Maps every dialog Robolectric has recorded as shown in this test to its content text. The
     * cast assumes each one is a MaterialDialog, so any other dialog type throws here instead of
     * being listed.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().map { (it as MaterialDialog).contentView!!.text.toString() }

    @Test
    fun signsInAndOpensHome() {
        // setup() runs create, start, resume and visible, so the form's views exist and are
        // attached before the fields are filled.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<CheckBox>(R.id.termsAgreementCheckbox).isChecked = true
        activity.findViewById<EditText>(R.id.editLoginUserId).setText("aiko")
        activity.findViewById<EditText>(R.id.editLoginUserPassword).setText("aiko-pass")
        // The terms box is checked first. termsAndEmptyFieldsStopBeforeAnyRequest shows that
        // without it the click only raises the agreement alert.
        activity.findViewById<android.view.View>(R.id.button_login_connect).performClick()

        // Waits on finishing rather than a fixed time, because login, chat connect and profile
        // update complete asynchronously on the looper.
        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The backend id for aiko is "1". The chat user must carry that same id and the backend's
        // display name as its nickname.
        assertEquals("1", PreferenceUtils.getUserId())
        assertEquals("1", SendBird.getCurrentUser().userId)
        assertEquals("Aiko Tanaka", SendBird.getCurrentUser().nickname)
        // Only non-emptiness is checked, since the token's content is issued by the backend.
        assertTrue(PreferenceUtils.getToken().isNotEmpty())
    }

    @Test
    fun termsAndEmptyFieldsStopBeforeAnyRequest() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val box = activity.findViewById<CheckBox>(R.id.termsAgreementCheckbox)
        val label = activity.findViewById<View>(R.id.terms_agreement_button)
        val userId = activity.findViewById<EditText>(R.id.editLoginUserId)
        val password = activity.findViewById<EditText>(R.id.editLoginUserPassword)
        val button = activity.findViewById<View>(R.id.button_login_connect)
        val required = activity.getString(R.string.required)

        userId.setText("aiko")
        password.setText("aiko-pass")
        button.performClick()
        // With the box unchecked, the agreement alert is the only dialog, and the fields are not
        // yet validated.
        assertEquals(listOf(activity.getString(R.string.agreement_alert)), dialogTexts())
        // Clicking the label toggles the checkbox both ways. The third click leaves it checked, so
        // the next clicks get past the terms check and reach field validation.
        label.performClick()
        assertTrue(box.isChecked)
        label.performClick()
        assertFalse(box.isChecked)
        label.performClick()

        userId.setText("")
        password.setText("")
        button.performClick()
        // Both empty fields get the required error in one pass, and focus goes to the first
        // invalid one, the user id.
        assertEquals(required, userId.error)
        assertEquals(required, password.error)
        assertTrue(userId.isFocused)
        userId.setText("aiko")
        button.performClick()
        // Once the user id is filled, its error is cleared while the password keeps its error and
        // now takes the focus.
        assertNull(userId.error)
        assertEquals(required, password.error)
        assertTrue(password.isFocused)

        // Had any of the three clicks sent /login, its answer would have come by now.
        idleFor(1500)
        // After the wait, three things together show that no request ran: the button is still
        // enabled, the activity is still open and no user id was stored.
        assertTrue(button.isEnabled)
        assertFalse(activity.isFinishing)
        assertEquals(required, password.error)
        assertEquals("", PreferenceUtils.getUserId())
    }

    @Test
    fun wrongPasswordShowsTheErrorAndEnablesTheButtonAgain() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val userId = activity.findViewById<EditText>(R.id.editLoginUserId)
        val button = activity.findViewById<View>(R.id.button_login_connect)
        activity.findViewById<CheckBox>(R.id.termsAgreementCheckbox).isChecked = true
        userId.setText("aiko")
        activity.findViewById<EditText>(R.id.editLoginUserPassword).setText("ben-pass")
        button.performClick()
        // The button is disabled as soon as the request starts, so more taps cannot send a second
        // login.
        assertFalse(button.isEnabled)

        idleUntil { button.isEnabled }
        // The rejection is shown as an error on the user-id field, not as a dialog, and no token
        // is stored.
        assertEquals(activity.getString(R.string.please_check_your_username_password), userId.error)
        assertFalse(activity.isFinishing)
        assertEquals("", PreferenceUtils.getToken())
    }

    @Test
    fun storedTokenGoesToHomeWithoutTheForm() {
        // Stores a session for user 2 before the activity starts, so LoginActivity takes the
        // stored-token path instead of waiting for the form.
        signIn(2)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The form is already hidden right after setup, before the reconnect completes.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginForm).visibility)

        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("2", SendBird.getCurrentUser().userId)
        assertEquals("Ben Carter", SendBird.getCurrentUser().nickname)
    }

    @Test
    fun aFailedChatConnectOrProfileUpdateLetsTheUserLogInAgain() {
        // The stored session's reconnect fails: the error and the form are shown.
        signIn(2)
        // Makes the chat fake fail its connect call, so the stored session's reconnect fails.
        ChatServer.failCalls("connect")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.button_login_connect)
        fun snackbar() = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
        // snackbar() reads the snackbar's text, or null when no snackbar is on screen. The wait
        // ends once the network error is shown.
        idleUntil { snackbar() == activity.getString(R.string.network_error_message) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginForm).visibility)
        assertTrue(button.isEnabled)

        // The login's profile update fails: the error is shown and the button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time have dismissed the first snackbar, so the message checked
        // below must come from the new attempt.
        assertNull(snackbar())
        // Now connect succeeds but the profile update that follows login fails. The button must
        // still be enabled again afterwards.
        ChatServer.failCalls("updateCurrentUserInfo")
        activity.findViewById<CheckBox>(R.id.termsAgreementCheckbox).isChecked = true
        activity.findViewById<EditText>(R.id.editLoginUserId).setText("aiko")
        activity.findViewById<EditText>(R.id.editLoginUserPassword).setText("aiko-pass")
        button.performClick()
        idleUntil { button.isEnabled }
        assertEquals(activity.getString(R.string.network_error_message), snackbar())

        // failCalls with no names clears the failures, so the same click now completes the login
        // as user 1.
        ChatServer.failCalls()
        button.performClick()
        idleUntil { activity.isFinishing }
        assertEquals("1", SendBird.getCurrentUser().userId)
    }

    @Test
    fun versionCheckComparesNumbersAndSkipsAListWithoutAndroid() {
        // An error thrown while handling the answer, which on a device ends the app.
        val crashes = mutableListOf<Throwable>()
        // Collects errors that RxJava would otherwise hand to its default handler. reset()
        // restores that handler before the assertions.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        // The list has only an iOS entry. The check must neither show a dialog nor throw.
        server.versions(JsonParser.parseString("""[{"platform": "ios", "type": "spgk", "min": "9.0.0", "latest": "9.0.0"}]""").asJsonArray)
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleFor(1500)
        RxJavaPlugins.reset()
        // Joins dialogs and crashes so that a single empty-list comparison fails on either kind.
        assertEquals(listOf<Any>(), dialogTexts() + crashes)

        // Compared part by part as numbers, 1.10.0 is above the app's version (1.4.0 per the
        // comment in unauthorizedLogoutShowsTheAlertOnce), because 10 > 4. Compared as plain
        // strings it would sort below. So a must-update dialog has to appear.
        server.versions(JsonParser.parseString("""[{"platform": "android", "type": "spgk", "min": "1.10.0", "latest": "1.10.0"}]""").asJsonArray)
        // Pausing and resuming makes the activity check the versions again, and it picks up the
        // new list.
        controller.pause().resume()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // The must-update dialog hides its negative button, so it offers no way to skip the
        // update.
        assertEquals(View.GONE, (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).visibility)
    }

    @Test
    fun versionCheckShowsMustUpdateOrTheOptionalDialogOncePerVersion() {
        // The iOS entry comes first, so the Android entry has to be found by its platform, not by
        // its position.
        fun serverVersions(min: String, latest: String) = server.versions(JsonParser.parseString(
            """[{"platform": "ios", "type": "spgk", "min": "9.0.0", "latest": "9.0.0"},
                {"platform": "android", "type": "spgk", "min": "$min", "latest": "$latest"}]""").asJsonArray)

        // min and latest are both 1.5.0, above the app's version, so the update is required.
        serverVersions("1.5.0", "1.5.0")
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val mustUpdate = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(View.GONE, mustUpdate.getActionButton(DialogAction.NEGATIVE).visibility)
        // The positive button starts a chooser, and the dialog stays on screen, so the user cannot
        // get past it.
        mustUpdate.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).nextStartedActivity.action)
        assertTrue(mustUpdate.isShowing)

        // min 1.0.0 is now met but latest 1.5.0 is newer, so the optional dialog is expected, and
        // the must-update dialog is no longer showing.
        serverVersions("1.0.0", "1.5.0")
        controller.pause().resume()
        // Uses a reference comparison, so the wait ends only when a different dialog instance is
        // the latest one.
        idleUntil { ShadowDialog.getLatestDialog() !== mustUpdate }
        val optional = ShadowDialog.getLatestDialog() as MaterialDialog
        assertFalse(mustUpdate.isShowing)
        optional.getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(optional.isShowing)
        // Declining stores the offered version as the latest seen, and the last check shows it is
        // not offered again.
        assertEquals("1.5.0", PreferenceUtils.getLatestVersion(""))

        controller.pause().resume()
        idleFor(1500)
        // Only the two dialogs above were ever shown: the same latest version does not reopen the
        // optional dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun unauthorizedLogoutShowsTheAlertOnce() {
        signIn(1)
        // Clears the token and starts an activity from the application context. That recorded
        // intent is then used to build LoginActivity.
        ApiClient(RuntimeEnvironment.getApplication()).logoutIfUnauthorized()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("", PreferenceUtils.getToken())

        val controller = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        // The form is visible because no stored token remains.
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.loginForm).visibility)
        // recreate stands for a configuration change. The alert must not be shown a second time.
        controller.recreate()
        // The seed's versions (latest 1.4.0) ask for no update, so the alert stays the only dialog.
        idleFor(1500)
        // Across the first creation and the recreation, exactly one dialog was shown: the 401
        // alert.
        assertEquals(listOf(controller.get().getString(R.string.logout_401_alert)), dialogTexts())
    }
}
