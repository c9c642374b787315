/*
 * Tests the blocked members screen, reached as a user would: Home's settings menu, then the
 * blocked members entry. Blocks are made on the chat service before the screen opens, and the
 * tests check the listed names, unblocking and paging.
 */
package com.jaldenor.keep.block

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.home.FriendsTest
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BlockedMemberListActivityTest : FriendsTest() {
    private lateinit var screen: BlockedMemberListActivity

    /** Home's settings menu, then the blocked members entry of account settings. */
    private fun openBlockedMembers() {
        openHome()
        shadowOf(home).clickMenuItem(R.id.menu_main)
        val intent = shadowOf(home).nextStartedActivity
        // The settings activity is built from whatever class the menu's intent names.
        val settings = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settings.findViewById<View>(R.id.linear_layout_blocked_members_list).performClick()
        screen = Robolectric.buildActivity(BlockedMemberListActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun shown() = rows(screen, R.id.recyclerSelectUser).map { text(it, R.id.text_view_user_nickname) }

    @Test
    fun unblocksMember() {
        // User 1 blocks users 4 and 6, listed as Dana Kim and Fumi Sato.
        ChatServer.blockUser("1", "4")
        ChatServer.blockUser("1", "6")
        openBlockedMembers()
        waitFor { shown().toSet() == setOf("Dana Kim", "Fumi Sato") }
        rows(screen, R.id.recyclerSelectUser).first { text(it, R.id.text_view_user_nickname) == "Dana Kim" }.findViewById<View>(R.id.text_view_unblock).performClick()
        // Waits for both the list update and the backend relation of 1 to 4 becoming 2.
        waitFor { shown() == listOf("Fumi Sato") && server.friendStatus(1, 4) == 2 }
        assertEquals(setOf("6"), blockedIds())
        // The unblocked id is also dropped from the stored blocked ids.
        assertFalse(PreferenceUtils.getBlockedUserIds().contains("4"))
    }

    @Test
    fun pagesBlockedMembersOnScroll() {
        // Twenty extra users get names first, then are all blocked by user 1.
        for (id in 101..120) ChatServer.updateUser("$id", "User $id", "")
        for (id in 101..120) ChatServer.blockUser("1", "$id")
        openBlockedMembers()
        // The first load shows 15 of the 20; scrolling to its last row loads the other 5.
        waitFor { screen.findViewById<RecyclerView>(R.id.recyclerSelectUser).adapter!!.itemCount == 15 }
        screen.findViewById<RecyclerView>(R.id.recyclerSelectUser).smoothScrollToPosition(14)
        waitFor { screen.findViewById<RecyclerView>(R.id.recyclerSelectUser).adapter!!.itemCount == 20 }
    }
}
