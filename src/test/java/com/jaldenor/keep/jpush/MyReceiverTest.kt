/*
 * Drives the push receiver with the broadcasts the push service would send. It checks what each
 * push type leaves behind: notifications posted, local broadcasts heard, stored call data and the
 * saved tab position. callPush and deliverPush are top level so the Home tests deliver pushes the
 * same way. Before each test, listen registers one receiver for four local actions and records
 * each action heard, in order. posted finds a notification by its title, and tapIntent gives the
 * intent its tap would start.
 */
package com.jaldenor.keep.jpush

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.jpush.android.api.JPushInterface
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.home.BaseApplication
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.utils.PreferenceUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The extras of a call push, as the caller's PushClient builds them. */
fun callPush(type: Int, channelUrl: String, sessionId: String, token: String): String =
    JSONObject().put("notificationType", type).put("channel_url", channelUrl)
        .put("session_id", sessionId).put("token", token).toString()

/** Delivers a push to this device as the push service does: its broadcast, then a looper run. */
fun deliverPush(extras: String, alert: String) {
    // Every push goes out with notification id 1, the given alert, and the extras as a JSON
    // string.
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
        .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1)
        .putExtra(JPushInterface.EXTRA_ALERT, alert)
        .putExtra(JPushInterface.EXTRA_EXTRA, extras))
    // Running the main looper delivers the broadcast before the caller asserts.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Delivers a push of [type], about [channelUrl] when one is given, with no call data. */
fun deliverPush(type: Int, alert: String, channelUrl: String? = null) {
    val extras = JSONObject().put("notificationType", type)
    // Without a url the extras hold only the type.
    if (channelUrl != null) extras.put("channel_url", channelUrl)
    deliverPush(extras.toString(), alert)
}

class MyReceiverTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    /**
     * Read anew on each use, so it reflects notifications posted or cancelled since.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun listen() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard.add(intent.action!!)
            }
        }
        // One receiver serves all four actions, so heard keeps their relative order.
        for (action in listOf("CALL_RECEIVED", "CALL_DENY", "CALL_CANCEL", "FRIEND_REFRESH")) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(action))
        }
    }

    /**
     * The most recently posted notification whose title equals alert, or null.
     */
    private fun posted(alert: String): Notification? = notifications.lastOrNull { it.extras.getString(Notification.EXTRA_TITLE) == alert }

    /**
     * The last intent saved for the notification's tap, which is the one a tap would start.
     */
    private fun tapIntent(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntents.last()

    @Test
    fun sendsTheRegistrationIdThenRingsAndStopsOnACall() {
        signIn(1)
        // The registration broadcast must make the receiver send the id to the server.
        app.sendBroadcast(Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"))
        idleUntil { server.user(1).get("registration_id")?.asString == "reg-1" }

        deliverPush(callPush(20, "channel-a", "s-1", "t-1"), "Ben is calling")
        // The alert becomes the notification title, and the call is posted on channel_1.
        val call = posted("Ben is calling")!!
        assertEquals("channel_1", call.channelId)
        assertEquals(HomeActivity::class.java.name, tapIntent(call).component!!.className)
        assertEquals("s-1", tapIntent(call).getStringExtra("EXTRA_CALL_DATA_SESSION_ID"))
        assertEquals(listOf("CALL_RECEIVED"), heard)
        assertEquals("t-1", PreferenceUtils.getCallDataToken())
        assertEquals("channel-a", PreferenceUtils.getCallDataChannelUrl())
        assertTrue(PreferenceUtils.getCallDataIsVideo())
        // The call notification's id is stored so a cancel can remove it.
        assertEquals(1, PreferenceUtils.getCallNotificationIds().size)

        // A type 70 push for the same channel broadcasts CALL_CANCEL, removes the notification,
        // clears the token and empties the stored ids.
        deliverPush(70, "Cancelled", "channel-a")
        assertEquals(listOf("CALL_RECEIVED", "CALL_CANCEL"), heard)
        assertTrue(notifications.isEmpty())
        assertEquals("", PreferenceUtils.getCallDataToken())
        assertTrue(PreferenceUtils.getCallNotificationIds().isEmpty())
    }

    @Test
    fun eachOtherPushTypeHasItsEffect() {
        // Before signIn, a type 50 push posts nothing and broadcasts nothing.
        deliverPush(50, "Signed out")
        assertTrue(notifications.isEmpty() && heard.isEmpty())

        signIn(1)
        // An invite opens Home with the channel as its target.
        deliverPush(40, "Invited", "channel-b")
        val invite = tapIntent(posted("Invited")!!)
        assertTrue(invite.getBooleanExtra("EXTRA_IS_TO_CHANNEL", false))
        assertEquals("channel-b", invite.getStringExtra("EXTRA_CALL_DATA_CHANNEL_URL"))

        PreferenceUtils.setCurrentTabPosition(2)
        // A friend request resets the saved tab to 0, opens Home and broadcasts FRIEND_REFRESH.
        deliverPush(50, "Friend request")
        assertEquals(0, PreferenceUtils.getCurrentTabPosition())
        assertEquals(HomeActivity::class.java.name, tapIntent(posted("Friend request")!!).component!!.className)
        assertEquals(listOf("FRIEND_REFRESH"), heard)

        val count = notifications.size
        // Types 60 and 80 only broadcast and post no notification.
        deliverPush(60, "Denied", "channel-a")
        deliverPush(80, "Friends changed")
        assertEquals(listOf("FRIEND_REFRESH", "CALL_DENY", "FRIEND_REFRESH"), heard)
        assertEquals(count, notifications.size)

        (app as BaseApplication).setCurrentChannelUrl("channel-c")
        // A message for the channel already open posts nothing.
        deliverPush(30, "Message in the open channel", "channel-c")
        assertEquals(null, posted("Message in the open channel"))
        // A type 31 push for another channel is posted with that channel and leaves the saved tab
        // at 2.
        deliverPush(31, "Image elsewhere", "channel-d")
        assertEquals("channel-d", tapIntent(posted("Image elsewhere")!!).getStringExtra("EXTRA_CALL_DATA_CHANNEL_URL"))
        assertEquals(2, PreferenceUtils.getCurrentTabPosition())
    }

    @Test
    fun eachMessageNotificationOpensItsOwnChat() {
        signIn(1)
        deliverPush(30, "Trip Plans", "channel-trip")
        Thread.sleep(1500) // a notification's id is the push time in steps of 1.5 s
        deliverPush(30, "Book Club", "channel-book")
        for ((alert, channelUrl) in listOf("Trip Plans" to "channel-trip", "Book Club" to "channel-book")) {
            // Each tap must open its own channel, not the channel of the later push.
            posted(alert)!!.contentIntent.send()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(channelUrl, opened.getStringExtra("EXTRA_CALL_DATA_CHANNEL_URL"))
        }
    }
}
