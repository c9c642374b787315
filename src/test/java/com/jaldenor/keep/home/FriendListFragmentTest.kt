/*
 * Shared steps for the home-screen friend tests live in FriendsTest: opening HomeActivity with
 * user 1 signed in, waiting while the main looper's clock moves on, reading list rows in adapter
 * order, and driving the MaterialDialog sheets. It also turns the chat SDK's callback queries for
 * blocked users and visible channels into plain return values by waiting for the callback.
 * FriendListFragmentTest uses these to check the friend list's headed sections, first against the
 * seeded relations and then after actions taken from row sheets. Each action is confirmed by the
 * list on screen, the server's recorded friend status and the pushes sent.
 */
package com.jaldenor.keep.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.sendbird.android.ChatServer
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps shared by the friends tests: aiko signed in and connected, Home open on the friends tab. */
abstract class FriendsTest : AppTest() {
    /**
     * Set by openHome. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var home: HomeActivity

    /**
     * Signs in before building, so the activity starts signed in. setup() runs it through resume.
     */
    fun openHome() {
        signInToChat(1)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Runs the looper, moving its clock on for delayed work and layout, until [done] holds. */
    fun waitFor(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Keeps only children bound to an adapter position, sorts them by that position rather than by
     * screen place, and keeps one view per position. For example, children at positions 2, 0, -1
     * and 0 give the rows for 0 and 2.
     */
    fun rows(activity: Activity, listId: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) >= 0 }
            .sortedBy { list.getChildAdapterPosition(it) }.distinctBy { list.getChildAdapterPosition(it) }
    }

    /**
     * Null when the row lacks that view, which is how callers tell header rows from friend rows.
     */
    fun text(view: View, id: Int) = view.findViewById<TextView>(id)?.text?.toString()

    /**
     * The cast fails the test if the latest dialog is not a MaterialDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    fun sheetShows(id: Int) = dialog().customView!!.findViewById<View>(id).visibility == View.VISIBLE

    fun tapInSheet(id: Int) = dialog().customView!!.findViewById<View>(id).performClick()

    /**
     * Idles after dismissing, so the dismissal's posted work runs before the next step.
     */
    fun close() {
        dialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun confirm() = dialog().getActionButton(DialogAction.POSITIVE).performClick()

    /** Waits for the chat screen [activity] opens; gives its channel URL. */
    fun openedChat(activity: Activity): String {
        // The intent is captured inside the predicate because nextStartedActivity consumes it, and
        // a second read would return the following one.
        var intent: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(GroupChannelActivity::class.java.name, intent!!.component!!.className)
        return intent!!.getStringExtra("GROUP_CHANNEL_URL")!!
    }

    /**
     * The query answers through a callback; ids stays null until it runs, and idleUntil waits for
     * that. The error argument is ignored.
     */
    fun blockedIds(): Set<String> {
        var ids: Set<String>? = null
        SendBird.createBlockedUserListQuery().next { list, _ -> ids = list.map { it.userId }.toSet() }
        idleUntil { ids != null }
        return ids!!
    }

    /** The members of each chat the signed-in user sees; hidden chats are left out. */
    fun chats(): List<Set<String>> {
        // Same callback-to-value pattern. Only the first page from next() is returned.
        var chats: List<Set<String>>? = null
        GroupChannel.createMyGroupChannelListQuery().next { list, _ -> chats = list.map { c -> c.members.map { it.userId }.toSet() } }
        idleUntil { chats != null }
        return chats!!
    }

    /** Each push sent, as its type and aliases. */
    fun pushes() = server.pushes().map { "${it.get("type")} ${it.get("aliases")}" }

    /**
     * Tests rely on a repeated call for the same pair, in either order, giving the same channel,
     * as the URL comparisons with opened chats show.
     */
    fun directChannel(a: String, b: String) = ChatServer.createChannel(a, listOf(a, b), true, "", "DIRECT_MESSAGE").url
}

/**
 * A tall screen lets all ten seeded rows be laid out, since rows() reads only laid-out children.
 */
@Config(qualifiers = "h1200dp")
class FriendListFragmentTest : FriendsTest() {

    /**
     * A header row becomes "title count", for example "Friends 2"; a friend row becomes the name.
     * The !! fails on a row with neither.
     */
    private fun shown(): List<String> = rows(home, R.id.recyclerFriendList).map { row ->
        text(row, R.id.textViewHeaderTitle)?.let { "$it ${text(row, R.id.textViewHeaderCount)}" } ?: text(row, R.id.textViewFriendName)!!
    }

    /**
     * Throws NoSuchElementException if no laid-out row has that name.
     */
    private fun row(name: String) = rows(home, R.id.recyclerFriendList).first { text(it, R.id.textViewFriendName) == name }

