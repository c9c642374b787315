/*
 * Drives HomeActivity under Robolectric against the AppTest server. The tests cover tab titles,
 * the floating buttons and menus, posting to the timeline and refreshing it, opening a channel
 * from a push intent, and the incoming call dialog with its answer, deny, cancel and blocked
 * paths. They also check that a destroyed screen is released and that the update dialog offers
 * store apps. Every screen is started through launch, which records its controller so closeScreens
 * can tear it down after each test. Pushes arrive through deliverPush from the jpush tests.
 * Conditions that depend on server round trips or the looper are awaited with idleUntil.
 */
package com.jaldenor.keep.home

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ActivityHomeBinding
import com.jaldenor.keep.articlepost.interfaces.ArticlePostActivity
import com.jaldenor.keep.friendrequest.FriendRequestActivity
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.groupchannel.interfaces.NewGroupChannelActivity
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.jpush.callPush
import com.jaldenor.keep.jpush.deliverPush
import com.jaldenor.keep.opentok.OpenTokActivity
import com.jaldenor.keep.setting.interfaces.AccountSettingActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class HomeActivityTest : AppTest() {
    /**
     * Holds the controller of each screen launch opens. aDestroyedHomeIsLetGo removes its entry
     * before destroying the screen itself, so closeScreens does not destroy that screen a second
     * time.
     */
    private val controllers = mutableListOf<ActivityController<HomeActivity>>()

    /** A screen left open would hear the next test's broadcasts. */
    @After
    fun closeScreens() = controllers.forEach { it.pause().stop().destroy() }

    /**
     * Saves the tab position before setup so the screen opens on that tab. As
     * eachTabHasItsTitleFabAndMenu checks, tab 0 is Friends, 1 is Timeline and 2 is Channels. The
     * optional intent goes to buildActivity, as the push test does with a channel intent.
     */
    private fun launch(tab: Int, intent: Intent? = null): HomeActivity {
        signIn(1)
        PreferenceUtils.setCurrentTabPosition(tab)
        // The window manager gives the shown window focus.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().windowFocusChanged(true)
        // The controller is recorded before any assertion runs, so the screen is torn down even
        // when the test fails.
        controllers.add(controller)
        return controller.get()
    }

    /** A direct channel ben made with aiko, and aiko's device connected to the chat service. */
    private fun channelWithBen(): String {
        // Creates user 2 and a distinct direct channel between users 1 and 2, whose url the call
        // pushes then refer to. connect(1) runs only after the channel exists.
        ChatServer.updateUser("2", "Ben Carter", null)
        val url = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE").url
        connect(1)
        return url
    }

    /**
     * Walks the view tree depth first for a TextView whose text equals the given text exactly.
     * Views that are neither TextView nor ViewGroup never match.
     */
    private fun shows(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }

    /**
     * Robolectric hands out each started intent only once. So this gives null when nothing has
     * started since the last call, which the timeline part of the tab test relies on.
     */
    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Returns the latest dialog only when it is a MaterialDialog still showing, so tests can wait
     * both for the call dialog to appear and for it to go away.
     */
    private fun openCallDialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    @Test
    fun postsFromTheTimelineTabAndRefreshesIt() {
        val activity = launch(1)
        assertEquals("Timeline", activity.supportActionBar!!.title)
        assertEquals(R.id.navigation_timeline, activity.findViewById<BottomNavigationView>(R.id.homeNavigation).selectedItemId)
        // Waits until the server stores this device's push registration id for the signed-in user.
        idleUntil { server.user(1).get("registration_id")?.asString == JPushInterface.getRegistrationID(activity) }
        val timeline = activity.findViewById<RecyclerView>(R.id.recyclerTimeline)
        // The first page must be in the list before posting, so the later check sees the refresh
        // and not the first load.
        idleUntil { timeline.adapter!!.itemCount > 0 }

        activity.findViewById<View>(R.id.fab_home).performClick()
        // On the timeline tab the home button expands the menu of post kinds instead of starting a
        // screen.
        assertTrue(activity.findViewById<FloatingActionsMenu>(R.id.fabTimelineMenu).isExpanded)
        activity.findViewById<View>(R.id.fab_timeline_article).performClick()
        // The article screen is started for a result, and its intent is reused below to return
        // RESULT_OK.
        val post = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ArticlePostActivity::class.java.name, post.intent.component!!.className)

        // What the article screen sends before it returns RESULT_OK.
        (URL(server.url() + "/page").openConnection() as HttpURLConnection).apply {
            doOutput = true
            // Sends the stored token so the new post belongs to the signed-in user.
            setRequestProperty("Authorization", "Bearer " + PreferenceUtils.getToken())
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"title":"Fresh post"}""".toByteArray()) }
            // The post must be stored on the server before the screen is told to reload.
            assertEquals(200, responseCode)
        }

        // Only the RESULT_OK reply to the article request makes the timeline reload, and the new
        // title showing in the list proves that it did.
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_OK, null)
        idleUntil { shows(timeline, "Fresh post") }
    }

    @Test
    fun eachTabHasItsTitleFabAndMenu() {
        // Opening on saved tab 2 must select the matching pager page, action bar title and
        // navigation item.
        val activity = launch(2)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.homeNavigation)
        val fab = activity.findViewById<View>(R.id.fab_home)
        val menu = activity.findViewById<FloatingActionsMenu>(R.id.fabTimelineMenu)
        assertEquals(2, pager.currentItem)
        assertEquals("Channels", activity.supportActionBar!!.title)
        assertEquals(R.id.navigation_channel_list, navigation.selectedItemId)
        // On the channel tab the home button starts the new-channel screen directly.
        fab.performClick()
        assertEquals(NewGroupChannelActivity::class.java.name, nextStarted(activity))

        // Tapping a navigation item moves the pager and also saves the new tab position.
        navigation.findViewById<View>(R.id.navigation_friend_list).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals("Friends", activity.supportActionBar!!.title)
        assertEquals(0, PreferenceUtils.getCurrentTabPosition())
        fab.performClick()
        assertEquals(FriendRequestActivity::class.java.name, nextStarted(activity))
        // The main menu item opens account settings.
        shadowOf(activity).clickMenuItem(R.id.menu_main)
        assertEquals(AccountSettingActivity::class.java.name, nextStarted(activity))

        navigation.findViewById<View>(R.id.navigation_timeline).performClick()
        assertEquals("Timeline", activity.supportActionBar!!.title)
        fab.performClick()
        assertTrue(menu.isExpanded)
        // Expanding the menu starts no screen.
        assertNull(nextStarted(activity))
        // The home mask, not the timeline page's view of the same id.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The mask is reached through the home binding because the timeline page has a view with
        // the same id. Tapping the mask collapses the open menu.
        DataBindingUtil.getBinding<ActivityHomeBinding>(root)!!.mask.performClick()
        assertFalse(menu.isExpanded)
        fab.performClick()
        // With the menu open, Back only collapses it and leaves the screen running.
        activity.onBackPressed()
        assertFalse(menu.isExpanded)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun startedFromAPushItOpensTheChannel() {
        ChatServer.updateUser("2", "Ben Carter", null)
        // A direct channel and a group channel. Each is then opened on a fresh screen through
        // createToChannelIntent.
        val direct = ChatServer.createChannel("2", listOf("1", "2"), true, "", "DIRECT_MESSAGE").url
        val group = ChatServer.createChannel("2", listOf("1", "2", "3"), false, "Trip", "GROUP").url
        // The chat title is the other member's name for the direct channel and the channel's own
        // name for the group.
        for ((url, title) in listOf(direct to "Ben Carter", group to "Trip")) {
            val activity = launch(0, HomeActivity.createToChannelIntent(RuntimeEnvironment.getApplication(), url))
            var chat: Intent? = null
            // The chat screen starts only after the channel is fetched. Since each started intent
            // is handed out once, it is kept in chat when it appears.
            idleUntil { shadowOf(activity).nextStartedActivity?.also { chat = it } != null }
            assertEquals(GroupChannelActivity::class.java.name, chat!!.component!!.className)
            assertEquals(title, chat!!.getStringExtra("EXTRA_GROUP_TITLE"))
            assertEquals(url, chat!!.getStringExtra("GROUP_CHANNEL_URL"))
        }
    }

    @Test
    fun incomingCallAnsweredOpensTheCall() {
        val url = channelWithBen()
        val activity = launch(0)
        // Type 20 carries session s-home and token t-home, and the dialog title presents it as a
        // video call.
        deliverPush(callPush(20, url, "s-home", "t-home"), "Ben Carter is calling")
        idleUntil { openCallDialog() != null }
        val dialog = openCallDialog()!!
        assertEquals("Video call from Ben Carter", dialog.titleView.text.toString())

        // Accepting first requests permissions. The call screen starts only once the result
        // reports every requested permission as granted.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Permissions are also granted in the shadow application, so later permission checks agree
        // with the delivered result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        val call = shadowOf(activity).nextStartedActivity
        assertEquals(OpenTokActivity::class.java.name, call.component!!.className)
        assertEquals("s-home", call.getStringExtra("EXTRA_CALL_DATA_SESSION_ID"))
        // The call intent carries the caller's user id as its alias.
        assertEquals("2", call.getStringExtra("EXTRA_CALL_DATA_ALIAS"))
        assertTrue(call.getBooleanExtra("EXTRA_CALL_DATA_IS_RECEIVED", false))
        assertFalse(dialog.isShowing)
        // Answering clears the stored call token.
        assertEquals("", PreferenceUtils.getCallDataToken())
    }

    @Test
    fun callDialogIsCancelledDeniedOrSkippedForABlockedCaller() {
        val url = channelWithBen()
        // A call stored before Home opens (the push came while the app was away).
        PreferenceUtils.setCallDatas("t-1", "s-1", url, false)
        // The notification id stored for that pending call.
        PreferenceUtils.addCallNotificationId("7")
        launch(0)
        idleUntil { openCallDialog() != null }
        // The stored call's false flag makes the dialog a voice call.
        assertEquals("Voice call from Ben Carter", openCallDialog()!!.titleView.text.toString())
        // A type 70 push for the same channel cancels the call and closes the dialog.
        deliverPush(70, "", url)
        idleUntil { openCallDialog() == null }

        deliverPush(callPush(10, url, "s-2", "t-2"), "Ben Carter is calling")
        idleUntil { openCallDialog() != null }
        // Declining closes the dialog and sends the caller a push, which is the server's first
        // recorded push.
        openCallDialog()!!.getActionButton(DialogAction.NEGATIVE).performClick()
        idleUntil { openCallDialog() == null && server.pushes().isNotEmpty() }
        val deny = server.pushes().first()
        // The reply is type 60, addressed to p_ plus the caller's id, and it names the channel.
        assertEquals(60, deny.get("type").asInt)
        assertEquals("p_2", deny.getAsJsonArray("aliases")[0].asString)
        assertEquals(url, JSONObject(deny.get("extras").asString).getString("channel_url"))
        assertEquals("", PreferenceUtils.getCallDataToken())

        // After blockUser, a call from user 2 gets a reply push for the channel and no dialog, and
        // the stored call data is cleared.
        ChatServer.blockUser("2", "1")
        deliverPush(callPush(10, url, "s-3", "t-3"), "Ben Carter is calling")
        idleUntil { server.pushes().size > 1 && PreferenceUtils.getCallDataToken().isEmpty() }
        assertEquals(url, JSONObject(server.pushes().last().get("extras").asString).getString("channel_url"))
        assertNull(openCallDialog())
    }

    @Test
    fun aDestroyedHomeIsLetGo() {
        // Only a weak reference is held, so the test itself does not keep the screen alive.
        val home = WeakReference(launch(0))
        idleUntilAnswered()
        // As on rotation or Back: no receiver of the call broadcasts keeps the destroyed screen.
        controllers.removeAt(0).pause().stop().destroy()
        idleFor()
        // Up to ten collections 50 ms apart, stopping as soon as the screen has been collected.
        repeat(10) { if (home.get() != null) { System.gc(); Thread.sleep(50) } }
        assertNull(home.get())
    }

    @Test
    fun updateButtonOffersTheStoreApps() {
        // The server offers one android entry whose latest version is 1.5.0, and the test expects
        // the update dialog to appear on launch.
        server.versions(JsonParser.parseString("""[{"platform": "android", "type": "spgk", "min": "1.0.0", "latest": "1.5.0"}]""").asJsonArray)
        val app = RuntimeEnvironment.getApplication()
        // Exactly one app resolves the store uri, and the chooser must list just that app among
        // its initial intents.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.beeet_uri))),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.store"; name = "Store" } })
        val activity = launch(0)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("com.example.store"), chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).`package` })
    }
}
