/*
 * Runs the screen for a one-to-one OpenTok voice or video call tied to a Sendbird group channel.
 * The companion's intent builders carry the session id, token, channel URL, video flag and
 * opponent alias. onCreate hands them to initView, which fetches the channel and wires the
 * buttons, and then to initCalling, which sets up audio and connects the session. The session and
 * publisher callbacks publish the local stream, subscribe to the first remote stream and loop a
 * ringtone until that stream arrives. Hang-up, a deny or cancel broadcast, a dropped remote stream
 * and a disconnect all end in closeSelf, which stops the ringing loop, reports a result and
 * finishes.
 */
package com.jaldenor.keep.opentok

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseAudioDevice
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

class OpenTokActivity : AppCompatActivity(), Session.SessionListener, PublisherKit.PublisherListener {

    companion object {
        private const val RC_VIDEO_APP_PERM = 1
        /**
         * Passed with the session id to Session.Builder in initCalling.
         */
        private const val API_KEY = "YOUR_OPENTOK_API_KEY"

        /**
         * Input extras, read once in onCreate and initView.
         */
        private const val EXTRA_CALL_DATA_SESSION_ID = "EXTRA_CALL_DATA_SESSION_ID"
        private const val EXTRA_CALL_DATA_TOKEN = "EXTRA_CALL_DATA_TOKEN"
        private const val EXTRA_CALL_DATA_ALIAS = "EXTRA_CALL_DATA_ALIAS"
        private const val EXTRA_CALL_DATA_CHANNEL_URL = "EXTRA_CALL_DATA_CHANNEL_URL"
        private const val EXTRA_CALL_DATA_IS_VIDEO = "EXTRA_CALL_DATA_IS_VIDEO"

        /**
         * isReceived true sends closeSelf to HomeActivity and skips the result extras;
         * isReceivedFromFront true keeps onStreamCreated from starting the ringtone.
         */
        private const val EXTRA_CALL_DATA_IS_RECEIVED = "EXTRA_CALL_DATA_IS_RECEIVED"
        private const val EXTRA_CALL_DATA_IS_RECEIVED_FRONT = "EXTRA_CALL_DATA_IS_RECEIVED_FRONT"

        /**
         * Result extras are written onto this activity's own launch intent and returned with
         * RESULT_OK, only when the call was not received.
         */
        const val EXTRA_CALL_RESULT_IS_VIDEO = "EXTRA_CALL_RESULT_IS_VIDEO"
        const val EXTRA_CALL_RESULT_IS_CONNECTED = "EXTRA_CALL_RESULT_IS_CONNECTED"
        const val EXTRA_CALL_RESULT_IS_DENIED = "EXTRA_CALL_RESULT_IS_DENIED"

        /**
         * Sets both flags true: no ringtone, no result extras, and closing opens HomeActivity.
         */
        fun createReceivingIntent(
            context: Context,
            sessionId: String,
            token: String,
            channelUrl: String,
            isVideo: Boolean,
            opponentAlias: String
        ): Intent =
            createCallIntent(context, sessionId, token, channelUrl, isVideo, opponentAlias).apply {
                putExtra(EXTRA_CALL_DATA_IS_RECEIVED, true)
                putExtra(EXTRA_CALL_DATA_IS_RECEIVED_FRONT, true)
            }

        /**
         * Sets received false and front true: no ringtone, but a result is returned, and its
         * received extra reads true because closeSelf ORs both flags.
         */
        fun createReceivingIntentFromFront(
            context: Context,
            sessionId: String,
            token: String,
            channelUrl: String,
            isVideo: Boolean,
            opponentAlias: String
        ): Intent =
            createCallIntent(context, sessionId, token, channelUrl, isVideo, opponentAlias).apply {
                putExtra(EXTRA_CALL_DATA_IS_RECEIVED, false)
                putExtra(EXTRA_CALL_DATA_IS_RECEIVED_FRONT, true)
            }

        /**
         * Leaves both flags unset, so both read false: an outgoing call that rings once publishing
         * starts and reports received as false.
         */
        fun createCallIntent(
            context: Context,
            sessionId: String,
            token: String,
            channelUrl: String,
            isVideo: Boolean,
            opponentAlias: String
        ): Intent =
            Intent(context, OpenTokActivity::class.java).apply {
                putExtra(EXTRA_CALL_DATA_SESSION_ID, sessionId)
                putExtra(EXTRA_CALL_DATA_TOKEN, token)
                putExtra(EXTRA_CALL_DATA_CHANNEL_URL, channelUrl)
                putExtra(EXTRA_CALL_DATA_IS_VIDEO, isVideo)
                putExtra(EXTRA_CALL_DATA_ALIAS, opponentAlias)
            }
    }