    /**
     * If the wait ends with an AssertionError, the equality is checked again, so the failure
     * reports the expected and the shown lists.
     */
    private fun waitForShown(vararg expected: String) {
        try {
            waitFor { shown() == expected.toList() }
        } catch (e: AssertionError) {
            assertEquals(expected.toList(), shown())
        }
    }

    /**
     * Seeded order: each header with its count, followed by its members.
     */
    private val seedList = arrayOf("Requests 1", "Eli Novak", "Friends 2", "Ben Carter", "Chen Wei",
        "Pending approval 2", "Dana Kim", "Fumi Sato", "Deny 1", "Gabe Ortiz")

    @Test
    fun listsRelationsUnderFourHeadersWithPreviews() {
        // Ben's message is sent before Home opens. His row previews it with unread count 1, and
        // Chen, who has no messages, shows no badge.
        ChatServer.sendUserMessage("2", directChannel("2", "1"), "hello aiko", "", "")
        openHome()
        waitForShown(*seedList)
        assertEquals("hello aiko", text(row("Ben Carter"), R.id.textViewLastMessage))
        assertEquals("1", text(row("Ben Carter"), R.id.textViewUnreadCount))
        assertEquals(View.GONE, row("Chen Wei").findViewById<View>(R.id.textViewUnreadCount).visibility)
    }

    @Test
    fun dropsBlockedUsersAndRefreshesOnMessagesAndBroadcast() {
        openHome()
        waitForShown(*seedList)
        // The channel is made after the list loaded. The preview follows its new message, then
        // clears when the message is updated with canceled_message.
        val benChannel = directChannel("2", "1")
        val message = ChatServer.sendUserMessage("2", benChannel, "are you there", "", "")
        waitFor { text(row("Ben Carter"), R.id.textViewLastMessage) == "are you there" }
        ChatServer.updateUserMessage("2", benChannel, message.messageId, null, "canceled_message", null)
        waitFor { text(row("Ben Carter"), R.id.textViewLastMessage) == "" }

        // Blocked elsewhere: the list changes on the next refresh, here a "channel_deleted" message.
        ChatServer.blockUser("1", "4")
        // Chen's message with data channel_deleted causes the refresh. Dana, blocked just before,
        // leaves Pending approval, which drops to 1.
        ChatServer.sendUserMessage("3", directChannel("3", "1"), "channel_deleted", "channel_deleted", "GENERAL_MESSAGE")
        waitForShown("Requests 1", "Eli Novak", "Friends 2", "Ben Carter", "Chen Wei", "Pending approval 1", "Fumi Sato", "Deny 1", "Gabe Ortiz")
        // Blocking Fumi and Eli and then broadcasting FRIEND_REFRESH empties both Requests and
        // Pending approval.
        ChatServer.blockUser("1", "6")
        ChatServer.blockUser("1", "5")
        LocalBroadcastManager.getInstance(home).sendBroadcast(Intent("FRIEND_REFRESH"))
        waitForShown("Requests 0", "Friends 2", "Ben Carter", "Chen Wei", "Pending approval 0", "Deny 1", "Gabe Ortiz")
    }

    @Test
    fun requestSheetDeclinesApprovesAndBlocks() {
        openHome()
        waitForShown(*seedList)
        // Eli's sheet offers decline. Declining and confirming moves him into Deny (now 2), and
        // the server status becomes 3.
        row("Eli Novak").performClick()
        assertEquals(true, sheetShows(R.id.linearlayout_friendrequest_decline))
        tapInSheet(R.id.linearlayout_friendrequest_decline)
        confirm()
        waitForShown("Requests 0", "Friends 2", "Ben Carter", "Chen Wei", "Pending approval 2", "Dana Kim", "Fumi Sato", "Deny 2", "Eli Novak", "Gabe Ortiz")
        assertEquals(3, server.friendStatus(1, 5))

        // From Deny, sending a request and confirming moves Eli into Friends (3). The status
        // becomes 2, and one chat with users 1 and 5 exists.
        row("Eli Novak").performClick()
        tapInSheet(R.id.linearlayout_friendrequest_sendrequest)
        confirm()
        waitForShown("Requests 0", "Friends 3", "Ben Carter", "Chen Wei", "Eli Novak", "Pending approval 2", "Dana Kim", "Fumi Sato", "Deny 1", "Gabe Ortiz")
        assertEquals(2, server.friendStatus(1, 5))
        assertEquals(listOf(setOf("1", "5")), chats())

        // Gabe's sheet has no decline row. Blocking removes him from the list (Deny 0), and he
        // becomes the only blocked user, with status 5.
        row("Gabe Ortiz").findViewById<View>(R.id.imageViewFriendIcon).performClick()
        assertEquals(false, sheetShows(R.id.linearlayout_friendrequest_decline))
        tapInSheet(R.id.linearlayout_friendrequest_block)
        waitForShown("Requests 0", "Friends 3", "Ben Carter", "Chen Wei", "Eli Novak", "Pending approval 2", "Dana Kim", "Fumi Sato", "Deny 0")
        assertEquals(setOf("7"), blockedIds())
        assertEquals(5, server.friendStatus(1, 7))
    }

