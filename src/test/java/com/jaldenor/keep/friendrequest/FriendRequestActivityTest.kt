/*
 * Tests the friend search screen opened from Home's friends tab. Each test types a word and reads
 * the result rows as "name: relation" strings and the result count. The tests cover sending a
 * request, full-name search, paging on scroll, dropping a stale answer, and which actions each
 * relation's sheet offers.
 */
package com.jaldenor.keep.friendrequest

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.home.FriendsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@Config(qualifiers = "h400dp")
class FriendRequestActivityTest : FriendsTest() {
    private lateinit var screen: FriendRequestActivity

    /** Home's friends tab has stored the relations; its FAB opens the search, where [word] is typed. */
    private fun search(word: String) {
        openHome()
        waitFor { rows(home, R.id.recyclerFriendList).isNotEmpty() }
        home.findViewById<View>(R.id.fab_home).performClick()
        screen = Robolectric.buildActivity(FriendRequestActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        screen.findViewById<EditText>(R.id.searchInput).setText(word)
    }

    /**
     * An empty relation text gives "Name: ", as for a user with no relation.
     */
    private fun shown() = rows(screen, R.id.friendList).map { "${text(it, R.id.text_view_friend_request_user_name)}: ${text(it, R.id.text_view_friend_request_user_relation)}" }

    private fun count() = text(screen.window.decorView, R.id.textViewSearchCount)

    private fun tap(name: String) = rows(screen, R.id.friendList).first { text(it, R.id.text_view_friend_request_user_name) == name }.performClick()

    /**
     * "hana" finds only Hana Mori, user 8; after the request the relation is 1, and a push of type
     * 50 goes to alias p_8.
     */
    @Test
    fun sendsFriendRequestFromSearch() {
        search("hana")
        waitFor { shown() == listOf("Hana Mori: ") && count() == "1" }
        tap("Hana Mori")
        assertEquals(listOf(true, false), listOf(R.id.linearlayout_friendrequest_sendrequest, R.id.linearlayout_friendrequest_block).map { sheetShows(it) })
        tapInSheet(R.id.linearlayout_friendrequest_sendrequest)
        waitFor { shown() == listOf("Hana Mori: Friend request sent") }
        assertEquals(1, server.friendStatus(1, 8))
        assertEquals(50, server.pushes().last().get("type").asInt)
        assertEquals("p_8", server.pushes().last().getAsJsonArray("aliases")[0].asString)
    }

    @Test
    fun searchesTheWholeNameWithSpace() {
        // The space is part of the search, so "Ben Carter" matches him and "Ben Smith" matches
        // nobody.
        search("Ben Carter")
        waitFor { shown() == listOf("Ben Carter: Friends") && count() == "1" }
        screen.findViewById<EditText>(R.id.searchInput).setText("Ben Smith")
        waitFor { shown().isEmpty() && count() == "0" }
    }

    @Test
    fun pagesSearchResultsOnScroll() {
        search("a")
        // The first page shows 5 while the count reports all 6.
        waitFor { shown().size == 5 && count() == "6" }
        val list = screen.findViewById<RecyclerView>(R.id.friendList)
        // Scrolling to the fifth row loads the sixth; scrolling again brings Hana Mori into view.
        list.smoothScrollToPosition(4)
        waitFor { list.adapter!!.itemCount == 6 }
        list.smoothScrollToPosition(5)
        waitFor { shown().last() == "Hana Mori: " }
        assertEquals("6", count())
    }

    @Test
    fun aNewWordDropsTheAnswerForTheOldOne() {
        search("hana")
        // The search for "hana" goes out; its answer comes while "ben" waits out its 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // "ben" is typed after the "hana" search went out.
        screen.findViewById<EditText>(R.id.searchInput).setText("ben")
        idleFor(1500)
        // After 1.5 s the list is still empty, so the "hana" answer was not shown; then only Ben's
        // row appears.
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.friendList).adapter!!.itemCount)
        waitFor { shown() == listOf("Ben Carter: Friends") }
    }

    @Test
    fun opensTheDialogOfEachRelation() {
        search("a")
        waitFor { shown().size == 5 }
        // Home stored denied Fumi among the waiting ids; the reload after an action tells them apart.
        tap("Dana Kim")
        // Cancels the request to Dana Kim; her relation becomes 0, a push of type 80 is sent, and
        // the list reloads.
        tapInSheet(R.id.linearlayout_dialog_request_cancel)
        waitFor { shown() == listOf("Ben Carter: Friends", "Dana Kim: ", "Eli Novak: Requests", "Fumi Sato: Friend request sent", "Gabe Ortiz: Deny") }
        assertEquals(0, server.friendStatus(1, 4))
        assertEquals(80, server.pushes().last().get("type").asInt)

        val sections = listOf(R.id.linearlayout_friendrequest_sendrequest, R.id.linearlayout_friendrequest_block, R.id.linearlayout_dialog_talk,
            R.id.linearlayout_dialog_remove_friend, R.id.linearlayout_dialog_request_cancel, R.id.linearlayout_friendrequest_already_requested,
            R.id.linearlayout_friendrequest_decline)
        // Per name: send or approve, block, talk, remove, cancel, already requested, decline.
        val expected = mapOf(
            "Ben Carter" to "-BTR---", "Dana Kim" to "S------", "Eli Novak" to "SB----D", "Fumi Sato" to "-B---A-", "Gabe Ortiz" to "SB-----")
        for ((name, shows) in expected) {
            tap(name)
            // Each shown section puts its letter from "SBTRCAD" in place; for Eli Novak, "SB----D"
            // means send or approve, block and decline only.
            assertEquals(name, shows, sections.mapIndexed { i, id -> if (sheetShows(id)) "SBTRCAD"[i] else '-' }.joinToString(""))
            close()
        }
    }
}
