/*
 * Tests the channel list tab of HomeActivity for a signed-in aiko. openChannelsTab stores tab 2
 * before the activity is built, then finds the GroupChannelListFragment's list and waits for an
 * expected adapter count. Channels and messages are made through ChatServer. The tests read
 * laid-out rows, scroll to the end to load the next page, and drive the long-press options dialog
 * and swipe-to-refresh. assertShowsFirstPage binds every adapter item into a fresh view holder and
 * compares the names with a fresh query's first page, so rows kept from an earlier load would show
 * up as a mismatch.
 */
package com.jaldenor.keep.home

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.extension.name
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.home.interfaces.GroupChannelListAdapter
import com.jaldenor.keep.home.interfaces.GroupChannelListFragment
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.jaldenor.keep.view.MultiDrawable
import com.sendbird.android.ChatServer
import com.sendbird.android.GroupChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The channels tab (Home's tab 2) of a signed-in aiko, whose friends act through the chat service. */
class GroupChannelListFragmentTest : AppTest() {
    /**
     * The controller is kept so tests can pause, stop and restart the activity.
     */
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var list: RecyclerView

    private fun openChannelsTab(count: Int) {
        // Stored before the activity is built, so Home opens on the channels tab.
        PreferenceUtils.setCurrentTabPosition(2)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // first throws if no GroupChannelListFragment is attached.
        val fragment = home.get().supportFragmentManager.fragments.first { it is GroupChannelListFragment }
        list = fragment.requireView().findViewById(R.id.recyclerGroupChannelList)
        idleUntil { list.adapter!!.itemCount == count }
    }

    /**
     * i is a child index, not an adapter position, so only laid-out rows can be read.
     */
    private fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()

    private fun names() = (0 until list.childCount).map { row(it, R.id.text_view_group_channel_name) }

    /**
     * Whether the user's channel list query still includes the channel.
     */
    private fun visible(channel: GroupChannel) = GroupChannel.createMyGroupChannelListQuery().includes(channel)

    @Test
    fun listsChannelsPagesAndOpensOne() {
        signInToChat(1)
        // Twenty group channels plus the direct channel make 21. The first page holds 20, and the
        // direct channel, with the newest message, comes first.
        for (i in 1..20) ChatServer.createChannel("3", listOf("1", "3"), false, "Group $i", "GROUP_CHANNEL")
        val dm = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE")
        ChatServer.sendUserMessage("2", dm.url, "Lunch?", "", "")
        openChannelsTab(20)

        assertEquals("Ben Carter", row(0, R.id.text_view_group_channel_name))
        assertEquals("Lunch?", row(0, R.id.text_view_group_channel_last_message))
        assertEquals("1", row(0, R.id.text_view_group_channel_unread_count))

        // Scrolling to the last loaded row, with the clock moved on 2 seconds, loads the one
        // remaining channel, giving 21.
        list.smoothScrollToPosition(19)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil { list.adapter!!.itemCount == 21 }

        // Scrolls back so child 0 is ben's row again before clicking it.
        list.scrollToPosition(0)
        idleFor(100)
        list.getChildAt(0).performClick()
        val chat = shadowOf(home.get()).nextStartedActivity
        assertEquals(GroupChannelActivity::class.java.name, chat.component!!.className)
        assertEquals("Ben Carter", chat.getStringExtra("EXTRA_GROUP_TITLE"))
        assertEquals(dm.url, chat.getStringExtra("GROUP_CHANNEL_URL"))
    }

    @Test
    fun channelEventsUpdateTheList() {
        signInToChat(1)
        // Trip's message is sent after ben's, so Trip is listed first.
        val dm = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE")
        ChatServer.sendUserMessage("2", dm.url, "hi", "", "")
        val trip = ChatServer.createChannel("3", listOf("1", "2", "3"), false, "Trip", "GROUP_CHANNEL")
        ChatServer.sendUserMessage("3", trip.url, "tickets", "", "")
        openChannelsTab(2)
        assertEquals(listOf("Trip", "Ben Carter"), names())

        // A new message moves its channel up; an edited one updates the row; a new channel, with no
        // message yet, is inserted where the query lists it.
        ChatServer.sendUserMessage("2", dm.url, "there?", "", "")
        idleUntil { names() == listOf("Ben Carter", "Trip") }
        // Edits Trip's last message; Trip is now the second row.
        ChatServer.updateUserMessage("3", trip.url, trip.lastMessage.messageId, "train tickets", null, null)
        idleUntil { row(1, R.id.text_view_group_channel_last_message) == "train tickets" }
        ChatServer.createChannel("3", listOf("1", "3"), false, "Party", "GROUP_CHANNEL")
        idleUntil { names() == listOf("Party", "Ben Carter", "Trip") }

        // A channel whose last message marks it deleted is hidden, with its messages.
        ChatServer.sendUserMessage("2", dm.url, "", "channel_deleted", "")
        idleUntil { names() == listOf("Party", "Trip") }
        assertFalse(visible(dm))
        assertNull(dm.lastMessage)

        // A return from the background clears the cache and loads again.
        home.pause().stop()
        // Stopping sets the application's refresh flag, and restarting clears it; the list
        // reloaded afterwards is unchanged.
        val app = home.get().application as BaseApplication
        assertTrue(app.shouldGroupChannelRefresh)
        home.restart().resume()
        assertFalse(app.shouldGroupChannelRefresh)
        idleFor(300)
        assertEquals(listOf("Party", "Trip"), names())
    }

    /** Every row of the tab, as the adapter binds it, is the server's first page in its order. */
    private fun assertShowsFirstPage() {
        // Idles first so a reload already under way finishes before the comparison.
        idleFor(200)
        var page: List<GroupChannel>? = null
        GroupChannel.createMyGroupChannelListQuery().next { channels, _ -> page = channels }
        idleUntil { page != null }
        // Binding each position into a new holder checks the adapter's data, not just the rows
        // that happen to be laid out.
        val adapter = list.adapter as GroupChannelListAdapter
        assertEquals(page!!.map { it.name() }, (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.text_view_group_channel_name).text.toString()
        })
    }

    @Test
    fun eachReloadShowsTheServersFirstPage() {
        // 24 channels: the first page of 20 and 4 more, enough to be left over after three channels go.
        signInToChat(1)
        // Twenty-three fillers plus the direct channel give 24: a first page of 20 and a second
        // page of 4.
        for (i in 1..23) ChatServer.createChannel("3", listOf("1", "3"), false, "Filler %02d".format(i), "GROUP_CHANNEL")
        val dm = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE")
        ChatServer.sendUserMessage("2", dm.url, "hi", "", "")
        openChannelsTab(20)

        // Each time the second page is loaded first, so that rows kept from before would show.
        fun loadAll(count: Int) {
            list.smoothScrollToPosition(19)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            idleUntil { list.adapter!!.itemCount == count }
        }
        fun option(id: Int) {
            // Long-presses the top row, waits for the options dialog, then clicks one of its
            // entries.
            list.getChildAt(0).performLongClick()
            idleFor(100)
            ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        }
        loadAll(24)
        // The list's parent is the SwipeRefreshLayout. Its private mListener is read by reflection
        // and onRefresh is called directly, as a swipe would trigger it.
        val swipe = list.parent as SwipeRefreshLayout
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertShowsFirstPage()
        loadAll(24)
        // Hiding the top row leaves 23 to load; deleting the next top row leaves 22.
        option(R.id.linear_layout_dialog_hide)
        assertShowsFirstPage()
        loadAll(23)
        option(R.id.linear_layout_dialog_delete)
        assertShowsFirstPage()
        loadAll(22)
        // A channel_deleted message is the last path checked. No further page is loaded before the
        // comparison.
        ChatServer.sendUserMessage("2", dm.url, "", "channel_deleted", "")
        assertShowsFirstPage()
    }

    @Test
    fun optionsDialogTogglesNotificationHidesAndDeletes() {
        signInToChat(1)
        val dm = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE")
        ChatServer.sendUserMessage("2", dm.url, "hi", "", "")
        val trip = ChatServer.createChannel("3", listOf("1", "2", "3"), false, "Trip", "GROUP_CHANNEL")
        ChatServer.sendUserMessage("3", trip.url, "tickets", "", "")
        openChannelsTab(2)

        // Long-presses child i and returns the latest dialog once it has shown.
        fun options(i: Int): android.app.Dialog {
            list.getChildAt(i).performLongClick()
            idleFor(100)
            return ShadowDialog.getLatestDialog()
        }
        fun text(dialog: android.app.Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

        // Trip's dialog shows its name and "Notifications on". Its icon is checked only after the
        // image has loaded into a MultiDrawable.
        var dialog = options(0)
        assertEquals("Trip", text(dialog, R.id.text_view_channel_name))
        assertEquals("Notifications on", text(dialog, R.id.text_view_notification))
        val icon = dialog.findViewById<android.widget.ImageView>(R.id.image_view_dialog_icon)
        idleUntil { icon.drawable is MultiDrawable }
        // Tapping the notification row closes the dialog, turns the setting off for user 1 on the
        // server and in preferences, and the reopened dialog reads "Notifications off".
        dialog.findViewById<View>(R.id.linear_layout_notification).performClick()
        idleUntil { !dialog.isShowing }
        assertEquals(false, server.notification(trip.url, 1))
        assertFalse(PreferenceUtils.getNotificationEnabled(trip.url))
        dialog = options(0)
        assertEquals("Notifications off", text(dialog, R.id.text_view_notification))

        // Hide keeps the messages, and a new one brings the channel back.
        dialog.findViewById<View>(R.id.linear_layout_dialog_hide).performClick()
        // Hidden, Trip leaves the list and the query, until chen's new message brings it back to
        // the top with that preview.
        idleUntil { names() == listOf("Ben Carter") }
        assertFalse(visible(trip))
        ChatServer.sendUserMessage("3", trip.url, "still coming?", "", "")
        idleUntil { names() == listOf("Trip", "Ben Carter") }
        assertEquals("still coming?", row(0, R.id.text_view_group_channel_last_message))

        // Delete also hides the messages sent so far.
        dialog = options(1)
        assertEquals("Ben Carter", text(dialog, R.id.text_view_channel_name))
        dialog.findViewById<View>(R.id.linear_layout_dialog_delete).performClick()
        idleUntil { names() == listOf("Trip") }
        assertFalse(visible(dm))
        assertNull(dm.lastMessage)
    }
}
