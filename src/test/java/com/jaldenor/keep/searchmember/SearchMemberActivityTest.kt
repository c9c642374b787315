/*
 * Covers creating a group from Home through NewGroupChannelActivity and SearchMemberActivity,
 * filtering friends and moving them between the list and the selected strip, inviting from a group
 * chat, and an invite into a channel the user has left. openSearch launches whatever activity the
 * previous screen started, waits for the friend adapter to reach an expected count, and stores the
 * views in lateinit fields. The other helpers read names from the laid-out rows. Chat failures are
 * simulated by disconnecting SendBird before a Done tap and reconnecting afterwards, so each test
 * checks that Done comes back and that a later tap succeeds.
 */
package com.jaldenor.keep.searchmember

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.groupchannel.interfaces.NewGroupChannelActivity
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.searchmember.interfaces.SearchMemberActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Creating a group and inviting members, as aiko (friends: ben and chen). */
class SearchMemberActivityTest : AppTest() {
    /**
     * Set by openSearch, or directly in invitesOnlyIntoAChannelFound; reading it before then
     * throws.
     */
    private lateinit var search: SearchMemberActivity
    private lateinit var friends: RecyclerView
    private lateinit var selected: RecyclerView
    private lateinit var done: Button

    /**
     * Builds the activity class that the intent names, so a test follows the app's own navigation.
     * The cast is unchecked, so a wrong T fails only where the result is used.
     */
    private fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    private fun openSearch(intent: Intent, count: Int) {
        search = launch(intent)
        friends = search.findViewById(R.id.recyclerSearchMember)
        selected = search.findViewById(R.id.recyclerSelectMemberList)
        done = search.findViewById(R.id.button_done)
        // After the count is reached, 100 ms more lets the rows be laid out as children before
        // their names are read.
        idleUntil { friends.adapter!!.itemCount == count }
        idleFor(100)
    }

    /**
     * Reads only the rows attached as children of the list, in on-screen order.
     */
    private fun names(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun friendNames() = names(friends, R.id.textViewUserNickname)

    private fun selectedNames() = names(selected, R.id.textViewUserName)

    private fun pick(name: String) {
        // An absent name gives indexOf -1, and getChildAt(-1) returns null, so the click throws
        // and the test fails here.
        friends.getChildAt(friendNames().indexOf(name)).performClick()
        idleFor(100)
    }

    /** Taps Done as a user can: only while it is enabled. */
    private fun tapDone() {
        assertTrue(done.isEnabled)
        done.performClick()
    }

    @Test
    fun createsGroupFromHome() {
        signIn(1)
        connect(1)
        // User 1 blocks user 3, who is then expected to be missing from the friend list.
        ChatServer.blockUser("1", "3")
        // Selects tab 2 before Home opens; the fab click must then start NewGroupChannelActivity,
        // as the launch below expects.
        PreferenceUtils.setCurrentTabPosition(2)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.fab_home).performClick()

        val newGroup = launch<NewGroupChannelActivity>(shadowOf(home).nextStartedActivity)
        val name = newGroup.findViewById<EditText>(R.id.editNewChannelName)
        val next = newGroup.findViewById<Button>(R.id.btnNext)
        shadowOf(newGroup).setCurrentFocus(name)
        // The first Next with an empty name sets the required error.
        next.performClick()
        assertEquals(newGroup.getString(R.string.required), name.error)
        // Typing and then clearing the name leaves Next disabled; a non-empty name enables it.
        name.setText("T")
        name.setText("")
        assertFalse(next.isEnabled)
        name.setText("Trip")
        assertTrue(next.isEnabled)
        next.performClick()
        // Next finishes the name screen and starts the search screen, which carries the name as
        // its title.
        assertTrue(newGroup.isFinishing)

        // Blocked chen is left out.
        openSearch(shadowOf(newGroup).nextStartedActivity, 1)
        assertEquals("Trip", search.supportActionBar!!.title)
        assertEquals(listOf("Ben Carter"), friendNames())
        pick("Ben Carter")

        // With the chat service gone, the create fails and Done can be tapped again; so it can when
        // the service goes right after the create, before the channel's first message.
        SendBird.disconnect { }
        tapDone()
        idleUntil { done.isEnabled }
        connect(1)
        tapDone()
        SendBird.disconnect { }
        idleUntil { done.isEnabled }
        assertFalse(search.isFinishing)
        connect(1)
        tapDone()
        idleUntil { search.isFinishing }

        // Success opens the chat with the group title and the channel URL as extras.
        val chat = shadowOf(search).nextStartedActivity
        assertEquals(GroupChannelActivity::class.java.name, chat.component!!.className)
        assertEquals("Trip", chat.getStringExtra("EXTRA_GROUP_TITLE"))
        var channel: GroupChannel? = null
        // Reads the channel back through the chat fake to check its name, custom type, members and
        // CHANNEL_CREATED message.
        GroupChannel.getChannel(chat.getStringExtra("GROUP_CHANNEL_URL")) { c, _ -> channel = c }
        idleUntil { channel != null }
        assertEquals("Trip", channel!!.name)
        assertEquals("GROUP_CHANNEL", channel!!.customType)
        assertEquals(setOf("1", "2"), channel!!.members.map { it.userId }.toSet())
        assertEquals("CHANNEL_CREATED", (channel!!.lastMessage as UserMessage).customType)
        // One push, addressed only to the invited member's alias, with the channel URL inside its
        // extras.
        val push = server.pushes().single()
        assertEquals("[\"p_2\"]", push.get("aliases").toString())
        assertTrue(push.get("extras").asString.contains(channel!!.url))
    }