    private var session: Session? = null
    private var publisher: Publisher? = null
    private var subscriber: Subscriber? = null
    /**
     * Stays true until the close button runs closeCalling. After that, onStreamDropped and
     * onDisconnected no longer close the screen, so the cancel push's callback decides when it
     * finishes.
     */
    private var isCalling : Boolean = true
    /**
     * Set only by mCallEndReceiver and reported in the result.
     */
    private var isDenied : Boolean = false

    private var mAudioDevice: BaseAudioDevice? = null

    /**
     * Becomes true when the first remote stream arrives and is reported as the connected result.
     */
    private var isConnected: Boolean = false
    private var isVideo: Boolean = false
    private var isPublishSpeaker = false
    private var isMute = false

    private var audioManager: AudioManager? = null
    /**
     * Ring volume from before configureSpeaker overwrites it. It stays null if initCalling never
     * ran, and then onDestroy restores nothing.
     */
    private var ringVolume: Int? = null
    private var ringtoneUri: Uri? = null
    internal var mediaPlayer: MediaPlayer? = null

    private var channelUrl: String = ""
    private var sessionId: String = ""
    private var token: String = ""
    private var alias: String = ""

    private lateinit var pushClient: PushClient
    /**
     * Null until the asynchronous fetch in initView returns, or for good if that fetch fails.
     */
    private var groupChannel: GroupChannel? = null

    private var isReceived: Boolean = false
    private var isReceivedFromFront: Boolean = false
    /**
     * Gates playRingtone and its delayed restart. initCalling sets it true; a remote stream or
     * closeSelf sets it false.
     */
    private var isShouldPlayRingtone: Boolean = false

    /**
     * Handles both CALL_DENY and CALL_CANCEL, so a cancel is also reported as denied.
     */
    private val mCallEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            isDenied = true
            closeSelf()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because initView and the callbacks look views up with
        // findViewById.
        setContentView(R.layout.activity_open_tok)

        isReceived = intent.getBooleanExtra(EXTRA_CALL_DATA_IS_RECEIVED,false)
        isReceivedFromFront = intent.getBooleanExtra(EXTRA_CALL_DATA_IS_RECEIVED_FRONT,false)

