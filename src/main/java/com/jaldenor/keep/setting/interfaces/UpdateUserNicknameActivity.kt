/*
 * Lets the signed-in user change their SendBird nickname and carries the change through a chain of
 * asynchronous calls. initView fills the field with the current nickname and keeps it in
 * `nickname` as the value to roll back to. afterTextChanged keeps a length counter up to date and
 * enables saving only for 1 to 25 code points. A save runs updateUserAlias, updateBackendAlias,
 * updateCurrentUserMeta and refreshUserToken in turn, and each step starts only after the one
 * before it succeeds. A failure shows a toast and ends the chain, but the screen closes whether or
 * not the final token refresh succeeds.
 */
package com.jaldenor.keep.setting.interfaces

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.databinding.ActivityUpdateUserNicknameBinding
import com.jaldenor.keep.extension.updateLoginUserName
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBird

class UpdateUserNicknameActivity : AppCompatActivity(), View.OnClickListener, TextWatcher {

    private lateinit var binding: ActivityUpdateUserNicknameBinding
    /**
     * Set once in initView and not changed after a save, so it still holds the old nickname when
     * the backend update needs a rollback.
     */
    private var nickname: String = ""

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, UpdateUserNicknameActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_update_user_nickname)
        initView()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The text is sent exactly as typed, with no trimming; the button's enabled state is
            // the only length check.
            R.id.save_nickname_button -> updateUserAlias(binding.editUserNameTextView.text.toString())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        setSupportActionBar(binding.toolbarSettings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24_dp)

        binding.saveNicknameButton.setOnClickListener(this)
        nickname = SendBird.getCurrentUser()?.nickname ?: ""
        // setText runs before the listener is added, so afterTextChanged does not run for this
        // initial value and the button's enabled state is not set here.
        binding.editUserNameTextView.setText(nickname)
        binding.editUserNameTextView.addTextChangedListener(this)
        // Code points are counted instead of chars, so an emoji stored as a surrogate pair counts
        // as 1 even though its length is 2.
        binding.settingNicknameLengthTextView.text =
                getString(R.string.update_nickname_length, nickname.codePointCount(0, nickname.length))
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val newNickname = s.toString()

        binding.settingNicknameLengthTextView.text =
                getString(
                        R.string.update_nickname_length, newNickname.codePointCount(0, newNickname.length)
                )

        // For example, "ab" followed by one surrogate-pair emoji has length 4 but a count of 3,
        // which enables save; empty text gives 0, which disables it.
        val count = newNickname.codePointCount(0, newNickname.length)

        // Nickname must be between 1 and 25 code points long
        binding.saveNicknameButton.isEnabled = count in 1..25
    }

    private fun updateUserAlias(alias: String) {
        val profileUrl = SendBird.getCurrentUser()?.profileUrl ?: ""
        // SendBird is updated first and the backend only after it succeeds, so a SendBird failure
        // leaves both with the old name.
        SendBird.updateCurrentUserInfo(alias, profileUrl) { e ->
            if (e != null) {
                Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                return@updateCurrentUserInfo
            }

            updateBackendAlias(alias)
        }
    }

    private fun updateBackendAlias(userNickname: String) {
        ApiClient(this).updateAlias(userNickname)
                .subscribe({
                    updateCurrentUserMeta()
                }, {
                    Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    // Roll back the SendBird nickname to the previous value
                    val profileUrl = SendBird.getCurrentUser()?.profileUrl ?: ""
                    // The rollback callback ignores its error, so if the rollback fails SendBird
                    // keeps the new alias while the backend keeps the old one.
                    SendBird.updateCurrentUserInfo(nickname, profileUrl) {}
                })
    }

    private fun updateCurrentUserMeta() {
        val loginUserName = PreferenceUtils.getLoginUserName()
        // The stored login name goes through the updateLoginUserName extension, and the token is
        // refreshed only if that call succeeds.
        SendBird.getCurrentUser().updateLoginUserName(loginUserName) { _, e ->
            if (e != null) {
                Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                return@updateLoginUserName
            }

            refreshUserToken()
        }
    }

    private fun refreshUserToken() {
        ApiClient(this).refresh()
                .subscribe({ json ->
                    if (json.has("token")) {
                        PreferenceUtils.setToken(json.getString("token"))
                    }
                    finish()
                }, {
                    finish()
                })
    }


    private fun showSnackbar(text: String) {
        val snackbar =
                Snackbar.make(binding.updateNicknameLayout, text, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }
}
