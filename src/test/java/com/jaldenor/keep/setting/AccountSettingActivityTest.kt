/*
 * Tests the account settings screen and the nickname editor, signing in through LoginActivity
 * first so the token, user id and chat user are the ones a real login leaves. It checks the shown
 * account fields and the round avatar, the path from a picked or captured photo through the crop
 * to the uploaded avatar, nickname saves that update the chat user, the backend username and the
 * token, rollback when the backend rejects a save, and logout clearing the session, caches and
 * notifications. status asks the backend's /check whether a token is still accepted. centre reads
 * a pixel from the drawn avatar, so that comparisons use real image content.
 */
package com.jaldenor.keep.setting

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.block.BlockedMemberListActivity
import com.jaldenor.keep.home.BaseApplication
import com.jaldenor.keep.login.interfaces.LoginActivity
import com.jaldenor.keep.setting.interfaces.AccountSettingActivity
import com.jaldenor.keep.setting.interfaces.UpdateUserNicknameActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.jaldenor.keep.utils.SyncManagerUtils
import com.sendbird.android.ChatServer
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.ChannelEventAction
import com.soundcloud.android.crop.Crop
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Native graphics gives bitmaps actual pixel data, which the centre, corner-alpha and colour
 * checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountSettingActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in through the login form, as the user did before opening the settings from Home. */
    private fun logIn(name: String) {
        // A full form login, with the password built as name plus "-pass".
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<CheckBox>(R.id.termsAgreementCheckbox).isChecked = true
        login.findViewById<EditText>(R.id.editLoginUserId).setText(name)
        login.findViewById<EditText>(R.id.editLoginUserPassword).setText("$name-pass")
        login.findViewById<View>(R.id.button_login_connect).performClick()
        idleUntil { login.isFinishing }
    }

    private fun settings() = Robolectric.buildActivity(AccountSettingActivity::class.java, AccountSettingActivity.createIntent(app)).setup()

    private fun nicknameScreen() = Robolectric.buildActivity(UpdateUserNicknameActivity::class.java, UpdateUserNicknameActivity.createIntent(app)).setup().get()

    /** The HTTP status the backend gives this token on /check. */
    private fun status(token: String) = (URL(server.url() + "/check").openConnection() as HttpURLConnection).run {
        // Reading responseCode performs the request. An accepted token gives 200 and a revoked one
        // gives 401, as the nickname and logout tests assert.
        setRequestProperty("Authorization", "Bearer $token")
        responseCode
    }

    /**
     * Returns null while the drawable is not yet a BitmapDrawable, which lets idleUntil keep
     * waiting until the image has loaded.
     */
    private fun centre(image: ImageView) = (image.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * use closes the stream after compress. JPEG is lossy even at quality 100, which is why
     * colours are checked by range below.
     */
    private fun write(out: OutputStream, width: Int, height: Int, color: Int) = out.use {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 100, it)
    }

    @Test
    fun showsTheAccountAndStoresTheStampSwitch() {
        logIn("aiko")
        val activity = settings().get()
        assertEquals("Aiko Tanaka", activity.findViewById<TextView>(R.id.nicknameTextView).text.toString())
        assertEquals("Aiko Tanaka", activity.findViewById<TextView>(R.id.textViewNickname).text.toString())
        assertEquals("1.4.0", activity.findViewById<TextView>(R.id.textViewApplicationVersion).text.toString())

        // The avatar is the user's picture from the backend, cut round: the corner stays clear.
        val avatar = BitmapFactory.decodeStream(URL(SendBird.getCurrentUser().profileUrl).openStream())
        val image = activity.findViewById<ImageView>(R.id.image_view_profile)
        idleUntil { centre(image) == avatar.getPixel(avatar.width / 2, avatar.height / 2) }
        // Alpha 0 in the corner shows the avatar is cut round.
        assertEquals(0, Color.alpha((image.drawable as BitmapDrawable).bitmap.getPixel(0, 0)))

        val switch = activity.findViewById<CompoundButton>(R.id.switchStampPreview)
        val stored = PreferenceUtils.isStampPreviewOn()
        // The switch mirrors the stored preference, and a click stores the inverse.
        assertEquals(stored, switch.isChecked)
        switch.performClick()
        assertEquals(!stored, PreferenceUtils.isStampPreviewOn())

        activity.findViewById<View>(R.id.linear_layout_nickname).performClick()
        assertEquals(UpdateUserNicknameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.linear_layout_blocked_members_list).performClick()
        assertEquals(BlockedMemberListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickedOrTakenPhotoIsCroppedSquareAndBecomesTheAvatar() {
        logIn("aiko")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = settings().get()
        val image = activity.findViewById<ImageView>(R.id.image_view_profile)
        fun choose(option: Int) {
            image.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
        }

        choose(0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Option 0 is the gallery pick, which comes back with the file as the intent's data.
        assertEquals(Crop.REQUEST_PICK, pick.requestCode)
        val picked = File(activity.cacheDir, "picked.jpg")
        // 300 by 200, not square, so the crop has to be asked for with a 1:1 aspect.
        write(picked.outputStream(), 300, 200, Color.BLUE)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Crop.REQUEST_CROP, crop.requestCode)
        assertEquals(Uri.fromFile(picked), crop.intent.data)
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0))
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0))
        // The cropper writes its square where the app asked.
        val output = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        write(File(output.path!!).outputStream(), 200, 200, Color.rgb(40, 160, 80))
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, output))

        // JPEG shifts rgb(40, 160, 80) slightly, so green above 140 and red below 60 stand for an
        // exact match.
        idleUntil { centre(image)?.let { Color.green(it) > 140 && Color.red(it) < 60 } == true }
        // The uploaded avatar's file bytes equal the cropped file's, and the upload leaves the
        // nickname unchanged.
        assertArrayEquals(File(output.path!!).readBytes(), File(URI(SendBird.getCurrentUser().profileUrl)).readBytes())
        assertEquals("Aiko Tanaka", SendBird.getCurrentUser().nickname)

        choose(1)
        val camera = shadowOf(activity).nextStartedActivityForResult
        // Option 1 is a chooser whose wrapped intent is ACTION_IMAGE_CAPTURE, with an output Uri
        // the photo is written to.
        val capture = camera.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        write(activity.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!, 120, 90, Color.RED)
        // The camera result carries no data, so the app has to read the photo from its own output
        // Uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val cropPhoto = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Crop.REQUEST_CROP, cropPhoto.requestCode)
        assertEquals(1, cropPhoto.intent.getIntExtra("aspect_x", 0))
        // The cropper fails.
        shadowOf(activity).receiveResult(cropPhoto.intent, Crop.RESULT_ERROR, Intent().putExtra("error", RuntimeException("crop")))
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savingTheNicknameUpdatesChatAndBackendThenFinishes() {
        logIn("aiko")
        // Keeps the token from before the save, to show below that the save replaces it.
        val token = PreferenceUtils.getToken()
        // The settings screen stays open, to check it shows the new nickname after resuming.
        val settings = settings()
        val activity = nicknameScreen()
        val edit = activity.findViewById<EditText>(R.id.editUserNameTextView)
        assertEquals("Aiko Tanaka", edit.text.toString())
        edit.setText("Aiko T.")
        activity.findViewById<View>(R.id.save_nickname_button).performClick()

        idleUntil { activity.isFinishing }
        assertEquals("Aiko T.", SendBird.getCurrentUser().nickname)
        assertEquals("Aiko T.", server.user(1)["username"].asString)
        // The login name is kept as metadata, so the user can still sign in under it after
        // renaming.
        assertEquals("aiko", SendBird.getCurrentUser().getMetaData("loginUsername"))
        // The old token is now rejected and the stored one accepted: the save swaps the session
        // token.
        assertEquals(401, status(token))
        assertEquals(200, status(PreferenceUtils.getToken()))
        settings.pause().resume()
        assertEquals("Aiko T.", settings.get().findViewById<TextView>(R.id.nicknameTextView).text.toString())

        // At the next start the stored session signs in again, and the new nickname stays.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleUntil { login.isFinishing }
        assertEquals("Aiko T.", SendBird.getCurrentUser().nickname)
    }

    @Test
    fun saveIsEnabledForOneTo25CodePoints() {
        logIn("aiko")
        val activity = nicknameScreen()
        val edit = activity.findViewById<EditText>(R.id.editUserNameTextView)
        val counter = activity.findViewById<TextView>(R.id.settingNicknameLengthTextView)
        val save = activity.findViewById<View>(R.id.save_nickname_button)
        // 11 is the length of "Aiko Tanaka" out of a 25 limit.
        assertEquals("11 / 25", counter.text.toString())

        edit.setText("")
        assertEquals("0 / 25", counter.text.toString())
        assertFalse(save.isEnabled)
        // One emoji is two UTF-16 chars but counts as 1, and 25 emoji (50 chars) still count as
        // 25. 26 ASCII letters count as 26, which is over the limit and disables Save.
        edit.setText("\uD83D\uDE00")
        assertEquals("1 / 25", counter.text.toString())
        assertTrue(save.isEnabled)
        edit.setText("\uD83D\uDE00".repeat(25))
        assertEquals("25 / 25", counter.text.toString())
        assertTrue(save.isEnabled)
        edit.setText("a".repeat(26))
        assertEquals("26 / 25", counter.text.toString())
        assertFalse(save.isEnabled)
    }

    @Test
    fun aliasErrorRollsTheChatNicknameBack() {
        logIn("aiko")
        // The session has ended on the server meanwhile, so /alias answers 401.
        PreferenceUtils.setToken("expired")
        val activity = nicknameScreen()
        activity.findViewById<EditText>(R.id.editUserNameTextView).setText("Aiko T.")
        activity.findViewById<View>(R.id.save_nickname_button).performClick()

        // On the error, a toast appears, the chat nickname goes back, the backend username and the
        // loginUsername metadata stay unchanged, and the screen stays open.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.network_error_message) }
        idleUntil { SendBird.getCurrentUser().nickname == "Aiko Tanaka" }
        assertEquals("Aiko Tanaka", server.user(1)["username"].asString)
        assertNull(SendBird.getCurrentUser().getMetaData("loginUsername"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logoutEndsTheSessionAndClearsThatUsersCacheThenOpensLogin() {
        logIn("aiko")
        val token = PreferenceUtils.getToken()
        // As Home does: the SyncManager is set up for the user and the chat list caches a channel.
        val application = app as BaseApplication
        // Sets up SyncManager for user 1 and fetches a channel collection, waiting for the INSERT,
        // so logout has a cached channel to clear.
        SyncManagerUtils.setup(app, "1") { application.isSyncManagerSetup = true }
        val channel = ChatServer.createChannel("2", listOf("1", "2"), true, "", "")
        val events = mutableListOf<ChannelEventAction>()
        ChannelCollection(GroupChannel.createMyGroupChannelListQuery()).apply {
            setCollectionHandler { _, _, action -> events.add(action) }
            fetch {}
        }
        idleUntil { application.isSyncManagerSetup && ChannelEventAction.INSERT in events }
        // A failed message recorded for the channel, which logout must remove.
        PreferenceUtils.addFailedMessages(channel.url, "request-1")
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A shown notification, which logout must cancel.
        notifications.notify(7, Notification.Builder(app, "channel_1").setSmallIcon(R.drawable.notification).build())

        val activity = settings().get()
        activity.findViewById<View>(R.id.logout).performClick()
        idleUntil { activity.isFinishing }

        // The old token is revoked, the failed messages, token and user id are cleared, and chat
        // is closed.
        assertEquals(401, status(token))
        assertEquals(listOf<String>(), PreferenceUtils.getFailedMessages(channel.url))
        assertEquals("", PreferenceUtils.getToken())
        assertEquals("", PreferenceUtils.getUserId())
        assertEquals(SendBird.ConnectionState.CLOSED, SendBird.getConnectionState())
        // The collection's last event is CLEAR, so the user's cached channels were removed.
        assertEquals(ChannelEventAction.CLEAR, events.last())
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Login opens with CLEAR_TASK, so back cannot return to the signed-in screens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