    @Test
    fun filtersAndMovesSelection() {
        signIn(1)
        connect(1)
        // A filter typed before the friends come applies to them, also when their chat profiles
        // can't be read.
        val early = Robolectric.buildActivity(SearchMemberActivity::class.java,
            SearchMemberActivity.createIntentNewGroup(RuntimeEnvironment.getApplication(), "Trip")).create().get()
        early.findViewById<EditText>(R.id.searchInput).setText("c")
        // Runs the looper so the text change is handled before chat disconnects. The friends must
        // still arrive, filtered down to one.
        shadowOf(Looper.getMainLooper()).idle()
        SendBird.disconnect { }
        val earlyList = early.findViewById<RecyclerView>(R.id.recyclerSearchMember)
        idleUntil { earlyList.adapter!!.itemCount > 0 }
        assertEquals(1, earlyList.adapter!!.itemCount)

        connect(1)
        openSearch(SearchMemberActivity.createIntentNewGroup(RuntimeEnvironment.getApplication(), "Trip"), 2)
        assertEquals(listOf("Ben Carter", "Chen Wei"), friendNames())
        val input = search.findViewById<EditText>(R.id.searchInput)

        // "c" keeps only Chen Wei, though Ben Carter also contains a C, so the filter is not a
        // case-insensitive substring test across the whole name.
        input.setText("c")
        idleFor(100)
        assertEquals(listOf("Chen Wei"), friendNames())
        // Picking moves the friend out of the list and into the strip.
        pick("Chen Wei")
        assertEquals(emptyList<String>(), friendNames())
        assertEquals(listOf("Chen Wei"), selectedNames())

        input.setText("")
        idleFor(100)
        assertEquals(listOf("Ben Carter"), friendNames())
        pick("Ben Carter")
        // The strip keeps the picking order.
        assertEquals(listOf("Chen Wei", "Ben Carter"), selectedNames())

        // A tap in the strip moves the friend back, shown only if the filter matches.
        input.setText("b")
        // Tapping the first strip item sends that friend back to the list. With "b" typed, that
        // friend does not match, so the list stays empty until the filter is cleared.
        selected.getChildAt(0).findViewById<View>(R.id.imageIcon).performClick()
        idleFor(100)
        assertEquals(listOf("Ben Carter"), selectedNames())
        assertEquals(emptyList<String>(), friendNames())
        input.setText("")
        idleFor(100)
        assertEquals(listOf("Chen Wei"), friendNames())
    }

    @Test
    fun invitesFromTheChat() {
        signIn(1)
        connect(1)
        // Members 1 and 2 only, so user 3 is the one friend left to invite.
        val trip = ChatServer.createChannel("1", listOf("1", "2"), false, "Trip", "GROUP_CHANNEL")
        val chat = Robolectric.buildActivity(GroupChannelActivity::class.java,
            GroupChannelActivity.createIntent(RuntimeEnvironment.getApplication(), "Trip", "GROUP_CHANNEL", trip.url)).setup().get()
        val strip = chat.findViewById<RecyclerView>(R.id.recyclerMemberList)
        idleUntil { strip.adapter!!.itemCount == 1 }
        shadowOf(chat).clickMenuItem(R.id.menu_more)
        chat.findViewById<View>(R.id.linearlayout_topmenu_invite).performClick()
        // Invite opens the search for a result, which is delivered back to the chat further down.
        val request = shadowOf(chat).nextStartedActivityForResult

        // Ben is a member already.
        openSearch(request.intent, 1)
        // In invite mode, Done is labelled invite_members, and friends who are already members are
        // not offered.
        assertEquals(chat.getString(R.string.invite_members), done.text)
        assertEquals(listOf("Chen Wei"), friendNames())
        pick("Chen Wei")

        // The same disconnect-then-retry pattern as in group creation.
        SendBird.disconnect { }
        tapDone()
        idleUntil { done.isEnabled }
        connect(1)
        tapDone()
        idleUntil { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // User 3 joins the channel, and one push goes only to that user's alias.
        assertEquals(setOf("1", "2", "3"), trip.members.map { it.userId }.toSet())
        assertEquals("[\"p_3\"]", server.pushes().single().get("aliases").toString())

        // Delivering the result to the chat makes its member strip grow by one.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, null)
        idleUntil { strip.adapter!!.itemCount == 2 }
    }

    @Test
    fun invitesOnlyIntoAChannelFound() {
        signIn(1)
        connect(1)
        val trip = ChatServer.createChannel("1", listOf("1", "2"), false, "Trip", "GROUP_CHANNEL")
        // Aiko has left the channel, so its lookup fails: no friend is offered and Done stays off.
        ChatServer.setMember("1", trip.url, false)
        var crash: Throwable? = null
        // Captures any RxJava error, so assertNull shows the failed lookup did not surface as an
        // unhandled error.
        RxJavaPlugins.setErrorHandler { crash = it }
        search = launch(SearchMemberActivity.createIntentInviteGroup(RuntimeEnvironment.getApplication(), trip.url, "Trip"))
        done = search.findViewById(R.id.button_done)
        // Done is off both before and after the answer, and no friend is listed.
        assertFalse(done.isEnabled)
        idleUntilAnswered()
        assertFalse(done.isEnabled)
        assertEquals(0, search.findViewById<RecyclerView>(R.id.recyclerSearchMember).adapter!!.itemCount)
        // Setting null restores RxJava's default error handler for the tests that run later.
        RxJavaPlugins.setErrorHandler(null)
        assertNull(crash)
    }
}
