/*
 * Drives the timeline page inside HomeActivity: the rows loaded from the test server, opening an
 * item in another app, filtering by tab and by search, paging at the end, and pull to refresh.
 * open starts Home on tab 1, sets home, root and list, and waits for the first page of five rows.
 * rows turns the list into a string of letters by view type, so an order fits in one assertion.
 * drag sends a synthetic finger drag and then lets three seconds of main looper time pass, so
 * flings and animations finish before the next check.
 */
package com.jaldenor.keep.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.home.interfaces.TimelineFragment
import com.jaldenor.keep.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class TimelineFragmentTest : AppTest() {
    /**
     * Set by open, which every test must call first.
     */
    private lateinit var home: HomeActivity
    private lateinit var root: View
    private lateinit var list: RecyclerView

    private fun open() {
        signIn(1)
        PreferenceUtils.setCurrentTabPosition(1)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        root = home.supportFragmentManager.fragments.first { it is TimelineFragment }.requireView()
        list = root.findViewById(R.id.recyclerTimeline)
        // Five rows is the server's first page.
        idleUntil { list.adapter!!.itemCount == 5 }
    }

    /** The row layouts in list order: a(rticle), p(hoto), c(ompany). */
    private fun rows() = (0 until list.adapter!!.itemCount).joinToString("") {
        // Any view type other than 10 or 20 counts as a company row.
        when (list.adapter!!.getItemViewType(it)) { 10 -> "a"; 20 -> "p"; else -> "c" }
    }

    /** A finger drag over [view] by [dy] pixels, then time for the fling and animations to end. */
    private fun drag(view: View, dy: Float) {
        val x = view.width / 2f
        // The drag starts 10 px from the bottom when moving up (dy < 0) and 10 px from the top
        // when moving down, so the whole move stays inside the view.
        val y = if (dy < 0) view.height - 10f else 10f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves 20 ms apart, each a tenth of dy further. For dy = -1500 the finger travels 150
        // px per step.
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
        // The finger lifts at 220 ms at the full offset.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun showsTimelineAndOpensItemOutsideApp() {
        open()
        // The order is company, article, photo, article, company, so child 1 is the first article.
        assertEquals("capac", rows())
        val article = list.getChildAt(1)
        assertEquals("Miso soup at home", article.findViewById<TextView>(R.id.text_view_article_title).text.toString())
        assertEquals("article - Food", article.findViewById<TextView>(R.id.category_text).text.toString())

        // The item url is built from the server root with the /api suffix removed.
        val url = server.url().removeSuffix("/api") + "/pages/6"
        // Both a browser and this app resolve the url. Only the browser is offered, so the item is
        // not sent back to this app.
        for (app in listOf("com.example.browser", home.packageName)) {
            shadowOf(home.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "$app.Main" } })
        }
        article.performClick()
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.parse(url), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
        @Suppress("DEPRECATION")
        val offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf("com.example.browser"), offered.map { it.`package` })
    }

    @Test
    fun filtersByTabAndSearches() {
        open()
        val tabs = root.findViewById<TabLayout>(R.id.timelineTabLayout)
        val mask = root.findViewById<View>(R.id.mask)
        tabs.getTabAt(1)!!.view.performClick()
        // The mask shows at once while the tab loads and is hidden when loading ends.
        assertEquals(View.VISIBLE, mask.visibility)
        idleUntil { mask.visibility == View.GONE }
        // Tab 1 keeps the company rows, tab 2 the articles and photos, and tab 0 all five.
        assertEquals("cc", rows())
        tabs.getTabAt(2)!!.view.performClick()
        idleUntil { mask.visibility == View.GONE }
        assertEquals("apa", rows())
        tabs.getTabAt(0)!!.view.performClick()
        idleUntil { mask.visibility == View.GONE }
        assertEquals("capac", rows())

        val input = root.findViewById<EditText>(R.id.searchInput)
        // The search item swaps the tab bar for the search box.
        shadowOf(home).clickMenuItem(R.id.menu_search)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.searchViewArea).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.timelineTab).visibility)
        input.setText("food")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Searching "food" leaves an article and a photo.
        idleUntil { rows() == "ap" }
        // Closing the box drops the word and reloads everything.
        shadowOf(home).clickMenuItem(R.id.menu_search)
        assertEquals(View.GONE, root.findViewById<View>(R.id.searchViewArea).visibility)
        idleUntil { rows() == "capac" }
    }

    @Test
    fun asksForEachPageOnceAndDropsOneARefreshOvertakes() {
        open()
        // The server holds its answers until both stops at the end have asked.
        synchronized(server) { drag(list, -1500f); drag(list, -1500f) }
        idleUntilAnswered()
        // Two drags at the end ask for the next page once, adding two rows rather than four.
        assertEquals("capacpa", rows())

        val fragment = home.supportFragmentManager.fragments.first { it is TimelineFragment } as TimelineFragment
        // A refresh starts while the next page is still pending. The stale page is dropped,
        // leaving the first five rows.
        synchronized(server) { drag(list, -1500f); fragment.refreshTimelineAfterPost() }
        idleUntilAnswered()
        assertEquals("capac", rows())
        // Paging still works after the dropped request.
        drag(list, -1500f)
        idleUntil { list.adapter!!.itemCount == 7 }
    }

    @Test
    fun pagesAtEndAndRefreshesOnPull() {
        open()
        drag(list, -1500f)
        idleUntil { list.adapter!!.itemCount == 7 }
        assertEquals("capacpa", rows())
        // At the end again: page 3 is empty and nothing is added twice.
        drag(list, -1500f)
        idleUntilAnswered()
        assertEquals("capacpa", rows())

        // Dragging back to the top lets the next pull start the refresh.
        drag(list, 3000f)
        val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipeLayoutTimeline)
        drag(swipe, 800f)
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so the spinner's move-in animation never reports its end to
        // its view; report it as a drawn frame would.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke((0 until swipe.childCount).map(swipe::getChildAt).first { it !== list })
        // A refresh resets the list to the first page of five.
        idleUntil { list.adapter!!.itemCount == 5 && !swipe.isRefreshing }
    }
}
