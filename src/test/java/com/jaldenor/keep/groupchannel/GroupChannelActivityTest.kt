/*
 * Drives GroupChannelActivity under Robolectric against the in-memory ChatServer, signed in as
 * user 1. The helpers build a channel with the peer, start the screen from its launch intent, and
 * read the message rows by where they sit on screen. Each test acts only through views: typing,
 * clicks, dialog buttons, and the gallery and preview results handed back by hand. It then waits
 * with idleUntil for the asynchronous outcome and checks the screen and what the fake server
 * recorded (pushes, calls, friend state). Channels and messages are seeded before the activity
 * opens so they load as history rather than arriving as live events.
 */
package com.jaldenor.keep.groupchannel

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.groupchannel.interfaces.SendImagePreviewActivity
import com.jaldenor.keep.opentok.OpenTokActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.UserMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

/** The chat screen, signed in as aiko (1), mostly in a direct-message channel with ben (2). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupChannelActivityTest : AppTest() {

    /**
     * Signs in and connects user 1 first, so the peer created next can open a two-member channel
     * with the DIRECT_MESSAGE custom type and an empty name; the peer is the creator.
     */
    private fun directMessage(peerId: String, nickname: String): GroupChannel {
        signIn(1)
        connect(1)
        ChatServer.updateUser(peerId, nickname, null)
        return ChatServer.createChannel(peerId, listOf("1", peerId), true, "", "DIRECT_MESSAGE")
    }

    /**
     * setup() runs create, start and resume, so the controller returned already holds a resumed
     * chat screen built from the title, custom type and channel URL.
     */
    private fun open(channel: GroupChannel, title: String): ActivityController<GroupChannelActivity> {
        val intent = GroupChannelActivity.createIntent(RuntimeEnvironment.getApplication(), title, channel.customType, channel.url)
        return Robolectric.buildActivity(GroupChannelActivity::class.java, intent).setup()
    }

    /**
     * Helpers read this list's child views, which are only the rows currently laid out, not every
     * adapter item.
     */
    private fun list(chat: Activity) = chat.findViewById<RecyclerView>(R.id.recyclerGroupChat)

    /** The rows on screen, from the bottom up: their text, or "" for a picture. */
    private fun shownBottomUp(chat: Activity): List<String> = list(chat).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.height > 0 }.sortedByDescending { it.bottom }
            .map { it.findViewById<TextView>(R.id.text_view_message)?.text?.toString() ?: "" }
    }

    /**
     * Picks the laid-out child with the lowest bottom edge, which is the newest message here.
     * Unlike shownBottomUp it keeps zero-height rows. The !! fails the test if no row is laid out.
     */
    private fun bottomRow(chat: Activity): View = list(chat).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.maxByOrNull { it.bottom }!!
    }

    /**
     * The text is set before the click because the send button stays disabled while the input is
     * empty.
     */
    private fun sendText(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.edittextGroupChatMessage).setText(text)
        chat.findViewById<View>(R.id.button_group_chat_send).performClick()
    }

    /** Picks the file in the gallery and sends it from the preview, as the user does. */
    private fun sendPicked(chat: Activity, file: File) {
        // The gallery button starts a picker for result; the test answers it with RESULT_OK and a
        // file URI in place of a real picker.
        chat.findViewById<View>(R.id.button_group_chat_gallery_upload).performClick()
        val picker = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Handling that result starts the preview for result. The preview is built as a real
        // activity so its send button produces a genuine result code and intent.
        val preview = shadowOf(chat).nextStartedActivityForResult
        val previewActivity = Robolectric.buildActivity(SendImagePreviewActivity::class.java, preview.intent).setup().get()
        previewActivity.findViewById<View>(R.id.btn_image_send).performClick()
        // Feeds the preview's own result back to the chat, as the system would on its return.
        shadowOf(chat).receiveResult(preview.intent, shadowOf(previewActivity).resultCode, shadowOf(previewActivity).resultIntent)
    }

    /**
     * The type of each push the fake server recorded, in send order. Tests compare whole lists, so
     * any extra push fails them.
     */
    private fun pushTypes() = server.pushes().map { it.get("type").asInt }

    @Test
    fun opensSendsAndReceives() {
        val dm = directMessage("2", "Ben Carter")
        // Thirty-five messages from ben, seeded before the screen opens so that they load as
        // history.
        for (i in 1..35) ChatServer.sendUserMessage("2", dm.url, "m$i", "", "GENERAL_MESSAGE")
        val chat = open(dm, "Ben Carter").get()

        // Only 30 of the 35 load at first. The unread count reaching 0 shows that opening the
        // channel marks it read.
        idleUntil { list(chat).adapter!!.itemCount == 30 }
        idleUntil { dm.unreadMessageCount == 0 }
        assertEquals(listOf("m35", "m34"), shownBottomUp(chat).take(2))

        val send = chat.findViewById<View>(R.id.button_group_chat_send)
        // Send is disabled while the input is empty, and again once the text has gone out.
        assertFalse(send.isEnabled)
        sendText(chat, "hello ben")
        // Exactly one push, of type 30, follows a text message.
        idleUntil { pushTypes() == listOf(30) }
        assertEquals("hello ben", (dm.lastMessage as UserMessage).message)
        assertFalse(send.isEnabled)

        // A message from ben while the screen is open lands at the bottom and pushes "hello ben"
        // up to second place.
        ChatServer.sendUserMessage("2", dm.url, "see you", "", "GENERAL_MESSAGE")
        idleUntil { shownBottomUp(chat).firstOrNull() == "see you" }
        assertEquals("hello ben", shownBottomUp(chat)[1])
        idleUntil { dm.unreadMessageCount == 0 }

        // Older history comes when the user scrolls up to the oldest loaded message.
        list(chat).smoothScrollToPosition(31)
        // There are 32 items: 30 loaded, plus "hello ben" and "see you". Index 31 is the oldest
        // loaded item, and reaching it fetches the 5 older messages left, giving 37.
        idleUntil { list(chat).adapter!!.itemCount == 37 }
    }

    @Test
    fun failedMessageOffersResendOrDelete() {
        val dm = directMessage("2", "Ben Carter")
        // A single message from ben, so the list starts with one item.
        ChatServer.sendUserMessage("2", dm.url, "hi", "", "GENERAL_MESSAGE")
        val chat = open(dm, "Ben Carter").get()
        idleUntil { list(chat).adapter!!.itemCount == 1 }
        // Maps the png extension so the picked file's type resolves, and grants storage permission
        // before any picture is sent.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(chat.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // The picked photo is gone by the time it is uploaded, so the upload fails.
        val photo = File(chat.cacheDir, "photo.png")
        // photo.png has not been written yet, so this first send ends with the error mark on its
        // row.
        sendPicked(chat, photo)
        idleUntil { bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility == View.VISIBLE }
        // Tapping the failed row opens an AlertDialog. Its negative button discards the message,
        // and the adapter count falls back to 1.
        bottomRow(chat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { list(chat).adapter!!.itemCount == 1 }

        sendPicked(chat, photo)
        idleUntil { bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility == View.VISIBLE }
        // Writes a 40x30 PNG to the path, so the retry that follows has a readable file.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        bottomRow(chat).performClick()
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Resend", retry.getButton(DialogInterface.BUTTON_POSITIVE).text)
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the picture's push, of type 31, has been sent; the discarded attempt produced none.
        idleUntil { pushTypes() == listOf(31) }
        // The sent FileMessage is named "img", not after the file's own name.
        assertEquals("img", (dm.lastMessage as FileMessage).name)
        // Two items: ben's message and the resent picture, now without the error mark.
        idleUntil { list(chat).adapter!!.itemCount == 2 }
        assertEquals(View.GONE, bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility)

        // A text the service refuses (here: no longer a member) fails; Resend sends it once that is mended.
        ChatServer.setMember("1", dm.url, false)
        // Membership is removed before sending and restored before the resend, so only the first
        // attempt is refused.
        sendText(chat, "still there?")
        idleUntil { bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility == View.VISIBLE }
        ChatServer.setMember("1", dm.url, true)
        // Here the tap goes to the message text itself, which also opens the resend dialog.
        bottomRow(chat).findViewById<View>(R.id.text_view_message).performClick()
        val resend = ShadowDialog.getLatestDialog() as AlertDialog
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The pushes grow to [31, 30], and the list to three items.
        idleUntil { pushTypes() == listOf(31, 30) }
        assertEquals("still there?", (dm.lastMessage as UserMessage).message)
        idleUntil { list(chat).adapter!!.itemCount == 3 }
        assertEquals(View.GONE, bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility)

        // To a member who blocks the sender, a message looks sent: no error mark, no retry, no push.
        ChatServer.blockUser("2", "1")
        sendText(chat, "are you there")
        idleUntil { PreferenceUtils.getFailedMessages(dm.url).size == 1 }
        idleUntil { shownBottomUp(chat).firstOrNull() == "are you there" }
        assertEquals(View.GONE, bottomRow(chat).findViewById<View>(R.id.image_view_is_error).visibility)
        bottomRow(chat).findViewById<View>(R.id.text_view_message).performClick()
        // Tapping the row opens no new dialog: the latest is still the one used for the resend.
        assertSame(resend, ShadowDialog.getLatestDialog())
        assertEquals(listOf(31, 30), pushTypes())
    }

    @Test
    fun profileDialogRowsFollowFriendStatus() {
        // The returned channel is not needed; the call signs aiko in and creates ben.
        directMessage("2", "Ben Carter")
        listOf("4" to "Dana Kim", "5" to "Eli Novak", "6" to "Fumi Sato", "8" to "Hana Mori").forEach { ChatServer.updateUser(it.first, it.second, null) }
        // A group channel created by aiko, whose members hold different seeded relations to her.
        val group = ChatServer.createChannel("1", listOf("2", "4", "5", "6", "8"), false, "Friends", "GROUP_CHANNEL")
        val chat = open(group, "Friends").get()
        val members = chat.findViewById<RecyclerView>(R.id.recyclerMemberList)
        // Waits for five member rows and for the friend IDs to be stored, since the profile rows
        // depend on them.
        idleUntil { members.childCount == 5 && PreferenceUtils.getFriendIds().isNotEmpty() }

        // Pairs each profile-sheet row ID with a short label. shownRows reports the labels of the
        // visible rows in this fixed order.
        val rows = listOf(R.id.linearlayout_dialog_talk to "talk", R.id.linearlayout_dialog_remove_friend to "remove",
            R.id.linearlayout_dialog_send_request to "request", R.id.linearlayout_dialog_already_requested to "requested",
            R.id.linearlayout_dialog_request_cancel to "cancel", R.id.linearlayout_dialog_deny to "deny",
            R.id.linearlayout_dialog_approve to "approve", R.id.linearlayout_friendrequest_block to "block",
            R.id.linearlayout_report to "report")
        // Taps the avatar of the member row with that name and returns the MaterialDialog's custom
        // view. first throws if no row carries the name.
        fun profile(name: String): View {
            (0 until members.childCount).map { members.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.textViewUserName).text == name }
                .findViewById<View>(R.id.imageIcon).performClick()
            return (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!
        }
        // Dismisses the dialog before reading, so each call leaves no dialog open. The kept view
        // still holds the visibilities that were set.
        fun shownRows(name: String): List<String> = profile(name).let { view ->
            (ShadowDialog.getLatestDialog() as MaterialDialog).dismiss()
            rows.filter { view.findViewById<View>(it.first).visibility == View.VISIBLE }.map { it.second }
        }

        // Each seeded relation shows its own set of rows. Block and report appear for every member
        // who is not blocked.
        assertEquals(listOf("talk", "remove", "block", "report"), shownRows("Ben Carter"))
        assertEquals(listOf("cancel", "block", "report"), shownRows("Dana Kim"))
        assertEquals(listOf("deny", "approve", "block", "report"), shownRows("Eli Novak"))
        assertEquals(listOf("requested", "block", "report"), shownRows("Fumi Sato"))
        assertEquals(listOf("request", "block", "report"), shownRows("Hana Mori"))

        // Sending a request to Hana stores her in the waiting IDs and sets the server's status for
        // the pair to 1. Her sheet then matches Dana's.
        profile("Hana Mori").findViewById<View>(R.id.linearlayout_dialog_send_request).performClick()
        idleUntil { PreferenceUtils.getWaitingUserIds().contains("8") }
        assertEquals(1, server.friendStatus(1, 8))
        assertEquals(listOf("cancel", "block", "report"), shownRows("Hana Mori"))

        // Blocking ben stores him in the blocked IDs and sets isBlockedByMe on his member entry.
        // Block then drops out of his sheet.
        profile("Ben Carter").findViewById<View>(R.id.linearlayout_friendrequest_block).performClick()
        idleUntil { PreferenceUtils.getBlockedUserIds().contains("2") }
        assertTrue(group.members.first { it.userId == "2" }.isBlockedByMe)
        assertEquals(listOf("talk", "remove", "report"), shownRows("Ben Carter"))
    }

    @Test
    fun callsPostTheirResultAndIncomingCallsOpenTheirOwnChannel() {
        // Also creates a separate channel with chen, so an incoming call can point to a channel
        // other than the open one.
        val dm = directMessage("2", "Ben Carter")
        ChatServer.updateUser("3", "Chen Wei", null)
        val chenChannel = ChatServer.createChannel("3", listOf("1", "3"), true, "", "DIRECT_MESSAGE")
        val controller = open(dm, "Ben Carter")
        val chat = controller.get()
        // Waits for ben's member row, then grants the permissions the call screen needs.
        idleUntil { chat.findViewById<RecyclerView>(R.id.recyclerMemberList).childCount == 1 }
        shadowOf(chat.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.MODIFY_AUDIO_SETTINGS)

        // The call screen reports back with its own intent, as OpenTokActivity.closeSelf does.
        fun call(item: Int, isConnected: Boolean, isDenied: Boolean): Intent {
            // Clicks a top-menu entry and waits until the call screen has been started for result.
            chat.findViewById<View>(item).performClick()
            idleUntil { shadowOf(chat).peekNextStartedActivityForResult() != null }
            val started = shadowOf(chat).nextStartedActivityForResult.intent
            // The chat is paused and stopped while the call screen is up. It is restarted only
            // after the result is delivered, matching the real order of lifecycle events.
            controller.pause().stop()
            // The result reuses the started intent's extras and adds the video flag, the connected
            // and denied flags, and a false "received" flag.
            val result = Intent(started).putExtra(OpenTokActivity.EXTRA_CALL_RESULT_IS_VIDEO, item == R.id.linearlayout_topmenu_video_call)
                .putExtra(OpenTokActivity.EXTRA_CALL_RESULT_IS_CONNECTED, isConnected)
                .putExtra(OpenTokActivity.EXTRA_CALL_RESULT_IS_DENIED, isDenied)
                .putExtra("EXTRA_CALL_DATA_IS_RECEIVED", false)
            shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result)
            controller.restart().resume()
            return started
        }

        // The call menu item opens the top menu frame holding the voice and video entries.
        shadowOf(chat).clickMenuItem(R.id.menu_call)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.framelayoutTopMenu).visibility)
        val voice = call(R.id.linearlayout_topmenu_voice_call, true, false)
        // A connected voice call posts "voice call" with data "connected". The server holds
        // exactly one call, whose session ID and channel match the intent.
        idleUntil { dm.lastMessage?.data == "connected" }
        assertEquals("voice call", (dm.lastMessage as UserMessage).message)
        val created = server.calls().single()
        assertEquals(created.get("session_id").asString, voice.getStringExtra("EXTRA_CALL_DATA_SESSION_ID"))
        assertEquals(dm.url, created.get("channel_id").asString)
        assertEquals(listOf(10), pushTypes())

        // A video call that is denied posts "video call" with data "denied", adding a type-20
        // push.
        call(R.id.linearlayout_topmenu_video_call, true, true)
        idleUntil { dm.lastMessage?.data == "denied" }
        assertEquals("video call", (dm.lastMessage as UserMessage).message)
        assertEquals(listOf(10, 20), pushTypes())

        // chen calls while aiko is in ben's chat.
        fun incomingCall(session: String): MaterialDialog {
            // Stores call data for chen's channel and a notification ID, gives the window focus,
            // then broadcasts CALL_RECEIVED, so the dialog shows while ben's chat stays open.
            PreferenceUtils.setCallDatas("token-$session", session, chenChannel.url, true)
            PreferenceUtils.addCallNotificationId("7")
            controller.windowFocusChanged(true)
            LocalBroadcastManager.getInstance(chat).sendBroadcast(Intent("CALL_RECEIVED"))
            idleUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals("Video call from Chen Wei", dialog.titleView.text.toString())
            return dialog
        }
        // Drains activities started earlier, so the next one read is the one the answer starts.
        while (shadowOf(chat).nextStartedActivity != null) continue
        // Accepting starts OpenTokActivity with session s1, chen's channel URL and alias "3", not
        // ben's.
        incomingCall("s1").getActionButton(DialogAction.POSITIVE).performClick()
        val answered = shadowOf(chat).nextStartedActivity
        assertEquals(OpenTokActivity::class.java.name, answered.component!!.className)
        assertEquals("s1", answered.getStringExtra("EXTRA_CALL_DATA_SESSION_ID"))
        assertEquals(chenChannel.url, answered.getStringExtra("EXTRA_CALL_DATA_CHANNEL_URL"))
        assertEquals("3", answered.getStringExtra("EXTRA_CALL_DATA_ALIAS"))

        // Declining sends a third push, of type 60, to alias p_3, carrying chen's channel URL in
        // its extras, and clears the stored call token.
        incomingCall("s2").getActionButton(DialogAction.NEGATIVE).performClick()
        idleUntil { pushTypes().size == 3 }
        val deny = server.pushes().last()
        assertEquals(60, deny.get("type").asInt)
        assertEquals("p_3", deny.getAsJsonArray("aliases").single().asString)
        assertTrue(deny.get("extras").asString.contains(chenChannel.url))
        assertEquals("", PreferenceUtils.getCallDataToken())
    }
}