        // Without a session id nothing is set up and the screen closes at once. With the default
        // flags closeSelf still returns a result.
        if(intent.hasExtra(EXTRA_CALL_DATA_SESSION_ID)) {
            initView()
            // The same receiver is registered under two filters. LocalBroadcastManager's single
            // unregisterReceiver in onDestroy removes every registration of it.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(mCallEndReceiver, IntentFilter("CALL_DENY"))
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(mCallEndReceiver, IntentFilter("CALL_CANCEL"))
        } else {
            closeSelf()
        }
    }

    override fun onResume() {
        super.onResume()
        // Session is null until initCalling runs, and it never runs when the screen closed
        // straight from onCreate.
        if (session != null) {
            session!!.onResume()
        }
    }

    override fun onPause() {
        if (session != null) {
            session!!.onPause()
        }
        super.onPause()
    }

    /**
     * The player is released before disconnecting. Any closeSelf that onDisconnected triggers is
     * skipped by the isFinishing check. The audio mode, speakerphone and ring volume that
     * configureSpeaker set are put back, and the deny and cancel receivers unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.pause()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        session?.disconnect()
        audioManager?.mode = AudioManager.MODE_NORMAL
        audioManager?.isSpeakerphoneOn = false
        ringVolume?.let { audioManager?.setStreamVolume(AudioManager.STREAM_RING, it, 0) }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallEndReceiver)
    }

    //publisher listener
    override fun onStreamDestroyed(publisherKit: PublisherKit?, stream: Stream?) {}

    override fun onError(publisherKit: PublisherKit?, error: OpentokError?) {}

    //session listener
    override fun onConnected(session: Session?) {
        // Runs once the session connected in initCalling. The publisher is built here and
        // published into this.session rather than the callback's parameter.
        publisher = Publisher.Builder(this).build()
        publisher!!.setPublisherListener(this)
        // A mute tapped before the session connected applies to the new publisher.
        configureMic()

        // Fill scaling crops the local video to cover its container instead of letterboxing it.
        publisher?.renderer?.setStyle(
            BaseVideoRenderer.STYLE_VIDEO_SCALE,
            BaseVideoRenderer.STYLE_VIDEO_FILL
        )
        publisher?.startPreview()
        val publisherContainer = findViewById<FrameLayout>(R.id.publisher_container)
        publisherContainer.addView(publisher?.view)
        // Puts the preview's GL surface above other surfaces in the window, so the subscriber view
        // added later does not cover it.
        if (publisher!!.view is GLSurfaceView) {
            (publisher!!.view as GLSurfaceView).setZOrderOnTop(true)
        }
        this.session?.publish(publisher)
    }

    override fun onStreamCreated(publisherKit: PublisherKit?, stream: Stream?) {
        // Runs once the local stream is published. It re-applies the route chosen by
        // isPublishSpeaker and sends video only on video calls, and for those it shows the preview
        // container.
        AudioDeviceManager.getAudioDevice().setOutputMode(if (isPublishSpeaker) BaseAudioDevice.OutputMode.SpeakerPhone else BaseAudioDevice.OutputMode.Handset)
        publisher?.publishVideo = isVideo
        if(isVideo) {
            val publisherContainer = findViewById<FrameLayout>(R.id.publisher_container)
            publisherContainer.setVisibility(View.VISIBLE)
        }

        // The caller hears ringing only after actually publishing. Both receiving intents set the
        // front flag and stay silent.
        if(!isReceivedFromFront) {
            setUpRingtone()
        }
    }

    override fun onStreamDropped(session: Session?, stream: Stream?) {
        // Clearing subscriber lets a later remote stream be subscribed again by onStreamReceived.
        if (subscriber != null) {
            subscriber = null
            val subscriberContainer = findViewById<FrameLayout>(R.id.subscriber_container)
            subscriberContainer!!.removeAllViews()
        }
        if(isCalling) closeSelf()
    }

    override fun onStreamReceived(session: Session?, stream: Stream?) {
        // Stopping the player and clearing the flag also keeps the completion handler's delayed
        // restart from ringing again.
        mediaPlayer?.stop()
        isConnected = true
        isShouldPlayRingtone = false

        // Only the first remote stream is subscribed. Streams arriving while a subscriber exists
        // are ignored.
        if (subscriber == null) {
            subscriber = Subscriber.Builder(this, stream).build()
            this.session?.subscribe(subscriber)
            val subscriberContainer = findViewById<FrameLayout>(R.id.subscriber_container)
            subscriberContainer!!.addView(subscriber!!.view)
        }
    }

    override fun onDisconnected(session: Session?) {
        if (isCalling) closeSelf()
    }

    override fun onError(session: Session?, error: OpentokError?) {}

    //设定方法
    private fun initView() {
        // pushClient is initialised only here. closeCalling uses it and can only be reached
        // through the close button wired below.
        pushClient = PushClient(this)
        isConnected = false

        channelUrl = intent.getStringExtra(EXTRA_CALL_DATA_CHANNEL_URL)
        sessionId = intent.getStringExtra(EXTRA_CALL_DATA_SESSION_ID)
        token = intent.getStringExtra(EXTRA_CALL_DATA_TOKEN)
        alias = intent.getStringExtra(EXTRA_CALL_DATA_ALIAS)
        isVideo = intent.getBooleanExtra(EXTRA_CALL_DATA_IS_VIDEO, false)

        // The fetch is asynchronous. On error the trace is printed and groupChannel may be left
        // null.
        GroupChannel.getChannel(channelUrl, object : GroupChannel.GroupChannelGetHandler {
            override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                e?.printStackTrace()
                groupChannel = channel
            }
        })

        findViewById<ImageView>(R.id.speakerButton).setOnClickListener { toggleSpeaker() }
        findViewById<ImageView>(R.id.micButton).setOnClickListener { toggleMic() }
        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            // Disabling the button on the first tap stops repeated taps from sending more cancel
            // pushes.
            findViewById<ImageView>(R.id.closeButton).setEnabled(false) // クリックされたボタンを取得して、無効にする
            if (isCalling) closeCalling()
        }

        initCalling()
    }

    /**
     * The order matters. ringtoneUri must be set before configureSpeaker, or the player it builds
     * gets no data source. That player replaces the one created on the line above. Mic and speaker
     * are configured before connecting, while publisher is still null; onConnected configures the
     * mic again for the publisher.
     */
    private fun initCalling() {
        isShouldPlayRingtone = true

        mAudioDevice = AudioDeviceManager.getAudioDevice()

        // Video calls start on the speakerphone; voice calls start on the handset.
        if (isVideo) isPublishSpeaker = true
        ringtoneUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.phone_call)
        mediaPlayer = MediaPlayer()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Captured before configureSpeaker overwrites STREAM_RING, so onDestroy can restore it.
        ringVolume = audioManager?.getStreamVolume(AudioManager.STREAM_RING)
        configureMic()
        configureSpeaker()

        session = Session.Builder(this, API_KEY, sessionId).build()
        // The listener is attached before connect so that onConnected and the stream callbacks
        // reach this activity.
        session!!.setSessionListener(this)
        session!!.connect(token)

    }

    private fun closeCalling() {
        // Cleared first so that a drop or disconnect during the cancel round trip does not finish
        // the screen early.
        isCalling = false
        // A blocked pair gets no cancel push and closes at once.
        if(isBlockedOrBlocking())
        {
            closeSelf()
        } else {
            // The opponent's alias is the only recipient. Both the result and the error of the
            // push are ignored, so the screen closes either way.
            pushClient.callCancel(arrayListOf(alias), channelUrl)
                .subscribe { result, e -> closeSelf() }
        }
    }

    // Decides by the first member other than the current user.
    private fun isBlockedOrBlocking(): Boolean {
        // While the channel is not fetched (or the fetch failed) nobody is known to block.
        groupChannel?.members?.forEach {
            if (it.userId != PreferenceUtils.getUserId()) {
                // Example: members are [me, B] and B has blocked me, so B is the first other
                // member and true is returned.
                return it.isBlockingMe || it.isBlockedByMe
            }
        }
        return false
    }

    private fun toggleSpeaker() {
        this.isPublishSpeaker = !this.isPublishSpeaker
        // A ringtone that is playing goes on in the new player.
        val isRinging = mediaPlayer?.isPlaying == true
        configureSpeaker()
        if (isRinging) playRingtone()
    }

    /**
     * Each call builds a new MediaPlayer with audio attributes matching the current route, loads
     * the ringtone into it and makes it the current mediaPlayer, releasing the one it replaces so
     * that nothing it plays is left running. STREAM_RING is set to the current voice-call volume,
     * so the ringtone follows the call volume.
     */
    internal fun configureSpeaker() {
        val mp = MediaPlayer()
        this.audioManager?.isSpeakerphoneOn = this.isPublishSpeaker
        if (this.isPublishSpeaker) {
            this.mAudioDevice?.setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone)
            // On the speaker the ringtone plays with game/music attributes; on the handset it uses
            // voice-communication/speech attributes.
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
            findViewById<ImageView>(R.id.speakerButton).setImageResource(R.drawable.btn_speaker_on)
            // Example: a voice-call volume of 4 sets STREAM_RING to 4. Without an audioManager the
            // 0 is never applied, because the setter call is skipped too.
            val volume = this.audioManager?.getStreamVolume(AudioManager.STREAM_VOICE_CALL) ?: 0
            // Speaker mode uses MODE_IN_COMMUNICATION and the handset branch uses MODE_IN_CALL.
            this.audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            this.audioManager?.setStreamVolume(AudioManager.STREAM_RING, volume, 0)
        } else {
            this.mAudioDevice?.setOutputMode(BaseAudioDevice.OutputMode.Handset)
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

            findViewById<ImageView>(R.id.speakerButton).setImageResource(R.drawable.btn_speaker_off)
            val volume = this.audioManager?.getStreamVolume(AudioManager.STREAM_VOICE_CALL) ?: 0
            this.audioManager?.setMode(AudioManager.MODE_IN_CALL)
            this.audioManager?.setStreamVolume(AudioManager.STREAM_RING, volume, 0)
        }

        // Only the data source is set here; playRingtone prepares the player before starting it.
        ringtoneUri?.let { mp.setDataSource(this, it) }

        this.mediaPlayer?.release()
        this.mediaPlayer = mp
    }

    private fun toggleMic() {
        isMute = !this.isMute
        configureMic()
    }

    private fun configureMic() {
        // Before onConnected the publisher is null and only the icon changes; onConnected applies
        // the stored isMute to the new publisher.
        publisher?.publishAudio = !this.isMute
        if (this.isMute) {
            findViewById<ImageView>(R.id.micButton).setImageResource(R.drawable.btn_mic_off)
        } else {
            findViewById<ImageView>(R.id.micButton).setImageResource(R.drawable.btn_mic_on)
        }
    }

    private fun setUpRingtone() {
        playRingtone()
    }

    /**
     * Prepares synchronously and starts. On completion it waits 1000 ms, rebuilds the player
     * through configureSpeaker and plays again, which loops the ringtone with a one-second gap
     * until the flag drops.
     */
    internal fun playRingtone() {
        if(isShouldPlayRingtone) {
            mediaPlayer?.prepare()
            mediaPlayer?.start()
            mediaPlayer?.setOnCompletionListener({
                Handler().postDelayed({
                    // Ringing may have ended in the meantime, the activity may even be destroyed.
                    if (!isShouldPlayRingtone) return@postDelayed
                    // configureSpeaker also re-applies the audio mode and STREAM_RING volume on
                    // every loop.
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    configureSpeaker()
                    playRingtone()
                }, 1000)
            })
        }
    }

    private fun closeSelf() {
        // Ends the restart loop only. A ringtone still playing keeps playing until onDestroy
        // releases the player.
        isShouldPlayRingtone = false

        if(!isReceived) {
            intent.putExtra(EXTRA_CALL_RESULT_IS_VIDEO,isVideo)
            intent.putExtra(EXTRA_CALL_RESULT_IS_CONNECTED,isConnected)
            intent.putExtra(EXTRA_CALL_RESULT_IS_DENIED,isDenied)
            // Example: createReceivingIntentFromFront gives false || true, so the caller sees the
            // call reported as received.
            intent.putExtra(EXTRA_CALL_DATA_IS_RECEIVED, isReceived || isReceivedFromFront)
        }

        if(isReceived && !isFinishing) {
            val intent = HomeActivity.createIntent(this)
            // CLEAR_TOP brings an existing HomeActivity forward and removes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        // The isFinishing check means only the first call sets the result, runs removeCallData and
        // finishes. A later one, such as the cancel push's callback after a broadcast already
        // closed the screen, does nothing.
        if(!isFinishing) {
            setResult( Activity.RESULT_OK, getIntent())
            PreferenceUtils.removeCallData()
            finish()
        }
    }
}
