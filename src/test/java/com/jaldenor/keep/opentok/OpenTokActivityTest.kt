/*
 * Exercises OpenTokActivity's call screen against the fake OpenTok SDK and the chat fake. It
 * covers outgoing ringing, speaker and mic toggles, a second session joining as the other party,
 * hang-up pushes, remote deny or cancel pushes, and restoring audio state. setUp signs in user 1,
 * creates a direct channel with user 2 and gives the ringtone a known length, so ShadowMediaPlayer
 * can play it. Every activity started through start is kept in controllers, so closeCalls can tear
 * each one down. benHears collects the streams that ben's session receives.
 */
package com.jaldenor.keep.opentok

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.jpush.deliverPush
import com.jaldenor.keep.utils.PreferenceUtils
import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseAudioDevice
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.sendbird.android.ChatServer
import com.sendbird.android.SendBird
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class OpenTokActivityTest : AppTest() {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var channelUrl: String
    private val controllers = mutableListOf<ActivityController<OpenTokActivity>>()
    private val benHears = mutableListOf<Stream>()

    /** Aiko signed in and connected, with a direct channel to ben; the ringtone's length known to the player. */
    @Before
    fun setUp() {
        signIn(1)
        // A direct channel between users 1 and 2. Its URL is what the call intents and the pushes
        // in these tests refer to.
        channelUrl = ChatServer.createChannel("1", listOf("1", "2"), true, "", "DIRECT_MESSAGE").url
        connect(1)
        val ringtone = Uri.parse("android.resource://" + app.packageName + "/" + R.raw.phone_call)
        // Registers a 4000 ms length and no preparation delay for the ringtone's data source.
        // ShadowMediaPlayer needs this information before it can play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    @After
    fun closeCalls() = controllers.forEach { it.pause().stop().destroy() }

    /** Ben's side of the call: a session of the same id that publishes its camera. */
    private fun benJoins(sessionId: String): Session {
        // Uses the same session id as the activity under test, so the two sides share one session.
        val ben = Session.Builder(app, "key", sessionId).build()
        ben.setSessionListener(object : Session.SessionListener, PublisherKit.PublisherListener {
            // Publishes a camera as soon as the session connects. The same object also listens to
            // the publisher's events.
            override fun onConnected(session: Session) = session.publish(Publisher.Builder(app).build().also { it.setPublisherListener(this) })
            override fun onDisconnected(session: Session) {}
            // Records each stream ben receives, so a test can check whether the other side's
            // stream carries audio.
            override fun onStreamReceived(session: Session, stream: Stream) { benHears.add(stream) }
            override fun onStreamDropped(session: Session, stream: Stream) {}
            override fun onError(session: Session, error: OpentokError) {}
            override fun onStreamCreated(publisher: PublisherKit, stream: Stream) {}
            override fun onStreamDestroyed(publisher: PublisherKit, stream: Stream) {}
            override fun onError(publisher: PublisherKit, error: OpentokError) {}
        })
        ben.connect("ben-token")
        return ben
    }

    private fun start(intent: Intent, beforeConnected: (OpenTokActivity) -> Unit = {}): OpenTokActivity {
        // The activity is only created at this point, so beforeConnected can act on views before
        // start and resume begin the call.
        val controller = Robolectric.buildActivity(OpenTokActivity::class.java, intent).create()
        beforeConnected(controller.get())
        controllers.add(controller.start().postCreate(null).resume().visible())
        // Waits until the local publisher view has been added, which is the point where the tests
        // start interacting.
        idleUntil { controller.get().findViewById<FrameLayout>(R.id.publisher_container).childCount == 1 }
        return controller.get()
    }

    /**
     * One child in the subscriber container means the other party's stream is being shown.
     */
    private fun subscribed(activity: Activity) = activity.findViewById<FrameLayout>(R.id.subscriber_container).childCount == 1

    /**
     * A missing result extra reads as false.
     */
    private fun result(activity: Activity, key: String) = shadowOf(activity).resultIntent.getBooleanExtra(key, false)

    /**
     * Delivers a push of the given type for this channel, standing for the other side's deny (60)
     * or cancel (70).
     */
    private fun push(type: Int) = deliverPush(type, "", channelUrl)

    @Test
    fun outgoingVideoCallRingsConnectsAndHangsUp() {
        val activity = start(OpenTokActivity.createCallIntent(app, "s-out", "t-out", channelUrl, true, "2"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.publisher_container).visibility)
        // Waits for the ringtone to start, because playback begins asynchronously.
        idleUntil { activity.mediaPlayer?.isPlaying == true }

        // The speaker toggled while it rings: the ringtone goes on in the new route, the old player stops.
        val ringing = activity.mediaPlayer!!
        activity.findViewById<View>(R.id.speakerButton).performClick()
        assertFalse(ringing.isPlaying)
        assertTrue(activity.mediaPlayer!!.isPlaying)
        // Toggles the speaker back, so the asserts after connecting start from the original route.
        activity.findViewById<View>(R.id.speakerButton).performClick()

        benJoins("s-out")
        idleUntil { subscribed(activity) }
        // The ringtone stops once the other party's stream is subscribed.
        assertFalse(activity.mediaPlayer!!.isPlaying)

        // The video call ends up on the speakerphone; the next toggle moves it to the handset.
        assertEquals(BaseAudioDevice.OutputMode.SpeakerPhone, AudioDeviceManager.getAudioDevice().outputMode)
        activity.findViewById<View>(R.id.speakerButton).performClick()
        assertEquals(BaseAudioDevice.OutputMode.Handset, AudioDeviceManager.getAudioDevice().outputMode)
        activity.findViewById<View>(R.id.micButton).performClick()
        // Muting is shown by the mic button's drawable.
        assertEquals(R.drawable.btn_mic_off, shadowOf(activity.findViewById<ImageView>(R.id.micButton).drawable).createdFromResId)

        activity.findViewById<View>(R.id.closeButton).performClick()
        idleUntil { activity.isFinishing }
        // Hang-up sends one push of type 70, the same type the other side's cancel uses, with the
        // channel URL inside its JSON extras.
        val cancel = server.pushes().first()
        assertEquals(70, cancel.get("type").asInt)
        assertEquals(channelUrl, JSONObject(cancel.get("extras").asString).getString("channel_url"))
        // A caller who hung up after connecting gets RESULT_OK with video and connected set, and
        // denied not set.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result(activity, OpenTokActivity.EXTRA_CALL_RESULT_IS_VIDEO))
        assertTrue(result(activity, OpenTokActivity.EXTRA_CALL_RESULT_IS_CONNECTED))
        assertFalse(result(activity, OpenTokActivity.EXTRA_CALL_RESULT_IS_DENIED))
    }

    @Test
    fun answeredCallReturnsHomeWhenTheCallerLeaves() {
        // Stores the incoming call's data; the test checks at the end that it has been cleared.
        PreferenceUtils.setCallDatas("t-in", "s-in", channelUrl, false)
        val ben = benJoins("s-in")
        // Muted before the session connects: ben hears no audio.
        val activity = start(OpenTokActivity.createReceivingIntent(app, "s-in", "t-in", channelUrl, false, "2")) {
            it.findViewById<View>(R.id.micButton).performClick()
        }
        idleUntil { subscribed(activity) }
        assertFalse(activity.mediaPlayer!!.isPlaying)
        // single() also checks that ben received exactly one stream.
        assertFalse(benHears.single().hasAudio())

        // When the caller leaves, the callee goes back to Home with CLEAR_TOP, sets no connected
        // result and sends no push.
        ben.disconnect()
        idleUntil { activity.isFinishing }
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertFalse(shadowOf(activity).resultIntent.hasExtra(OpenTokActivity.EXTRA_CALL_RESULT_IS_CONNECTED))
        assertEquals("", PreferenceUtils.getCallDataToken())
        assertTrue(server.pushes().isEmpty())
    }

    @Test
    fun remoteDenyOrCancelClosesAndABlockSendsNoCancel() {
        val denied = start(OpenTokActivity.createCallIntent(app, "s-deny", "t", channelUrl, false, "2"))
        // A type 60 push while the call is ringing ends it with a denied result and no connected
        // flag.
        push(60)
        idleUntil { denied.isFinishing }
        assertTrue(result(denied, OpenTokActivity.EXTRA_CALL_RESULT_IS_DENIED))
        assertFalse(result(denied, OpenTokActivity.EXTRA_CALL_RESULT_IS_CONNECTED))

        benJoins("s-front")
        // The receiving-from-front variant. After subscribing, a type 70 push ends it as
        // connected, with the received flag set under the literal key.
        val front = start(OpenTokActivity.createReceivingIntentFromFront(app, "s-front", "t", channelUrl, true, "2"))
        idleUntil { subscribed(front) }
        push(70)
        idleUntil { front.isFinishing }
        assertTrue(result(front, OpenTokActivity.EXTRA_CALL_RESULT_IS_CONNECTED))
        assertTrue(result(front, "EXTRA_CALL_DATA_IS_RECEIVED"))

        // User 2 has blocked user 1, so hanging up sends no cancel push.
        ChatServer.blockUser("2", "1")
        val blocked = start(OpenTokActivity.createCallIntent(app, "s-block", "t", channelUrl, false, "2"))
        blocked.findViewById<View>(R.id.closeButton).performClick()
        idleUntil { blocked.isFinishing }
        assertTrue(server.pushes().isEmpty())
    }

    /** A call whose chat channel could not be read still hangs up; a closed call leaves no receiver or call audio. */
    @Test
    fun hangUpWithoutTheChannelRestoresTheAudio() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Sets the ring volume to 2 first, so the end of the test can check it was restored.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        // With chat disconnected, the channel cannot be read, but hang-up must still send the type
        // 70 push.
        SendBird.disconnect { }
        val activity = start(OpenTokActivity.createCallIntent(app, "s-end", "t", channelUrl, true, "2"))
        activity.findViewById<View>(R.id.closeButton).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(70, server.pushes().single().get("type").asInt)

        // Tears this activity down now, so the restored audio state can be checked. It is removed
        // from the list, so closeCalls does not destroy it again.
        controllers.removeAt(0).pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING))
        // sendBroadcast returns false when no receiver matched, which shows the CALL_DENY receiver
        // was unregistered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("CALL_DENY")))
    }
}