    @Test
    fun friendRowTalksAndSheetRemovesFriend() {
        openHome()
        waitForShown(*seedList)
        // Tapping a friend row opens the chat of the direct channel between aiko and that friend.
        row("Ben Carter").performClick()
        assertEquals(directChannel("1", "2"), openedChat(home))

        // Chen's icon opens a sheet with block, talk and remove; talk opens their direct channel.
        row("Chen Wei").findViewById<View>(R.id.imageViewFriendIcon).performClick()
        assertEquals(listOf(true, true, true), listOf(R.id.linearlayout_friendrequest_block, R.id.linearlayout_dialog_talk, R.id.linearlayout_dialog_remove_friend).map { sheetShows(it) })
        tapInSheet(R.id.linearlayout_dialog_talk)
        assertEquals(directChannel("1", "3"), openedChat(home))

        row("Chen Wei").findViewById<View>(R.id.imageViewFriendIcon).performClick()
        tapInSheet(R.id.linearlayout_dialog_remove_friend)
        confirm()
        // Removing Chen sets the status to 1 and lists him under Requests, leaving Friends 1. A
        // single type-80 push goes to p_3, and his chat is no longer among the visible ones.
        waitFor { server.friendStatus(1, 3) == 1 && shown().take(4) == listOf("Requests 2", "Chen Wei", "Eli Novak", "Friends 1") }
        assertEquals(listOf("80 [\"p_3\"]"), pushes())
        assertEquals(listOf(setOf("1", "2")), chats())

        // Blocking Ben empties Friends, makes him the only blocked user, and sets the status to 5.
        row("Ben Carter").findViewById<View>(R.id.imageViewFriendIcon).performClick()
        tapInSheet(R.id.linearlayout_friendrequest_block)
        waitFor { shown().take(4) == listOf("Requests 2", "Chen Wei", "Eli Novak", "Friends 0") }
        assertEquals(listOf(setOf("2"), 5), listOf(blockedIds(), server.friendStatus(1, 2)))

        // Chen is told on the chat that aiko hid: its last message is the notice.
        connect(3)
        // Fetched as chen, the shared channel's last message carries the data channel_deleted.
        assertEquals("channel_deleted", ChatServer.createChannel("3", listOf("1", "3"), true, "", "DIRECT_MESSAGE").lastMessage.data)
    }

    @Test
    fun removalRefreshesTheListWhenTheNoticeIsRefused() {
        // Chen has blocked aiko on the chat, so the notice of the removal is refused.
        ChatServer.blockUser("3", "1")
        openHome()
        waitForShown(*seedList)
        row("Chen Wei").findViewById<View>(R.id.imageViewFriendIcon).performClick()
        tapInSheet(R.id.linearlayout_dialog_remove_friend)
        confirm()
        // The list still moves Chen under Requests, even though the notice was refused.
        waitForShown("Requests 2", "Chen Wei", "Eli Novak", "Friends 1", "Ben Carter", "Pending approval 2", "Dana Kim", "Fumi Sato", "Deny 1", "Gabe Ortiz")
    }

    @Test
    fun pendingSheetCancelsWaitingRequest() {
        openHome()
        waitForShown(*seedList)
        // Fumi's sheet shows already-requested without cancel. Blocking her drops her from Pending
        // approval, records her as blocked, and sets the status to 5.
        row("Fumi Sato").performClick()
        assertEquals(listOf(true, false), listOf(R.id.linearlayout_friendrequest_already_requested, R.id.linearlayout_dialog_request_cancel).map { sheetShows(it) })
        tapInSheet(R.id.linearlayout_friendrequest_block)
        waitForShown("Requests 1", "Eli Novak", "Friends 2", "Ben Carter", "Chen Wei", "Pending approval 1", "Dana Kim", "Deny 1", "Gabe Ortiz")
        assertEquals(listOf(setOf("6"), 5), listOf(blockedIds(), server.friendStatus(1, 6)))

        // Dana's sheet shows cancel instead. Cancelling and confirming empties Pending approval,
        // resets the status to 0, and sends one type-80 push to p_4.
        row("Dana Kim").performClick()
        assertEquals(listOf(false, true), listOf(R.id.linearlayout_friendrequest_already_requested, R.id.linearlayout_dialog_request_cancel).map { sheetShows(it) })
        tapInSheet(R.id.linearlayout_dialog_request_cancel)
        confirm()
        waitForShown("Requests 1", "Eli Novak", "Friends 2", "Ben Carter", "Chen Wei", "Pending approval 0", "Deny 1", "Gabe Ortiz")
        assertEquals(0, server.friendStatus(1, 4))
        assertEquals(listOf("80 [\"p_4\"]"), pushes())
    }
}
