/*
 * Runs the sign-in screen: the user id, password and terms checkbox go to the login API, whose
 * JSON reply is saved and used to connect to SendBird; the SendBird nickname and avatar are then
 * updated, the token is stored and HomeActivity opens. A token already stored skips the form in
 * onStart and reconnects with the saved user id. Each onResume asks the versions API and may show
 * an optional or forced update dialog, which opens an app page through a chooser. The connect
 * button stays disabled during an attempt and every failure path re-enables it and shows the form.
 */
package com.jaldenor.keep.login.interfaces

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.databinding.DataBindingUtil
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.databinding.ActivityLoginBinding
import com.jaldenor.keep.home.ConnectionManager
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.utils.CheckVersion
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.syncmanager.SendBirdCacheCleaner
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate, so the listeners and lifecycle methods below rely on onCreate having
     * run first.
     */
    private lateinit var binding: ActivityLoginBinding

    /**
     * Keeps the last update dialog so a later version result can dismiss it first; both dialogs
     * set autoDismiss(false), so only an explicit dismiss closes them.
     */
    private var versionCheckDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the cached SendBird group channels every time the screen is created, before any
        // connection is made.
        SendBirdCacheCleaner.clearGroupChannelCache(this)

        binding =
            DataBindingUtil.setContentView(this, R.layout.activity_login)

        // Set up the login form.
        binding.editLoginUserId.setSelectAllOnFocus(true)
        binding.editLoginUserPassword.setSelectAllOnFocus(true)

        binding.editLoginUserPassword
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, id: Int, event: KeyEvent?): Boolean {
                    // IME_NULL also covers a hardware Enter key; returning true consumes the
                    // action even while the button is disabled, so a second Enter during a request
                    // starts nothing.
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        if (binding.buttonLoginConnect.isEnabled) {
                            attemptLogin()
                        }
                        return true
                    }
                    return false
                }
            })

        // The activity receives these clicks, but onClick branches only on the connect and terms
        // button ids; the checkbox changes its own state when tapped.
        binding.termsAgreementCheckbox.setOnClickListener(this)
        binding.termsAgreementButton.setOnClickListener(this)
        binding.buttonLoginConnect.setOnClickListener(this)

        // LinkMovementMethod is what makes the anchor built below respond to taps.
        binding.textViewTermsOfService.movementMethod = LinkMovementMethod.getInstance()
        val html = """
            <a href=$TERM_URL>${getString(R.string.terms_of_service)}</a>
        """.trimIndent()
        binding.textViewTermsOfService.text =
            HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)

        // The version shown is the literal "1.4.0", the same literal used as the default stored
        // version in checkVersionCode.
        binding.applicationVersion.text =
            String.format(getString(R.string.login_application_version), "1.4.0")

        binding.scrollViewTermsOfServiceArea.visibility = View.GONE

        checkAutoLogout()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the store page after the forced dialog checks
        // the version again.
        checkVersionCode()
    }

    override fun onStart() {
        super.onStart()
        // With a token stored, the form is skipped and the saved user is reconnected. The form is
        // made visible here when no token exists, and by the SendBird steps when they fail.
        if (PreferenceUtils.getToken().isNotEmpty()) {
            connectSendBird(
                userId = PreferenceUtils.getUserId(),
                token = PreferenceUtils.getToken()
            )
        } else {
            binding.loginForm.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_login_connect -> attemptLogin()
            // The separate terms button flips the checkbox, so tapping either one counts as
            // agreement.
            R.id.terms_agreement_button -> binding.termsAgreementCheckbox.toggle()
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {

        // Checked before the button is disabled, so this return leaves the button enabled.
        if (!binding.termsAgreementCheckbox.isChecked) {
            showAgreementTerms()
            return
        }

        // 多重タップ対応
        binding.buttonLoginConnect.isEnabled = false

        // Store values at the time of the login attempt.
        val userId = binding.editLoginUserId.text.toString()
        val password = binding.editLoginUserPassword.text.toString()

        // Empty fields re-enable the button here because it was already disabled above.
        if (!validate(userId, password)) {
            binding.buttonLoginConnect.isEnabled = true
            return
        }

        showProgressBar(true)

        // login api call
        ApiClient(this).login(userId, password)
            .subscribe({
                // On success the reply JSON goes on to SendBird; the button stays disabled until
                // SendBird succeeds or fails.
                loginSendBird(it)
            }, {
                showProgressBar(false)
                // Every error from the login call, network failures included, is shown as a user
                // name or password error on the id field.
                binding.editLoginUserId.error = getString(R.string.please_check_your_username_password)
                binding.editLoginUserId.requestFocus()
                it.printStackTrace()
                binding.buttonLoginConnect.isEnabled = true
            })

    }

    /**
     * Sets or clears the required error on both fields and focuses the first field that has one;
     * true only when both are non-empty. Example: "" and "pw" flags the id field, focuses it and
     * returns false.
     */
    private fun validate(userId: String, password: String): Boolean {

        binding.editLoginUserId.error =
            if (TextUtils.isEmpty(userId)) getString(R.string.required) else null
        binding.editLoginUserPassword.error =
            if (TextUtils.isEmpty(password)) getString(R.string.required) else null

        val focusView =
            if (binding.editLoginUserId.error != null) {
                binding.editLoginUserId
            } else if (binding.editLoginUserPassword.error != null) {
                binding.editLoginUserPassword
            } else {
                null
            }

        focusView?.requestFocus()

        return (binding.editLoginUserId.error == null) && (binding.editLoginUserPassword.error == null)
    }


    /**
     * Reads the "user" object and its integer "id" plus the top-level "token"; org.json throws if
     * any key is missing. An id of 42 becomes "42".
     */
    private fun loginSendBird(loginJson: JSONObject) {
        showProgressBar(true)
        binding.buttonLoginConnect.isEnabled = false

        val jsonUser = loginJson.getJSONObject("user")
        // The user JSON is saved now, but the token only after both SendBird steps succeed, so a
        // failure here never enables auto-login.
        PreferenceUtils.setUserJson(jsonUser.toString())

        val userId = jsonUser.getInt("id").toString()
        val token = loginJson.getString("token")
        connectSendBird(userId, token)
    }

    /**
     * Shared by the onStart auto-login and a fresh login; the token is not sent to SendBird but
     * passed on so moveToNext can store it.
     */
    private fun connectSendBird(userId: String, token: String) {
        ConnectionManager.connect(userId, object : SendBird.ConnectHandler {
            override fun onConnected(user: User?, e: SendBirdException?) {
                showProgressBar(false)

                if (e != null) {
                    showSnackbar(getString(R.string.network_error_message))
                    // Showing the form matters on the onStart path, where it was never made
                    // visible.
                    binding.loginForm.visibility = View.VISIBLE
                    binding.buttonLoginConnect.isEnabled = true
                    return
                }

                // Called right after a successful connect, before the user info update.
                SendBird.reconnect()
                updateCurrentUserPushToken()

                updateSendBirdUserInfo(token)
            }
        })
    }

    private fun updateSendBirdUserInfo(token: String) {

        // A nickname already on SendBird is kept: a changed one never reaches the stored user JSON.
        val userName = SendBird.getCurrentUser()?.nickname.takeUnless { it.isNullOrBlank() } ?: PreferenceUtils.getUserName()
        var userAvatar: String? = PreferenceUtils.getUserAvatar()

        // Prefer the profile image already registered on SendBird
        if (!SendBird.getCurrentUser()?.profileUrl.isNullOrBlank()) {
            userAvatar = SendBird.getCurrentUser()?.profileUrl
        }

        // Sends the chosen nickname and avatar on every login; the result decides whether the
        // token is saved.
        SendBird.updateCurrentUserInfo(userName, userAvatar, object : SendBird.UserInfoUpdateHandler {
            override fun onUpdated(e: SendBirdException?) {
                showProgressBar(false)

                // On failure no token is stored, and the form and its button come back.
                if (e != null) {
                    e.printStackTrace()
                    showSnackbar(getString(R.string.network_error_message))
                    binding.loginForm.visibility = View.VISIBLE
                    binding.buttonLoginConnect.isEnabled = true
                    return
                }

                moveToNext(token)
            }
        })
    }

    /**
     * Saving the token here is what makes the next onStart skip the form; finish removes the login
     * screen from the back stack.
     */
    private fun moveToNext(token: String) {
        PreferenceUtils.setToken(token)

        startActivity(Intent(this, HomeActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun checkVersionCode() {
        // The app id string is lowercased and only the release channel is asked for; the empty
        // error handler leaves the screen unchanged on failure.
        ApiClient(this).versions("SPGK".toLowerCase(), "release")
            .subscribe({
                // Dismisses any dialog left from an earlier resume before deciding again.
                versionCheckDialog?.dismiss()
                val version = CheckVersion(it)
                when {
                    version.isMustUpdate -> showMustUpdateDialog()
                    version.isLatestUpdate -> {
                        // Skips a version already answered, with "1.4.0" as the default when none
                        // is stored. Example: latest "1.5.0" against stored "1.4.0" shows the
                        // dialog; either button stores "1.5.0", so the next resume shows nothing.
                        if (version.latestVersion == PreferenceUtils.getLatestVersion("1.4.0")) return@subscribe
                        showUpdateDialog(version.latestVersion)
                    }
                }
            }, {})
    }

    /**
     * Optional update: both buttons record the version so it is offered once, and only the
     * positive one opens the app page.
     */
    private fun showUpdateDialog(version: String) {
        versionCheckDialog =
                MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .autoDismiss(false)
                    .content(R.string.dialog_must_update_message)
                    .positiveText(R.string.dialog_must_update_button)
                    .negativeText(R.string.dialog_latest_update_button)
                    .onPositive { dialog, which ->
                        PreferenceUtils.setLatestVersion(version)
                        showAppPage()
                        versionCheckDialog?.dismiss()
                    }
                    .onNegative { dialog, which ->
                        PreferenceUtils.setLatestVersion(version)
                        versionCheckDialog?.dismiss()
                    }.show()
    }

    /**
     * Forced update: it cannot be cancelled and its button opens the page without dismissing, so
     * the dialog stays until the next version check replaces it.
     */
    private fun showMustUpdateDialog() {
        versionCheckDialog =
                MaterialDialog.Builder(this)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .autoDismiss(false)
                        .content(R.string.dialog_must_update_message)
                        .positiveText(R.string.dialog_must_update_button)
                        .onPositive { dialog, which ->
                            showAppPage()
                        }
                        .show()
    }

    /**
     * Builds one explicit intent for each activity, other than this app's own, that can view the
     * resource URI, and offers them as initial targets of a chooser.
     */
    private fun showAppPage() {
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.beeet_uri)))
        val targetIntents = ArrayList<Intent>()
        val packageItems = packageManager.queryIntentActivities(
            webIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        for (packageItem in packageItems) {
            val intent = Intent(webIntent)
            // Handlers belonging to this app's own package are left out of the extra targets.
            if (packageName != packageItem.activityInfo.packageName) {
                intent.setPackage(packageItem.activityInfo.packageName)
                targetIntents.add(intent)
            }
        }
        val chooser = Intent.createChooser(webIntent, "ブラウザで開く")
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toTypedArray())
        startActivity(chooser)
    }

    private fun updateCurrentUserPushToken() {}

    private fun showSnackbar(text: String) {
        Snackbar.make(binding.layoutLogin, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The progress indicator is shown on request and hidden after each SendBird result and each
     * login failure.
     */
    private fun showProgressBar(show: Boolean) {
        if (show) binding.progressLogin.show() else binding.progressLogin.hide()
    }

    /**
     * Shown when login is tried without the terms box checked; it has only an OK button.
     */
    private fun showAgreementTerms() {
        MaterialDialog.Builder(this)
            .content(R.string.agreement_alert)
            .negativeText(android.R.string.ok)
            .show()
    }

    /**
     * Shows the unauthorized logout alert once per launch with that extra; removing the extra
     * keeps later reads of this intent from showing it again.
     */
    private fun checkAutoLogout() {
        if (!intent.getBooleanExtra("isUnauthorizedLogout", false)) return
        intent.removeExtra("isUnauthorizedLogout")
        MaterialDialog.Builder(this)
                .content(R.string.logout_401_alert)
                .negativeText(android.R.string.ok)
                .show()
    }

    companion object {
        private const val TERM_URL = "https://terms.example/terms_cn.html"
        /**
         * The three flags clear the existing task, so this screen becomes the only activity, as
         * needed after a logout.
         */
        fun createLogoutIntent(context: Context) = Intent(context, LoginActivity::class.java).apply {
            this.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
    }
}
