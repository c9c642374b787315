/*
 * Runs the chat screen for one SendBird group channel. The screen takes its channel URL from saved
 * state or the launching intent, wraps the channel in a SyncManager MessageCollection, and passes
 * that collection's succeeded, pending and failed events to GroupChannelAdapter on the UI thread.
 * Text, call-result, file and sticker sends each go through the channel, and most of them append
 * the returned temporary message to the collection at once. On error codes 900080 or 400700, the
 * message is stored in PreferenceUtils as Base64, and fetchInitialMessages rebuilds it as a
 * block-failed row on the next load. Media picking, camera capture, backgrounds, notification
 * settings, member profile dialogs and OpenTok voice and video calls share the activity's fields.
 * Incoming calls arrive through local broadcasts together with call data stored in preferences.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonPrimitive
import com.jaldenor.keep.R
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.common.StickerListItem
import com.jaldenor.keep.common.StickerRecyclerAdapter
import com.jaldenor.keep.common.StickerTabAdapter
import com.jaldenor.keep.common.StickerTabItem
import com.jaldenor.keep.databinding.ActivityGroupChannelBinding
import com.jaldenor.keep.extension.isDirectMessage
import com.jaldenor.keep.extension.loginUserName
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.home.BaseApplication
import com.jaldenor.keep.home.ConnectionManager
import com.jaldenor.keep.opentok.OpenTokActivity
import com.jaldenor.keep.searchmember.interfaces.SearchMemberActivity
import com.jaldenor.keep.source.remote.FriendDataSource
import com.jaldenor.keep.utils.FileUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.MediaSelector
import com.jaldenor.keep.utils.PhotoViewerActivity
import com.jaldenor.keep.utils.PreferenceUtils
import com.jaldenor.keep.utils.SyncManagerUtils
import com.sendbird.android.AdminMessage
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.FileMessageParams
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.sendbird.android.UserMessageParams
import com.sendbird.syncmanager.FailedMessageEventActionReason
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.MessageEventAction
import com.sendbird.syncmanager.MessageFilter
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.CompletionHandler
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler
import com.sendbird.syncmanager.handler.MessageCollectionHandler

import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Hashtable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Passed to callDeny when fetchChannel auto-denies a call from a blocked member; once the request
 * succeeds, the stored call data is cleared.
 */
internal object FetchChannelSuccessConsumer : Consumer<JSONObject> {
    override fun accept(result: JSONObject) {
        PreferenceUtils.removeCallData()
    }
}

/**
 * The error counterpart also clears the stored call data, so a failed deny request still drops the
 * pending call.
 */
internal object FetchChannelErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        PreferenceUtils.removeCallData()
    }
}

/**
 * Ignores the token-status result on success; checkToken sends failures to LogErrorConsumer.
 */
internal object CheckTokenSuccessConsumer : Consumer<JSONObject> {
    override fun accept(result: JSONObject) {
    }
}

/**
 * Set on the top-menu frame in initView. Returning true marks every long press on that frame as
 * handled.
 */
internal object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return true
    }
}

/**
 * Registered in initView next to the watcher that enables the send button. Each callback is empty,
 * so it changes nothing about the input.
 */
internal class NoOpTextWatcher : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
}

/**
 * fetchInitialMessages uses this to refresh the channel and ignores the result, including any
 * error.
 */
private object FetchInitialRefreshHandler : GroupChannel.GroupChannelRefreshHandler {
    override fun onResult(e: SendBirdException?) {
    }
}

/**
 * Resolves a channel URL into mChannel and mMessageCollection, then starts the first fetch. It
 * uses the fetched channel when the lookup succeeds and falls back to building the collection from
 * the URL when the lookup fails.
 */
private class CreateMessageCollectionChannelHandler(
    private val activity: GroupChannelActivity,
    private val channelUrl: String?
) : GroupChannel.GroupChannelGetHandler {
    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
        if (e != null) {
            // Channel lookup failed: build the collection from the channel URL instead
            MessageCollection.create(
                channelUrl,
                activity.mMessageFilter,
                activity.mLastRead,
                object : MessageCollectionCreateHandler {
                    override fun onResult(collection: MessageCollection?, e: SendBirdException?) {
                        // The null check keeps any collection already installed on the activity. A
                        // second collection created here is then left without the shared handler.
                        if (e == null) {
                            if (activity.mMessageCollection == null) {
                                activity.mMessageCollection = collection
                                activity.mMessageCollection?.setCollectionHandler(activity.mMessageCollectionHandler)
                                // The lookup failed, so the channel comes from the collection
                                // itself rather than from the getChannel result.
                                activity.mChannel = activity.mMessageCollection!!.channel
                                // The adapter update is posted to the UI thread. The two calls
                                // after it still run on the callback's thread.
                                activity.runOnUiThread {
                                    activity.channelAdapter.setChannel(activity.mChannel!!)
                                }
                                activity.fetchInitialMessages()
                                activity.refreshMemberAvatarOnMenu()
                            }
                        } else {
                            // If the collection cannot be created, the screen backs out after 1000
                            // ms. onBackPressed first closes an open sticker preview, sticker
                            // panel or top menu, so a visible panel absorbs this press and the
                            // activity stays.
                            Handler().postDelayed({
                                activity.onBackPressed()
                            }, 1000L)
                        }
                    }
                }
            )
        } else {
            // The channel and adapter are set before the collection exists, so the member and
            // read-receipt views have a channel to work from.
            activity.mChannel = channel
            activity.channelAdapter.setChannel(activity.mChannel!!)
            if (activity.mMessageCollection == null) {
                // The collection starts from the fetched channel, the shared filter and the
                // last-read timestamp loaded in onCreate.
                activity.mMessageCollection = MessageCollection(
                    channel,
                    activity.mMessageFilter,
                    activity.mLastRead
                )
                // The handler is attached before fetchInitialMessages, so every event produced by
                // the first fetch reaches the adapter.
                activity.mMessageCollection?.setCollectionHandler(activity.mMessageCollectionHandler)
                activity.fetchInitialMessages()
                activity.refreshMemberAvatarOnMenu()
            }
        }
    }
}

/**
 * Click handler for the block row in the member profile dialog. It blocks the member by user ID
 * and closes the dialog on both success and failure.
 */
private class MemberBlockClickListener(
    private val activity: GroupChannelActivity,
    private val item: MemberListItem,
    private val profileDialog: MaterialDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SendBird.blockUserWithUserId(
            item.userId,
            object : SendBird.UserBlockHandler {
                // On an error the handler shows the generic error toast. On success it shows the
                // block string and reloads friend and blocked lists before dismissing.
                override fun onBlocked(user: User?, e: SendBirdException?) {
                    if (e != null) {
                        e.printStackTrace()
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        profileDialog.dismiss()
                    } else {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.block),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Reloads the friend-status and blocked-user lists in preferences, so the
                        // next profile dialog for this user shows the right rows.
                        activity.updateFriendStatus()
                        profileDialog.dismiss()
                    }
                }
            }
        )
    }
}

/**
 * Turns SyncManager collection events into adapter calls on the UI thread. Succeeded, pending and
 * failed messages each go to their own adapter methods.
 */
private class MessageCollectionHandlerImpl(
    private val activity: GroupChannelActivity
) :
    MessageCollectionHandler() {
    override fun onSucceededMessageEvent(
        collection: MessageCollection?,
        messages: List<BaseMessage>,
        action: MessageEventAction?
    ) {
        Log.d("SyncManager", "onSucceededMessageEvent: size = ${messages.size}, action = $action")
        // finishIfChannelDeleted runs first. When it reports a deleted direct-message channel,
        // none of the event's messages are applied to the adapter.
        activity.runOnUiThread {
            if (messages.finishIfChannelDeleted()) return@runOnUiThread
            if (action != null) {
                when (action) {
                    MessageEventAction.INSERT -> {
                        activity.channelAdapter.insertSucceededMessages(messages)
                        // After any insert of succeeded messages, every message is marked read.
                        activity.channelAdapter.markAllMessagesAsRead()
                    }
                    MessageEventAction.REMOVE -> {
                        activity.channelAdapter.removeSucceededMessages(messages)
                    }
                    MessageEventAction.UPDATE -> {
                        activity.channelAdapter.updateSucceededMessages(messages)
                    }
                    MessageEventAction.CLEAR -> {
                        activity.channelAdapter.clear()
                    }
                    else -> {
                    }
                }
            }
        }

        // Runs on the callback's thread, outside runOnUiThread. It runs for every succeeded event,
        // including ones skipped above because the channel was deleted.
        activity.updateLastSeenTimestamp(messages)
    }

    /**
     * Pending messages are temporary sends. Inserts and removals go through the same adapter
     * methods as succeeded messages, and UPDATE and CLEAR are ignored here.
     */
    override fun onPendingMessageEvent(
        collection: MessageCollection?,
        messages: List<BaseMessage>,
        action: MessageEventAction?
    ) {
        Log.d("SyncManager", "onPendingMessageEvent: size = ${messages.size}, action = $action")
        activity.runOnUiThread {
            if (action != null) {
                when (action) {
                    MessageEventAction.INSERT -> {
                        activity.channelAdapter.insertSucceededMessages(messages)
                    }
                    MessageEventAction.REMOVE -> {
                        activity.channelAdapter.removeSucceededMessages(messages)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Failed messages go to the adapter's failed-message list. An UPDATE is applied only when its
     * reason is UPDATE_RESEND_FAILED.
     */
    override fun onFailedMessageEvent(
        collection: MessageCollection?,
        messages: List<BaseMessage>,
        action: MessageEventAction?,
        reason: FailedMessageEventActionReason?
    ) {
        Log.d("SyncManager", "onFailedMessageEvent: size = ${messages.size}, action = $action")
        activity.runOnUiThread {
            if (action != null) {
                when (action) {
                    MessageEventAction.INSERT -> {
                        activity.channelAdapter.insertFailedMessages(messages)
                    }
                    MessageEventAction.REMOVE -> {
                        activity.channelAdapter.removeFailedMessages(messages)
                    }
                    MessageEventAction.UPDATE -> {
                        if (reason == FailedMessageEventActionReason.UPDATE_RESEND_FAILED) {
                            activity.channelAdapter.updateFailedMessages(messages)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * The generic event callback is left empty; every event is handled through the three typed
     * callbacks above.
     */
    override fun onMessageEvent(
        collection: MessageCollection,
        messages: List<BaseMessage>,
        action: MessageEventAction
    ) {
    }

    // Hides a direct-message channel once a "channel_deleted" message arrives in it
    private fun List<BaseMessage>.finishIfChannelDeleted(): Boolean {
        // Applies only to direct-message channels and returns false for any other channel. The
        // first UserMessage whose data is "channel_deleted" starts hiding the channel and returns
        // true at once, so later messages in the batch are not scanned. If hide fails, the error
        // is printed, but the batch has already been reported as deleted.
        return activity.mChannel?.takeIf { it.isDirectMessage() }?.let { channel ->
            forEach { message ->
                val userMessage = message as? UserMessage
                if (userMessage?.data == "channel_deleted") {
                    channel.hide(true, true, object : GroupChannel.GroupChannelHideHandler {
                        override fun onResult(e: SendBirdException?) {
                            if (e != null) {
                                e.printStackTrace()
                                return
                            }

                            // Read by updateFriendStatus, which finishes the activity once its
                            // friend-list request succeeds.
                            activity.shouldFinish = activity.mChannel?.isDirectMessage() ?: false

                            SendBirdSyncManager.getInstance().clearCache()
                            activity.updateFriendStatus()
                        }
                    })

                    return true
                }
            }

            return false
        } ?: false
    }

}

/**
 * Completion handler for the first PREVIOUS fetch. It then fetches NEXT succeeded messages, then
 * failed messages, and finally scrolls on the UI thread. The error at each step is ignored and the
 * chain goes on.
 */
private class FetchInitialMessagesSucceededHandler(
    private val activity: GroupChannelActivity
) : CompletionHandler {
    override fun onCompleted(e: SendBirdException?) {
        activity.mMessageCollection?.fetchSucceededMessages(
            MessageCollection.Direction.NEXT, object : CompletionHandler {
                override fun onCompleted(e: SendBirdException?) {
                    activity.mMessageCollection?.fetchFailedMessages(object : CompletionHandler {
                        override fun onCompleted(e: SendBirdException?) {
                            activity.runOnUiThread {
                                activity.channelAdapter.markAllMessagesAsRead()
                                if (activity.mLayoutManager != null) {
                                    // Puts the last-read message half the list height from the
                                    // layout's start edge. For example, a 1600 px list gives an
                                    // offset of 800.
                                    activity.mLayoutManager?.scrollToPositionWithOffset(
                                        activity.channelAdapter.getLastReadPosition(activity.mLastRead),
                                        activity.binding.recyclerGroupChat.height / 2
                                    )
                                }
                            }
                        }
                    })
                }
            })
    }
}

/**
 * Hosts the chat screen and acts as the click listener for its views, sticker grid, sticker tabs
 * and member avatars. Its internal members are shared with the handler classes above.
 */
class GroupChannelActivity : AppCompatActivity(), View.OnClickListener,
    StickerRecyclerAdapter.OnStickerClickListener, StickerTabAdapter.OnStickerClickListener,
    GroupChannelMemberAdapter.OnItemClickListener {

    /**
     * Comes from saved state in preference to the intent. It keys the last-read time, background
     * and notification settings in PreferenceUtils.
     */
    internal var mChannelUrl: String? = null

    /**
     * Null until CreateMessageCollectionChannelHandler builds it. Several methods dereference it
     * with !!, so they need it to exist before they run.
     */
    internal var mMessageCollection: MessageCollection? = null

    /**
     * Creation time in milliseconds of the newest message seen. It is loaded from preferences in
     * onCreate and raised by updateLastSeenTimestamp.
     */
    internal var mLastRead: Long = 0

    /**
     * Set only after the channel lookup or collection creation completes. Send methods return
     * early while it is null.
     */
    internal var mChannel: GroupChannel? = null

    internal var mLayoutManager: LinearLayoutManager? = null

    /**
     * Set when a direct-message channel is hidden after a "channel_deleted" message.
     * updateFriendStatus finishes the activity while it is true.
     */
    internal var shouldFinish = false

    internal lateinit var channelAdapter: GroupChannelAdapter
    private lateinit var memberAdapter: GroupChannelMemberAdapter

    private var mIMM: InputMethodManager? = null
    /**
     * Links each file upload's progress handler to its temporary message, so onProgress can find
     * the adapter row whose percentage it updates.
     */
    private val mFileProgressHandlerMap = HashMap<BaseChannel.SendFileMessageWithProgressHandler, FileMessage>()

    /**
     * URL of the sticker now in the preview. A second tap on the same sticker sends it.
     */
    private var previewStickerUrl = ""

    private val mStickerListItems = ArrayList<StickerListItem>()
    private val mStickerTabItems = ArrayList<StickerTabItem>()

    private var mStickerRecyclerAdapter: StickerRecyclerAdapter? = null

    private var mStickerTabAdapter: StickerTabAdapter? = null

    internal lateinit var apiClient: ApiClient

    /**
     * Limits the collection to messages whose custom type is "GENERAL_MESSAGE". Every send and
     * update in this class sets that custom type, so those messages stay visible.
     */
    internal val mMessageFilter = MessageFilter(BaseChannel.MessageTypeFilter.ALL, "GENERAL_MESSAGE", null)

    /**
     * A single instance serves both collection creation paths and is detached in onDestroy.
     */
    internal val mMessageCollectionHandler: MessageCollectionHandler = MessageCollectionHandlerImpl(this)

    internal lateinit var binding: ActivityGroupChannelBinding

    /**
     * The incoming-call dialog. showCallDialog replaces it, and the CALL_CANCEL receiver and the
     * NG button clear it.
     */
    private var callDialog: MaterialDialog? = null

    /**
     * Blocks a second call from starting while one is being set up. It is reset in onResume and
     * when createCall fails.
     */
    private var isCalling = false

    private var currentPhotoPath: String = ""

    /**
     * Set by requestCamera before the camera starts. The INTENT_REQUEST_CAMERA result reads the
     * photo from this path.
     */
    private var takePhotoSavedPath: String? = null

    /**
     * The peer user ID for incoming calls. fetchChannel sets it to the last member who is not the
     * current user.
     */
    private var callUserId = ""

    /**
     * Listens for the local "CALL_CANCEL" broadcast and closes the incoming-call dialog if it is
     * showing.
     */
    private val mCallCancelReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@GroupChannelActivity.callDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    callDialog = null
                }
            }
        }
    }

    /**
     * Listens for the local "CALL_RECEIVED" broadcast. It acts only when call data with a
     * non-empty token is stored and this window has focus, and it fetches the call's channel to
     * decide between the dialog and an automatic deny.
     */
    private val mCallReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (PreferenceUtils.getCallDataToken() != "") {
                if (hasWindowFocus()) {
                    fetchChannel(PreferenceUtils.getCallDataChannelUrl())
                }
            }
        }
    }

    /**
     * Order matters: the binding must exist before initView, apiClient before
     * fetchNotificationEnabled, and mChannelUrl before mLastRead and the background image.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,
            R.layout.activity_group_channel
        )
        apiClient = ApiClient(this)

        mIMM = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        // Saved state wins, so a recreated activity reopens the same channel even if the intent
        // differs.
        mChannelUrl = if (savedInstanceState != null) {
            savedInstanceState.getString(STATE_CHANNEL_URL)
        } else {
            intent.getStringExtra(EXTRA_GROUP_CHANNEL_URL)
        }

        // Loaded before any collection is created, because both creation paths start the
        // collection from this timestamp.
        mLastRead = PreferenceUtils.getLastRead(mChannelUrl)

        LocalBroadcastManager.getInstance(this).registerReceiver(mCallCancelReceiver, IntentFilter("CALL_CANCEL"))

        LocalBroadcastManager.getInstance(this).registerReceiver(mCallReceiver, IntentFilter("CALL_RECEIVED"))

        initView()

        checkToken()

        fetchNotificationEnabled()

        updateFriendStatus()
    }

    /**
     * Re-registers everything onPause removes. It also checks for a call that arrived while the
     * screen was paused and sets up SyncManager for the stored user.
     */
    override fun onResume() {
        super.onResume()
        // Coming back from the call screen or a denied call allows a new call to start.
        isCalling = false
        mChannelUrl?.let {
            (application as? BaseApplication)?.run {
                setCurrentChannelUrl(it)
            }
        }

        channelAdapter.setContext(this)

        // A call stored while the screen was in the background is handled as soon as the screen
        // returns.
        if (PreferenceUtils.getCallDataToken() != "") {
            fetchChannel(PreferenceUtils.getCallDataChannelUrl())
        }

        SyncManagerUtils.setup(this, PreferenceUtils.getUserId(), SyncManagerSetupHandler(this))
        // Only read-receipt updates for this channel are used, and they redraw the whole list.
        // Received messages and typing updates are ignored here because the collection handles
        // messages.
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, object : SendBird.ChannelHandler() {
            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {}

            override fun onReadReceiptUpdated(channel: GroupChannel) {
                if (channel.url == mChannelUrl) {
                    channelAdapter.notifyDataSetChanged()
                }
            }

            override fun onTypingStatusUpdated(channel: GroupChannel) {}
        })
    }

    /**
     * Undoes the channel registration and channel handler from onResume, and removes the
     * connection handler registered under CONNECTION_HANDLER_ID.
     */
    override fun onPause() {
        (application as? BaseApplication)?.run {
            resetCurrentChannelUrl()
        }
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
        super.onPause()
    }


    /**
     * The handler is detached before the collection is removed, so no late event reaches the
     * destroyed activity's adapter.
     */
    override fun onDestroy() {
        if (mMessageCollection != null) {
            mMessageCollection!!.setCollectionHandler(null)
            mMessageCollection!!.remove()
        }
        super.onDestroy()
    }


    /**
     * Routes taps on the input bar, sticker toggle and top-menu rows. The call rows pass false for
     * voice and true for video.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_group_chat_gallery_upload ->
                requestMedia(INTENT_REQUEST_CHOOSE_MEDIA)

            R.id.button_group_chat_camera_upload ->
                requestCamera()

            R.id.button_group_chat_send ->
                binding.edittextGroupChatMessage.text.toString().let { text ->
                    if (text.isNotEmpty()) {
                        sendUserMessage(text)
                        binding.edittextGroupChatMessage.setText("")
                    }
                }

            R.id.imageView_open_sticker_menu ->
                binding.linearlayoutStickers.visibility.let {
                    if (it == View.VISIBLE) {
                        binding.linearlayoutStickers.visibility = View.GONE
                        binding.linearlayoutStickersOverview.visibility = View.GONE
                        binding.linearlayoutStickerPreview.visibility = View.GONE
                    } else {
                        fetchSticker()
                        binding.linearlayoutStickers.visibility = View.VISIBLE
                        binding.linearlayoutStickersOverview.visibility = View.VISIBLE
                    }
                }

            R.id.imageViewCloseStickerPreview ->
                binding.linearlayoutStickerPreview.visibility = View.GONE

            R.id.linearlayout_topmenu_invite -> {
                // Both !! calls require the channel to be loaded before the invite row is tapped.
                val intent = SearchMemberActivity
                    .createIntentInviteGroup(this, mChannelUrl!!, mChannel!!.name)
                startActivityForResult(intent, INTENT_REQUEST_INVITE_MEMBER)
            }

            R.id.linearlayout_topmenu_notification ->
                toggleNotificationEnabled()

            R.id.linearlayout_topmenu_background ->
                showBackgroundMenu()

            R.id.linearlayout_topmenu_voice_call ->
                requestOpenTokPermissions(false)

            R.id.linearlayout_topmenu_video_call ->
                requestOpenTokPermissions(true)

        }
    }


    /**
     * The custom-type extra must be present, because of the !!. "DIRECT_MESSAGE" shows the call
     * menu with the background and call rows. Any other type shows the more menu with the invite,
     * notification and background rows.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val customType = intent.getStringExtra(EXTRA_GROUP_CUSTOM_TYPE)!!

        menuInflater.inflate(R.menu.menu_group_channel, menu)

        if (customType.isNotEmpty() && (customType == "DIRECT_MESSAGE")) {
            menu.findItem(R.id.menu_call).isVisible = true
            menu.findItem(R.id.menu_more).isVisible = false
            binding.linearlayoutTopmenuInvite.visibility = View.GONE
            binding.linearlayoutTopmenuNotification.visibility = View.GONE
            binding.linearlayoutTopmenuBackground.visibility = View.VISIBLE
            binding.linearlayoutTopmenuVoiceCall.visibility = View.VISIBLE
            binding.linearlayoutTopmenuVideoCall.visibility = View.VISIBLE
        } else {
            menu.findItem(R.id.menu_call).isVisible = false
            menu.findItem(R.id.menu_more).isVisible = true
            binding.linearlayoutTopmenuInvite.visibility = View.VISIBLE
            binding.linearlayoutTopmenuNotification.visibility = View.VISIBLE
            binding.linearlayoutTopmenuBackground.visibility = View.VISIBLE
            binding.linearlayoutTopmenuVoiceCall.visibility = View.GONE
            binding.linearlayoutTopmenuVideoCall.visibility = View.GONE
        }

        return true
    }


    /**
     * Stores the channel URL so onCreate can reopen the same channel after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_CHANNEL_URL, mChannelUrl)
        super.onSaveInstanceState(outState)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            R.id.menu_more, R.id.menu_call -> {
                // The call and more items both toggle the same top-menu frame between visible and
                // gone.
                binding.framelayoutTopMenu.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Turns auto background detection back on, since requestMedia turned it off before the
        // chooser. This happens even for cancelled results.
        SendBird.setAutoBackgroundDetection(true)

        // Every non-OK result stops here. That includes the OpenTok result, so a call-result
        // message is sent only when the call screen returns RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == INTENT_REQUEST_CHOOSE_MEDIA) {

            if (data == null) {
                Log.d(LOG_TAG, "data is null!")
                return
            }

            if (data.dataString == null) {
                Log.d(LOG_TAG, "data is null!")
                return
            }

            // File info gives the MIME type, which picks the video or image preview screen. Both
            // previews return under INTENT_REQUEST_PREVIEW.
            val fileInfo = FileUtils.getFileInfo(this, Uri.parse(data.dataString))

            if (fileInfo == null) {
                return
            }

            val mime = fileInfo["mime"] as? String ?: ""

            val intent = if (mime.startsWith("video")) {
                MediaPlayerActivity.createPreviewIntent(this, data.dataString!!)
            } else {
                // The title extra is required here because of the !!.
                SendImagePreviewActivity.createIntent(this, data.dataString!!, getIntent().getStringExtra(EXTRA_GROUP_TITLE)!!)
            }

            startActivityForResult(intent, INTENT_REQUEST_PREVIEW)
        } else if (requestCode == INTENT_REQUEST_CAMERA) {

            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory
            // for a full camera photo.
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
                inJustDecodeBounds = false
            }

            // A missing or unreadable photo file ends the flow without a preview.
            val bitmap = BitmapFactory.decodeFile(takePhotoSavedPath, options) ?: return

            val byteArrayOutputStream = ByteArrayOutputStream().also {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }

            // The photo is inserted into the MediaStore, and the returned content URI string goes
            // to the preview screen.
            val path = MediaStore.Images.Media
                .insertImage(contentResolver, bitmap, "beeet_account_" + System.currentTimeMillis(), null)

            val intent = SendImagePreviewActivity
                .createIntent(this, path, getIntent().getStringExtra(EXTRA_GROUP_TITLE)!!)

            startActivityForResult(intent, INTENT_REQUEST_PREVIEW)

        } else if (requestCode == INTENT_REQUEST_PREVIEW) {
            // The preview screen returns the chosen file's location in the "path" extra, which is
            // uploaded with thumbnails.
            sendFileWithThumbnail(Uri.parse(data!!.getStringExtra("path")))
        } else if (requestCode == INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA) {
            if (data == null) {
                return
            }

            val uri = data.data

            // Only the read and write grant flags of the result are kept. A persistable grant lets
            // the background URI be opened after restart, and if the grant fails the URI is still
            // saved.
            val takeFlags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                contentResolver.takePersistableUriPermission(uri!!, takeFlags)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

            PreferenceUtils.setGroupChannelBackground(mChannelUrl, uri!!.toString())

            // The background is read back from preferences, so the screen shows exactly what was
            // stored.
            binding.imageViewBackground.setImageURI(Uri.parse(PreferenceUtils.getGroupChannelBackground(mChannelUrl)))

            binding.framelayoutTopMenu.visibility = View.GONE
        } else if (requestCode == INTENT_REQUEST_OPENTOK) {
            if (data == null) {
                return
            }
            if (data.hasExtra(EXTRA_CALL_RESULT_IS_CONNECTED)) {
                // Connected maps to "connected" and anything else to "cancelled", while a denied
                // flag overrides both. For example, connected true with denied true gives
                // "denied".
                var result = if (data.getBooleanExtra(EXTRA_CALL_RESULT_IS_CONNECTED, false)) {
                    "connected"
                } else {
                    "cancelled"
                }

                result = if (data.getBooleanExtra(EXTRA_CALL_RESULT_IS_DENIED, false)) {
                    "denied"
                } else {
                    result
                }

                val callType = if (data.getBooleanExtra(EXTRA_CALL_RESULT_IS_VIDEO, false)) {
                    "video call"
                } else {
                    "voice call"
                }

                // Calls this device received post no result message; only the calling side records
                // one.
                if (data.getBooleanExtra(EXTRA_CALL_DATA_IS_RECEIVED, false)) {
                    return
                }
                // The call type becomes the message text and the outcome goes into the message
                // data. The long-click handler checks that data.
                sendCallResultMessage(callType, result)
            }
        } else if (requestCode == INTENT_REQUEST_INVITE_MEMBER) {
            // New members may have joined, so the avatar row is rebuilt from the channel's
            // members.
            refreshMemberAvatarOnMenu()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions:
        Array<String>, grantResults: IntArray) {
        // Every entry must be granted. An empty grantResults array leaves this true, so the
        // request is retried through the branches below.
        var isAllGranted = true

        for (grantResult in grantResults) {
            isAllGranted = isAllGranted && grantResult == PackageManager.PERMISSION_GRANTED
        }

        if (!isAllGranted) {
            // Reports the first requested permission, whichever of them was refused.
            permissionDenied(permissions[0])
            return
        }

        if (requestCode == INTENT_REQUEST_CHOOSE_MEDIA
            || requestCode == INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA
            || requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // The media and storage codes all lead back to requestMedia with the same code, which
            // checks permission again before opening the chooser.
            requestMedia(requestCode)
        } else if (requestCode == INTENT_REQUEST_CAMERA) {
            requestCamera()
        } else if (requestCode == RC_VIDEO_APP_PERM) {
            requestOpenTokPermissions(true)
        } else if (requestCode == RC_VOICE_CALL_APP_PERM) {
            requestOpenTokPermissions(false)
        } else if (requestCode == RECEIVED_CALL) {
            requestOpenTokPermissionsForReceived()
        }
    }

    /**
     * Closes the innermost open layer first, in this order: sticker preview, sticker panel, top
     * menu. Only when none is open does back leave the screen.
     */
    override fun onBackPressed() {

        if (binding.linearlayoutStickerPreview.visibility == View.VISIBLE) {
            binding.linearlayoutStickerPreview.visibility = View.GONE
            return
        }

        if (binding.linearlayoutStickers.visibility == View.VISIBLE) {
            binding.linearlayoutStickers.visibility = View.GONE
            binding.linearlayoutStickersOverview.visibility = View.GONE
            return
        }

        if (binding.framelayoutTopMenu.visibility == View.VISIBLE) {
            binding.framelayoutTopMenu.visibility = View.GONE
            return
        }

        super.onBackPressed()
    }


    private fun initView() {
        setSupportActionBar(binding.toolbarChannelMain)
        supportActionBar?.run {
            title = intent.getStringExtra(EXTRA_GROUP_TITLE)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24_dp)
        }

        // The send button is enabled only while the input holds at least one character.
        binding.edittextGroupChatMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                binding.buttonGroupChatSend.isEnabled = s.isNotEmpty()
            }
        })

        // Shows the background saved for this channel. The reset option in showBackgroundMenu
        // stores an empty string for it.
        binding.imageViewBackground.setImageURI(Uri.parse(PreferenceUtils.getGroupChannelBackground(mChannelUrl)))

        binding.linearlayoutStickerPreview.visibility = View.GONE
        binding.imageViewOpenStickerMenu.setOnClickListener(this)
        binding.linearlayoutStickers.visibility = View.GONE
        binding.linearlayoutStickersOverview.visibility = View.GONE

        // The send button starts disabled until the watcher above sees text.
        binding.buttonGroupChatSend.run {
            isEnabled = false
            setOnClickListener(this@GroupChannelActivity)
        }

        binding.buttonGroupChatGalleryUpload.apply { setOnClickListener(this@GroupChannelActivity) }
        binding.buttonGroupChatCameraUpload.apply { setOnClickListener(this@GroupChannelActivity) }

        binding.edittextGroupChatMessage.addTextChangedListener(NoOpTextWatcher())

        binding.imageViewCloseStickerPreview.setOnClickListener(this)

        binding.framelayoutTopMenu.setOnLongClickListener(ConsumeLongClickListener)

        binding.linearlayoutTopmenuInvite.setOnClickListener(this)
        binding.linearlayoutTopmenuNotification.setOnClickListener(this)
        binding.linearlayoutTopmenuBackground.setOnClickListener(this)
        binding.linearlayoutTopmenuVoiceCall.setOnClickListener(this)
        binding.linearlayoutTopmenuVideoCall.setOnClickListener(this)

        setupChannelRecyclerView()
        setupMemberRecyclerView()
    }

    /**
     * Builds the message list adapter and its click rules, then attaches it to a reversed list
     * that loads more messages when scrolling stops at either end.
     */
    private fun setupChannelRecyclerView() {
        channelAdapter = GroupChannelAdapter(this)

        channelAdapter.setItemClickListener(object : GroupChannelAdapter.OnItemClickListener {

            // A failed message that is not already being resent opens the resend/delete dialog.
            // Temporary messages ignore taps.
            override fun onUserMessageItemClick(message: UserMessage) {
                if (channelAdapter.isFailedMessage(message) && !channelAdapter.isResendingMessage(message)) {
                    retryFailedMessage(message)
                    return
                }

                if (channelAdapter.isTempMessage(message)) {
                    return
                }

            }

            // Checks run in order: failed opens retry, blocked opens the local copy, temporary
            // does nothing, and anything else opens the media viewer.
            override fun onFileMessageItemClick(message: FileMessage) {

                if (channelAdapter.isFailedMessage(message)) {
                    retryFailedMessage(message)
                    return
                }

                if (channelAdapter.isBlockingOrBlockedMessage(message)) {
                    onBlockFileMessageClicked(message)
                    return
                }

                if (channelAdapter.isTempMessage(message)) {
                    return
                }

                onFileMessageClicked(message)
            }
        })

        channelAdapter.setItemLongClickListener(object : GroupChannelAdapter.OnItemLongClickListener {
            override fun onUserMessageItemLongClick(message: UserMessage, position: Int) {
                // User messages with data set, such as call result messages whose data is
                // "connected", "cancelled" or "denied", get no options unless their custom type is
                // the URL preview type.
                val messageData = message.data
                if (messageData.isEmpty()) {
                    showMessageOptionsDialog(message)
                } else {
                    if (message.customType == GroupChannelAdapter.URL_PREVIEW_CUSTOM_TYPE) {
                        showMessageOptionsDialog(message)
                    }
                }
            }

            // An own file message can be cancelled if its data is empty or is "STICKER". Other
            // senders' file messages get no menu.
            override fun onFileMessageItemLongClick(message: FileMessage) {
                val messageData = message.data

                if (messageData.isEmpty()) {
                    if (message.sender.userId == PreferenceUtils.getUserId()) {
                        showMessageOptionsDialog(message)
                    }
                }

                if (message.data == "STICKER") {
                    if (message.sender.userId == PreferenceUtils.getUserId()) {
                        showMessageOptionsDialog(message)
                    }
                }
            }


            override fun onAdminMessageItemLongClick(message: AdminMessage) {}
        })

        // Reversed layout puts position 0, the newest message, at the bottom.
        mLayoutManager = LinearLayoutManager(this).apply { reverseLayout = true }

        binding.recyclerGroupChat.run {
            layoutManager = mLayoutManager
            adapter = channelAdapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Reaching the newest end fetches NEXT and reaching the oldest end fetches
                    // PREVIOUS. When the whole list fits on screen, both fetches run.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (mLayoutManager!!.findFirstVisibleItemPosition() == 0) {
                            mMessageCollection!!.fetch(MessageCollection.Direction.NEXT, null)
                        }
                        if (mLayoutManager!!.findLastVisibleItemPosition() == channelAdapter.itemCount - 1) {
                            mMessageCollection!!.fetch(MessageCollection.Direction.PREVIOUS, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows the other members as a horizontal avatar row. Taps come back to
     * onClick(MemberListItem).
     */
    private fun setupMemberRecyclerView() {
        val memberLayoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }

        memberAdapter = GroupChannelMemberAdapter(this, this)

        binding.recyclerMemberList.run {
            layoutManager = memberLayoutManager
            adapter = memberAdapter
        }
    }

    /**
     * Builds its own ApiClient instead of using the apiClient field.
     */
    private fun checkToken() {
        ApiClient(this).checkTokenStatus()
            .subscribe(CheckTokenSuccessConsumer, LogErrorConsumer)
    }

    /**
     * Direct messages have no notification row, so they skip the request. For other channels, the
     * server entry whose user_id matches the current user sets the stored flag.
     */
    private fun fetchNotificationEnabled() {

        if ("DIRECT_MESSAGE" == intent.getStringExtra(EXTRA_GROUP_CUSTOM_TYPE)) {
            return
        }

        apiClient.getNotificationSettings(mChannelUrl)
            .subscribe({
                if (it.has("data") && it.get("data") is JSONArray) {
                    val data = it.getJSONArray("data")
                    val dataLength = data.length()

                    for (i in 0 until dataLength) {
                        val item = data.getJSONObject(i)
                        // The stored user ID is parsed to Int to match the numeric user_id in the
                        // response.
                        if (item.getInt("user_id") == PreferenceUtils.getUserId().toInt()) {
                            PreferenceUtils.setNotificationEnabled(mChannelUrl, item.getBoolean("enable_flg"))
                        }
                    }
                }

                // The UI is refreshed on success and on error. On error it shows the previously
                // stored value.
                updateNotificationStatusUI()
            }, {
                it.printStackTrace()
                updateNotificationStatusUI()
            })
    }

    /**
     * The stored flag flips only after the server accepts the change. On failure, the error is
     * logged and the UI keeps its old state.
     */
    private fun toggleNotificationEnabled() {

        val currentValue = PreferenceUtils.getNotificationEnabled(mChannelUrl)

        apiClient.updateNotificationSetting(mChannelUrl, !currentValue)
            .subscribe({
                PreferenceUtils.setNotificationEnabled(mChannelUrl, !currentValue)
                updateNotificationStatusUI()
            }, LogErrorConsumer)
    }

    private fun updateNotificationStatusUI() {

        val notificationEnabled = PreferenceUtils.getNotificationEnabled(mChannelUrl)

        if (notificationEnabled) {
            binding.textViewTopmenuNotification.text = getString(R.string.notification_on)
            binding.imageViewTopmenuNotification.setImageDrawable(
                getDrawable(
                    R.drawable.icon_notification_on_primary
                )
            )
        } else {
            binding.textViewTopmenuNotification.text = getString(R.string.notification_off)
            binding.imageViewTopmenuNotification.setImageDrawable(
                getDrawable(R.drawable.icon_notification_off_gray)
            )
        }
    }

    /**
     * From Android M on, when no rationale should be shown, the app's settings page opens so the
     * user can grant the permission there. In every other case a snackbar is shown.
     */
    private fun permissionDenied(permission: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(permission)) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                return
            }
        }

        Snackbar.make(binding.root, "Permission denied.", Snackbar.LENGTH_LONG).show()
    }

    private fun fetchSticker() {
        apiClient.fetchStickers()
            .subscribe(Consumer { setSticker(it) }, LogErrorConsumer)
    }

    /**
     * Rebuilds both sticker lists from the server JSON. "sticker_meta" gives the sorted tab order,
     * name and icon, and "stickers" maps each name to its array of URLs. A JSONException stops the
     * build partway and leaves the lists partly filled, without attaching the tab adapter.
     */
    private fun setSticker(jsonObject: JSONObject) {
        mStickerListItems.clear()
        mStickerTabItems.clear()

        try {
            val stickers = jsonObject.getJSONObject("stickers")
            val stickerMetas = ArrayList<JSONObject>()

            for (i in 0 until jsonObject.getJSONArray("sticker_meta").length()) {
                stickerMetas.add(jsonObject.getJSONArray("sticker_meta").getJSONObject(i))
            }

            stickerMetas.sortWith(StickerMetaOrderComparator)

            // Empty meta objects are skipped. Each meta's name must exist as a key in "stickers",
            // or getJSONArray throws.
            stickerMetas.forEach {
                if (it != null && it.length() != 0) {
                    val stickerName = it.getString("name")
                    for (i in 0 until stickers.getJSONArray(stickerName).length()) {
                        val sticker = stickers.getJSONArray(stickerName).get(i) as JSONObject

                        val item = StickerListItem(sticker.getString("url"))

                        // The key ties each sticker to its tab, and onStickerTabInteraction
                        // filters on it.
                        item.key = stickerName

                        mStickerListItems.add(item)
                    }

                    val tabItem = StickerTabItem().apply {
                        setKey(stickerName)
                        setUrl(it.getString("icon"))
                    }

                    mStickerTabItems.add(tabItem)
                }
            }

            // Opens the first tab in sorted meta order, so a sticker grid is shown as soon as the
            // panel appears.
            if (stickers.length() > 0) {
                onStickerTabInteraction(stickerMetas[0].getString("name"))
            }

            val layoutManager = LinearLayoutManager(this).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }

            binding.recyclerViewStickersOverview.run {
                setLayoutManager(layoutManager)
                adapter = StickerTabAdapter(this@GroupChannelActivity, mStickerTabItems)
                    .also { mStickerTabAdapter = it }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a new GroupChannelAdapter with the same rules as setupChannelRecyclerView. It adds
     * one rule: tapping a URL-preview message opens its data as a URL in a view intent. It does
     * not attach the adapter to the list.
     */
    private fun setUpChatListAdapter() {
        channelAdapter = GroupChannelAdapter(this)

        channelAdapter.setItemClickListener(object : GroupChannelAdapter.OnItemClickListener {
            override fun onUserMessageItemClick(message: UserMessage) {
                if (channelAdapter.isFailedMessage(message) && !channelAdapter.isResendingMessage(message)) {
                    retryFailedMessage(message)
                    return
                }

                if (channelAdapter.isTempMessage(message)) {
                    return
                }

                if (message.customType == GroupChannelAdapter.URL_PREVIEW_CUSTOM_TYPE) {
                    try {
                        val url = message.data
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            startActivity(this)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFileMessageItemClick(message: FileMessage) {

                if (channelAdapter.isFailedMessage(message)) {
                    retryFailedMessage(message)
                    return
                }

                if (channelAdapter.isBlockingOrBlockedMessage(message)) {
                    onBlockFileMessageClicked(message)
                    return
                }

                if (channelAdapter.isTempMessage(message)) {
                    return
                }

                onFileMessageClicked(message)
            }
        })

        channelAdapter.setItemLongClickListener(object : GroupChannelAdapter.OnItemLongClickListener {
            override fun onUserMessageItemLongClick(message: UserMessage, position: Int) {
                val messageData = message.data
                if (messageData.isEmpty()) {
                    showMessageOptionsDialog(message)
                } else {
                    if (message.customType == GroupChannelAdapter.URL_PREVIEW_CUSTOM_TYPE) {
                        showMessageOptionsDialog(message)
                    }
                }
            }

            override fun onFileMessageItemLongClick(message: FileMessage) {
                val messageData = message.data

                if (messageData.isEmpty()) {
                    if (message.sender.userId == PreferenceUtils.getUserId()) {
                        showMessageOptionsDialog(message)
                    }
                }

                if (message.data == "STICKER") {
                    if (message.sender.userId == PreferenceUtils.getUserId()) {
                        showMessageOptionsDialog(message)
                    }
                }
            }

            override fun onAdminMessageItemLongClick(message: AdminMessage) {}
        })
    }

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. A message created 23 hours ago passes, and one
     * created 25 hours ago does not.
     */
    private fun checkWithinOneDay(createDate: Long): Boolean {
        return System.currentTimeMillis() - createDate < 86400000
    }

    /**
     * Offers "cancel sending" only for the user's own messages younger than a day, and "copy" only
     * for user messages. If neither applies, no dialog is shown.
     */
    private fun showMessageOptionsDialog(message: BaseMessage) {
        val options = ArrayList<String>()

        var senderUserId = ""
        if (message is UserMessage) {
            senderUserId = message.sender.userId
        } else if (message is FileMessage) {
            senderUserId = message.sender.userId
        }

        if (checkWithinOneDay(message.createdAt) && senderUserId == PreferenceUtils.getUserId()) {
            options.add(resources.getString(R.string.cancel_sending))
        }

        if (message is UserMessage) {
            options.add(resources.getString(R.string.message_copy))
        }

        if (options.isEmpty()) {
            return
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setItems(options.toTypedArray()) { _, which ->
            val selectedOption = options[which]
            // Options are matched by their display strings. The one-day check runs again at
            // selection time, so a dialog left open past the limit does nothing.
            if (selectedOption == resources.getString(R.string.cancel_sending)) {
                if (checkWithinOneDay(message.createdAt)) {
                    showCancelSentDialog(message)
                }
            } else if (selectedOption == resources.getString(R.string.message_copy)) {
                if (message is UserMessage) {
                    copyMessage(message)
                }
            }
        }
        dialog.create().show()
    }

    private fun showBackgroundMenu() {
        // The positive button resets the background by storing an empty value. The negative button
        // opens the image-only picker under INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA.
        MaterialDialog.Builder(this)
            .title(R.string.title_change_background)
            .content(R.string.message_change_background)
            .positiveText(getString(R.string.reset_background))
            .negativeText(getString(R.string.select_background_photo))
            .onPositive { dialog, which ->
                PreferenceUtils.setGroupChannelBackground(mChannelUrl, "")
                binding.imageViewBackground.setImageURI(
                    Uri.parse(PreferenceUtils.getGroupChannelBackground(
                        mChannelUrl
                    ))
                )
            }
            .onNegative { dialog, which ->
                requestMedia(INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA)
            }
            .show()
    }

    private fun showCancelSentDialog(message: BaseMessage) {
        MaterialDialog.Builder(this)
            .title(R.string.cancel_sending)
            .content(R.string.cancel_dialog)
            .positiveText(getString(R.string.cancel_sending))
            .negativeText(getString(R.string.cancel))
            .positiveColor(resources.getColor(R.color.accept_button))
            .negativeColor(resources.getColor(R.color.cancel_button))
            .onPositive { dialog, which ->
                cancelSentMessage(message)
            }
            .show()
    }

    /**
     * Cancels a sent message by setting its data to "canceled_message" on the server and passing
     * the updated copy to the collection. Server errors are dropped silently.
     */
    private fun cancelSentMessage(message: BaseMessage) {
        if (message is UserMessage) {

            // When the message or the other member is blocked, the cancel stays local: the request
            // ID is added to the failed-canceled list, the list is redrawn, and a group channel
            // refresh is flagged.
            if (channelAdapter.isBlockingOrBlockedMessage(message) || isBlockedOrBlocking()) {
                PreferenceUtils.addFailedCanceledFileRequestIds(message.requestId)
                channelAdapter.notifyDataSetChanged()
                (application as BaseApplication).run {
                    shouldGroupChannelRefresh = true
                }
                return
            }

            mChannel!!.updateUserMessage(
                message.messageId,
                message.message,
                "canceled_message", "GENERAL_MESSAGE",
                object : BaseChannel.UpdateUserMessageHandler {
                    override fun onUpdated(message: UserMessage?, e: SendBirdException?) {
                        e?.let {
                            return
                        }

                        if (mMessageCollection != null) {
                            (application as BaseApplication).run {
                                shouldGroupChannelRefresh = true
                            }
                            mMessageCollection!!.updateMessage(message)
                        }
                    }
                })

        } else if (message is FileMessage) {

            if (channelAdapter.isBlockingOrBlockedMessage(message) || isBlockedOrBlocking()) {
                PreferenceUtils.addFailedCanceledFileRequestIds(message.requestId)
                channelAdapter.notifyDataSetChanged()
                (application as BaseApplication).run {
                    shouldGroupChannelRefresh = true
                }
                return
            }

            // The file name and URL are sent back unchanged, so only the data and custom type
            // change.
            val fileMessageParams = FileMessageParams().apply {
                this.setFileName(message.name)
                this.setFileUrl(message.url)
                this.setData("canceled_message")
                this.setCustomType("GENERAL_MESSAGE")
            }

            mChannel!!.updateFileMessage(message.messageId, fileMessageParams,  object : BaseChannel.UpdateFileMessageHandler {
                override fun onUpdated(message: FileMessage?, e: SendBirdException?) {
                    e?.let {
                        return
                    }

                    if (mMessageCollection != null) {
                        (application as BaseApplication).run {
                            shouldGroupChannelRefresh = true
                        }
                        mMessageCollection!!.updateMessage(message)
                    }
                }
            })
        }
    }

    private fun copyMessage(message: UserMessage) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.app_name), message.message)
        clipboard.setPrimaryClip(clip)
    }


    /**
     * Starts the asynchronous channel lookup. The handler fills mChannel and mMessageCollection
     * and starts the first fetch.
     */
    internal fun createMessageCollection(channelUrl: String?) {
        GroupChannel.getChannel(channelUrl,
            CreateMessageCollectionChannelHandler(this, channelUrl))
    }

    /**
     * Rebuilds the avatar row from the channel's members, leaving out the current user. Nothing
     * happens before mChannel is set.
     */
    internal fun refreshMemberAvatarOnMenu() {
        mChannel?.also {group ->
            val listItems = mutableListOf<MemberListItem>()
            group.members.forEach {
                if (it.userId != PreferenceUtils.getUserId()) {
                    listItems.add(
                        MemberListItem(
                            it.userId,
                            it.profileUrl,
                            it.nickname,
                            it.loginUserName()
                        )
                    )
                }
            }

            memberAdapter.replaceMemberListItem(listItems)
            memberAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Loads the first page of messages, then restores block-failed messages stored in preferences.
     * Each stored entry is Base64 data from BaseMessage.serialize that is rebuilt into a message.
     */
    internal fun fetchInitialMessages() {
        mChannel?.also {
            it.refresh(FetchInitialRefreshHandler)
        }

        mMessageCollection?.also {
            it.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS,
                FetchInitialMessagesSucceededHandler(this))
        }

        runOnUiThread {
            val failedBlockedMessages = PreferenceUtils.getFailedMessages(mChannelUrl)

            failedBlockedMessages.forEach {
                val message = BaseMessage.buildFromSerializedData(Base64.decode(it, Base64.NO_WRAP))

                if (message is UserMessage) {
                    channelAdapter.insertBlockFailedMessage(message)
                } else if (message is FileMessage) {

                    // Stickers, matched by name in any case, are rebuilt without a local file.
                    // Other file messages get their stored local URI back, so
                    // onBlockFileMessageClicked can open the local copy.
                    if (message.name.lowercase() == "sticker") {
                        channelAdapter.insertBlockFailedMessage(message)
                    } else {
                        channelAdapter.addTempFileMessageInfo(message,
                            PreferenceUtils.getFailedFileMessageUri(
                                mChannelUrl, message.requestId))
                        channelAdapter.insertBlockFailedMessage(message)
                    }

                }
            }
        }
    }

    /**
     * With a channel, this refreshes it and fetches newer messages. Without one, it runs the full
     * collection creation.
     */
    internal fun refresh() {
        mChannel?.also {
            it.refresh(LogRefreshErrorHandler())

            if (mMessageCollection != null) {
                mMessageCollection!!.fetchSucceededMessages(MessageCollection.Direction.NEXT, null)
            }
        } ?: run {
            createMessageCollection(mChannelUrl)
        }
    }

    /**
     * Resend goes through ResendFailedMessageClickListener. Delete removes user messages through
     * the collection but removes file messages from the adapter only.
     */
    private fun retryFailedMessage(message: BaseMessage) {

        AlertDialog.Builder(this)
            .setMessage(R.string.resend_title)
            .setPositiveButton(R.string.resend_message, ResendFailedMessageClickListener(this, message))
            .setNegativeButton(R.string.delete_message, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (message is UserMessage) {
                            mMessageCollection!!.deleteMessage(message)
                        } else if (message is FileMessage) {
                            channelAdapter.removeFailedMessages(listOf(message))
                        }
                    }
                }
            })
            .show()

        PreferenceUtils.getRequestingUserIds()
    }


    /**
     * Requests storage permission under the caller's request code, so onRequestPermissionsResult
     * can call this method again. The background picker offers images only, and other pickers also
     * allow video.
     */
    private fun requestMedia(requestCode: Int) {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        } else {
            val intent =
                if (requestCode == INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA) {
                    MediaSelector.createSingleIntent()
                } else {
                    MediaSelector.createSingleWithVideoIntent()
                }
            startActivityForResult(Intent.createChooser(intent, "Select Media"), requestCode)

            // Turns off SendBird's auto background detection while the chooser is in front.
            // onActivityResult turns it back on.
            SendBird.setAutoBackgroundDetection(false)
        }
    }

    /**
     * Only the camera permission is checked, but storage is requested together with it. The temp
     * file path is stored before launch so the result can read it.
     */
    private fun requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, permissions, INTENT_REQUEST_CAMERA)
        } else {

            val photoFile = FileUtils.createTempJpegFile(this)

            takePhotoSavedPath = photoFile.absolutePath

            val intent = MediaSelector.createCameraIntent(this, photoFile)

            startActivityForResult(Intent.createChooser(intent, "take a photo"), INTENT_REQUEST_CAMERA)
        }
    }

    /**
     * Lists the call permissions not yet granted and requests them under a voice or video code, so
     * the permission result restarts the same kind of call. Once all are granted, isCalling lets
     * only one call start.
     */
    private fun requestOpenTokPermissions(isVideo: Boolean) {
        val requestRTCPermission = arrayListOf(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        val deniedPermissions = arrayListOf<String>()
        requestRTCPermission.forEach {
            if (checkCallingOrSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(it)
            }
        }

        if (deniedPermissions.size > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    deniedPermissions.toTypedArray(),
                    if (isVideo) RC_VIDEO_APP_PERM else RC_VOICE_CALL_APP_PERM
                )
            } else {
                // Before Android M, a missing permission cannot be requested at runtime, so a
                // snackbar is shown.
                permissionDenied(deniedPermissions[0])
            }
        } else {

            if (isCalling) {
                return
            }
            isCalling = true

            if (isVideo) {
                startVideoCall()
            } else {
                startVoiceCall()
            }
        }
    }

    /**
     * Same permission flow for answering. It starts a call only when stored call data has a token;
     * otherwise isCalling stays true until the next onResume.
     */
    private fun requestOpenTokPermissionsForReceived() {
        val requestRTCPermission = arrayListOf(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        val deniedPermissions = arrayListOf<String>()
        requestRTCPermission.forEach {
            if (checkCallingOrSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(it)
            }
        }

        if (deniedPermissions.size > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    deniedPermissions.toTypedArray(),
                    RECEIVED_CALL
                )
            } else {
                permissionDenied(deniedPermissions[0])
            }
        } else {
            if (isCalling) {
                return
            }
            isCalling = true

            if (PreferenceUtils.getCallDataToken() != "") {
                val sessionId = PreferenceUtils.getCallDataSessionId()
                val token = PreferenceUtils.getCallDataToken()
                val isVideo = PreferenceUtils.getCallDataIsVideo()
                startOpenTokCallReceived(sessionId, token, isVideo)
            }
        }
    }

    /**
     * Creates a uniquely named JPEG in the app's external pictures directory, stamped with the
     * current time. It records the file's path in currentPhotoPath.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat(
            "yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Opens the viewer chosen by file name: "img" opens the photo viewer and "video" opens the
     * player. Any other name, such as "sticker", does nothing.
     */
    private fun onFileMessageClicked(message: FileMessage) {
        when (message.name) {
            "img" -> {
                val intent = Intent(this, PhotoViewerActivity::class.java).apply {
                    putExtra("url", message.url)
                    putExtra("type", message.type)
                }
                startActivity(intent)
            }
            "video" -> {
                startActivity(MediaPlayerActivity.createPlayerIntent(this, message.url))
            }

        }
    }

    /**
     * Same choice as onFileMessageClicked, but it opens the local copy saved when the send failed,
     * since the message has no uploaded URL to view.
     */
    private fun onBlockFileMessageClicked(message: FileMessage) {
        when (message.name) {
            "img" -> {
                val intent = Intent(this, PhotoViewerActivity::class.java).apply {
                    putExtra("url", channelAdapter.getTempFileMessageUri(message).toString())
                    putExtra("type", message.type)
                }
                startActivity(intent)
            }
            "video" -> {
                startActivity(MediaPlayerActivity.createLocalVideoIntent(this, channelAdapter.getTempFileMessageUri(message).toString()))
            }

        }
    }

    /**
     * Asks for storage permission first. Once granted, it confirms and then downloads the file
     * under its message name.
     */
    private fun showDownloadConfirmDialog(message: FileMessage) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
        } else {
            AlertDialog.Builder(this)
                .setMessage("Download file?")
                .setPositiveButton(R.string.download) { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) FileUtils.downloadFile(this, message.url, message.name) }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }


    /**
     * The temporary message returned by sendUserMessage is appended at once, so it shows before
     * the server answers. The callback then settles it as sent, failed or block-failed.
     */
    private fun sendUserMessage(text: String) {
        mChannel ?: return

        val userMessageParams = UserMessageParams().apply {
            setMessage(text)
            setCustomType("GENERAL_MESSAGE")
        }

        val tmpMessage = mChannel!!.sendUserMessage(userMessageParams, object : BaseChannel.SendUserMessageHandler {
            override fun onSent(userMessage: UserMessage?, e: SendBirdException?) {
                if (e != null) {
                    // Only for these two error codes is the message kept as a block-failed
                    // message. Every other error settles it as failed through
                    // handleSendMessageResponse, which offers Resend/Delete.
                    if (e.code == 900080 ||
                        e.code == 400700) {

                        // The message is stored as Base64 of its serialized form, wrapped as a
                        // JSON string, so fetchInitialMessages can rebuild it after a restart.
                        PreferenceUtils.addFailedMessages(mChannelUrl,
                            JsonPrimitive(Base64.encodeToString(
                                userMessage?.serialize(), Base64.NO_WRAP)).toString())

                        Hashtable<String, String>().apply {
                            put(userMessage!!.requestId, channelAdapter.getTempFileMessageUri(userMessage).toString())
                            PreferenceUtils.addFailedFileMessageUris(mChannelUrl, this)
                        }

                        // The temporary row is swapped for a block-failed row that stays until the
                        // user deletes it.
                        channelAdapter.apply {
                            removeSucceededMessages(listOf(userMessage!!))
                            insertBlockFailedMessage(userMessage!!)
                        }

                        (application as BaseApplication).run {
                            shouldGroupChannelRefresh = true
                        }
                    } else {
                        mMessageCollection!!.handleSendMessageResponse(userMessage, e)
                    }

                    Log.e(LOG_TAG, e.toString())
                    return
                }

                // On success the collection replaces the temporary copy, and the other members get
                // a push notification.
                mMessageCollection!!.handleSendMessageResponse(userMessage, e)

                sendMessageNotification()
            }
        })

        if (mMessageCollection != null) {
            mMessageCollection!!.appendMessage(tmpMessage)
        }
    }

    /**
     * Posts a call outcome with the call type as text and the outcome as data. Unlike
     * sendUserMessage, it sends no push and sets no refresh flag. Errors other than the two block
     * codes are only logged, without handleSendMessageResponse.
     */
    private fun sendCallResultMessage(text: String, messageData: String) {
        mChannel ?: return

        val userMessageParams = UserMessageParams().apply {
            setMessage(text)
            setCustomType("GENERAL_MESSAGE")
            setData(messageData)
        }

        val tmpMessage = mChannel!!.sendUserMessage(userMessageParams, object : BaseChannel.SendUserMessageHandler {
            override fun onSent(userMessage: UserMessage?, e: SendBirdException?) {
                if (e != null) {
                    if (e.code == 900080 ||
                        e.code == 400700) {

                        PreferenceUtils.addFailedMessages(mChannelUrl,
                            JsonPrimitive(Base64.encodeToString(userMessage?.serialize(), Base64.NO_WRAP)).toString())

                        Hashtable<String, String>().apply {
                            put(userMessage!!.requestId, channelAdapter.getTempFileMessageUri(userMessage).toString())
                            PreferenceUtils.addFailedFileMessageUris(mChannelUrl, this)
                        }

                        channelAdapter.apply {
                            removeSucceededMessages(listOf(userMessage!!))
                            insertBlockFailedMessage(userMessage!!)
                        }
                    }

                    Log.e(LOG_TAG, e.toString())
                    return
                }

                mMessageCollection!!.handleSendMessageResponse(userMessage, e)
            }
        })

        if (mMessageCollection != null) {
            mMessageCollection!!.appendMessage(tmpMessage)
        }
    }

    /**
     * Uploads an image or video picked through the preview screen with 240 and 320 px thumbnails.
     * The file name "img" or "video" comes from the MIME prefix; for example, "image/jpeg" gives
     * "img". Any other type, or a missing path, returns without sending.
     */
    internal fun sendFileWithThumbnail(uri: Uri?) {
        mChannel ?: return

        val thumbnailSizes = ArrayList<FileMessage.ThumbnailSize>().apply {
            this.add(FileMessage.ThumbnailSize(240, 240))
            this.add(FileMessage.ThumbnailSize(320, 320))
        }

        val fileInfo = FileUtils.getFileInfo(this, uri) ?: return

        var path = fileInfo["path"] as? String ?: ""
        var name = ""

        val file = File(path)
        val mime = fileInfo["mime"] as? String ?: ""
        var size = fileInfo["size"] as? Int ?: 0
        // When the file info reports no positive size, the size is read from the file on disk.
        if (size <= 0) {
            size = file.length().toInt()
        }

        if (mime.startsWith("image")) {
            name = "img"
        } else if (mime.startsWith("video")) {
            name = "video"
        }

        if (name.isEmpty() || path.isEmpty() || size < 0) {
            return
        }

        val progressHandler = object : BaseChannel.SendFileMessageWithProgressHandler {
            override fun onProgress(bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int) {
                val message = mFileProgressHandlerMap[this]
                if (message != null && totalBytesToSend > 0) {
                    // Integer percentage. For example, 512000 of 2048000 bytes gives 25.
                    val percent = totalBytesSent * 100 / totalBytesToSend
                    channelAdapter.setFileProgressPercent(message, percent)
                }
            }

            override fun onSent(message: FileMessage?, e: SendBirdException?) {
                e?.let {
                    if (e.code == 900080 ||
                        e.code == 400700) {

                        // Both error paths remove the message from the collection first. The block
                        // codes then store it for restore, and other errors move it to the
                        // adapter's failed list.
                        mMessageCollection?.deleteMessage(message)

                        PreferenceUtils.addFailedMessages(mChannelUrl,
                            JsonPrimitive(Base64.encodeToString(
                                message?.serialize(), Base64.NO_WRAP)).toString())

                        Hashtable<String, String>().apply {
                            put(message!!.requestId, channelAdapter.getTempFileMessageUri(message).toString())
                            PreferenceUtils.addFailedFileMessageUris(mChannelUrl, this)
                        }

                        channelAdapter.apply {
                            removeSucceededMessages(listOf(message!!))
                            insertBlockFailedMessage(message!!)
                        }

                    } else {
                        mMessageCollection?.deleteMessage(message)

                        val failedMessageList = listOf<BaseMessage>(message!!)

                        channelAdapter.apply {
                            removeSucceededMessages(failedMessageList)
                            insertFailedMessages(failedMessageList)
                        }
                    }
                    return
                }

                // After a successful upload, the message is appended and a push matching its type
                // goes out.
                mMessageCollection?.also {
                    it.appendMessage(message)

                    when (message?.name) {
                        "img" -> sendImageNotification()
                        "video" -> sendVideoNotification()
                    }
                }
            }
        }

        val tmpFileMessage = mChannel!!.sendFileMessage(
            file,
            name, mime, size,
            "", "GENERAL_MESSAGE",
            thumbnailSizes, progressHandler)
        // Recorded before the upload makes progress, so onProgress can find the temporary message.
        mFileProgressHandlerMap[progressHandler] = tmpFileMessage

        // The local URI is kept for the temporary message, so the block-failed path can store it
        // and the viewers can open the local file.
        channelAdapter.addTempFileMessageInfo(tmpFileMessage, uri!!)

        mMessageCollection?.appendMessage(tmpFileMessage)
    }


    /**
     * Replaces a user message's text on the server, setting data "canceled_message". It passes the
     * updated message to the collection and ignores errors.
     */
    private fun editMessage(message: BaseMessage, editedMessage: String) {
        mChannel ?: return

        mChannel!!.updateUserMessage(
            message.messageId,
            editedMessage,
            "canceled_message",
            "GENERAL_MESSAGE",
            object : BaseChannel.UpdateUserMessageHandler {
                override fun onUpdated(userMessage: UserMessage?, e: SendBirdException?) {
                    e?.also { return }

                    mMessageCollection?.also {
                        it.updateMessage(userMessage)
                    }
                }
            })
    }

    /**
     * A message with ID 0 is removed from the collection alone. Any other message is deleted on
     * the server first and leaves the collection only after the server succeeds.
     */
    private fun deleteMessage(message: BaseMessage) {
        if (message.messageId == 0L) {
            mMessageCollection!!.deleteMessage(message)
        } else {
            mChannel?:return

            mChannel!!.deleteMessage(message, object : BaseChannel.DeleteMessageHandler {
                override fun onResult(e: SendBirdException?) {
                    e?.run { return }

                    mMessageCollection!!.deleteMessage(message)
                }
            })
        }
    }

    /**
     * Raises the last-read time to the newest createdAt in the batch and saves it only when it
     * grew. For example, mLastRead 1000 with messages at 900 and 1500 stores 1500. Long.MAX_VALUE
     * starts the scan from 0.
     */
    internal fun updateLastSeenTimestamp(messages: List<BaseMessage>) {
        var lastRead = if (mLastRead == Long.MAX_VALUE) 0L else mLastRead

        messages.forEach {
            if (lastRead < it.createdAt) {
                lastRead = it.createdAt
            }
        }

        if (lastRead > mLastRead) {
            PreferenceUtils.setLastRead(mChannelUrl, lastRead)
            mLastRead = lastRead
        }
    }

    /**
     * With preview on, the first tap shows the sticker and remembers its URL. A second tap on the
     * same sticker, or a tap on the preview image, sends it. With preview off, the sticker is sent
     * at once. The preview image is loaded for every non-empty URL.
     */
    override fun onStickerInteraction(url: String) {
        val preview = PreferenceUtils.isStampPreviewOn()

        if (url.isNotEmpty()) {
            if (preview) {
                if (previewStickerUrl == url) {
                    binding.linearlayoutStickerPreview.visibility = View.GONE
                    sendSticker(url)
                    previewStickerUrl = ""
                } else {
                    binding.linearlayoutStickerPreview.visibility = View.VISIBLE
                    binding.imageViewStickerPreview.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            sendSticker(url)
                        }
                    })
                    previewStickerUrl = url
                }
            } else {
                binding.linearlayoutStickerPreview.visibility = View.GONE
                sendSticker(url)
            }

            ImageUtils.displayImageFromUrlWithoutPlaceholder(
                this, url, binding.imageViewStickerPreview, null)
        }
    }

    /**
     * Shows a profile dialog for a tapped member. Its rows come from the friend, denied,
     * requesting, waiting, blocked and decline ID sets stored in preferences, so the dialog
     * reflects the last updateFriendStatus run.
     */
    override fun onClick(item: MemberListItem) {
        MaterialDialog.Builder(this)
            .customView(R.layout.dialog_channel_menber_profile, false)
            .build()
            .also {
                it.show()

                it.customView?.also { customView ->
                    val imageViewDialogIcon =
                        customView.findViewById(R.id.imageViewDialogIcon) as ImageView
                    val textViewUserName =
                        customView.findViewById(R.id.textViewUserName) as TextView
                    val textViewLoginUserName =
                        customView.findViewById(R.id.textViewLoginUserName) as TextView
                    val linearLayoutBlock =
                        customView.findViewById(R.id.linearlayout_friendrequest_block) as View
                    val linearLayoutTalk =
                        customView.findViewById(R.id.linearlayout_dialog_talk) as View
                    val linearLayoutRemove =
                        customView.findViewById(R.id.linearlayout_dialog_remove_friend) as View
                    val linearLayoutRequest =
                        customView.findViewById(R.id.linearlayout_dialog_send_request) as View
                    val linearLayoutAlreadyRequest =
                        customView.findViewById(R.id.linearlayout_dialog_already_requested) as View
                    val linearLayoutRequestCancel =
                        customView.findViewById(R.id.linearlayout_dialog_request_cancel) as View
                    val linearLayoutDeny =
                        customView.findViewById(R.id.linearlayout_dialog_deny) as View
                    val linearLayoutApprove =
                        customView.findViewById(R.id.linearlayout_dialog_approve) as View
                    val linearLayoutReport =
                        customView.findViewById(R.id.linearlayout_report) as View

                    textViewUserName.text = item.userName

                    if (item.isUserNameChanged()) {
                        textViewLoginUserName.visibility = View.VISIBLE
                        textViewLoginUserName.text = item.loginUserName
                    }

                    if (item.avatarUrl.isEmpty()) {
                        ImageUtils.displayRoundImageFromRes(
                            this,
                            R.drawable.usericon_default,
                            imageViewDialogIcon
                        )
                    } else {
                        ImageUtils.displayRoundImageFromUrl(
                            this,
                            item.avatarUrl,
                            imageViewDialogIcon
                        )
                    }

                    val friendList = PreferenceUtils.getFriendIds()
                    val deniedList = PreferenceUtils.getDeniedUserIds()
                    val requestingList = PreferenceUtils.getRequestingUserIds()
                    val waitingList = PreferenceUtils.getWaitingUserIds()
                    val blockedList = PreferenceUtils.getBlockedUserIds()
                    val declineList = PreferenceUtils.getDeclineUserIds()

                    // The block row is shown, with its listener, for users not in the blocked list.
                    if (!blockedList.contains(item.userId)) {
                        linearLayoutBlock.visibility = View.VISIBLE
                        linearLayoutBlock.setOnClickListener(
                            MemberBlockClickListener(
                                this,
                                item,
                                it
                            )
                        )
                    }

                    // Friends get the talk and remove-friend rows.
                    if (friendList.contains(item.userId)) {
                        linearLayoutTalk.visibility = View.VISIBLE
                        linearLayoutTalk.setOnClickListener(DirectMessageClickListener(this, item))
                        linearLayoutRemove.visibility = View.VISIBLE
                        linearLayoutRemove.setOnClickListener(
                            RemoveFriendClickListener(
                                this,
                                it,
                                item,
                                this
                            )
                        )
                    }

                    // Users in none of the five lists can be sent a friend request.
                    if (!friendList.contains(item.userId) &&
                        !waitingList.contains(item.userId) &&
                        !requestingList.contains(item.userId) &&
                        !deniedList.contains(item.userId) &&
                        !declineList.contains(item.userId)
                    ) {
                        linearLayoutRequest.visibility = View.VISIBLE
                        linearLayoutRequest.setOnClickListener(RequestFriendClickListener(this, item, it))
                    }

                    // Users only in the denied list, and not friends, waiting or requesting, see
                    // the already-requested row without a listener.
                    if (!friendList.contains(item.userId) &&
                        !waitingList.contains(item.userId) &&
                        !requestingList.contains(item.userId) &&
                        deniedList.contains(item.userId)
                    ) {
                        linearLayoutAlreadyRequest.visibility = View.VISIBLE
                    }

                    // Users in the waiting list can have the request cancelled.
                    if (waitingList.contains(item.userId)) {
                        linearLayoutRequestCancel.visibility = View.VISIBLE
                        linearLayoutRequestCancel.setOnClickListener(
                            CancelRequestClickListener(
                                this,
                                item,
                                it
                            )
                        )
                    }

                    // Users in the requesting list can be denied. The deny listener also receives
                    // the requesting and decline sets.
                    if (requestingList.contains(item.userId)) {
                        linearLayoutDeny.visibility = View.VISIBLE
                        linearLayoutDeny.setOnClickListener(
                            DenyRequestClickListener(
                                this,
                                item,
                                it,
                                requestingList,
                                declineList
                            )
                        )
                    }

                    // Users in either the requesting or the decline list can be approved.
                    if (requestingList.contains(item.userId) || declineList.contains(item.userId)) {
                        linearLayoutApprove.visibility = View.VISIBLE
                        linearLayoutApprove.setOnClickListener(
                            ApproveRequestClickListener(
                                this,
                                item,
                                it,
                                declineList
                            )
                        )
                    }

                    // Every profile dialog gets a report action.
                    linearLayoutReport.setOnClickListener(ReportUserClickListener(this, item, it))
                }
            }
    }

    /**
     * Sends a sticker by URL as a file message named "sticker" with data "STICKER". The long-click
     * and restore logic match on that data and name. No temporary message is appended, so the
     * sticker shows only after success.
     */
    internal fun sendSticker(url: String) {
        mChannel!!.sendFileMessage(url, "sticker",
           ".png", 0, "STICKER", "GENERAL_MESSAGE",
           object : BaseChannel.SendFileMessageHandler {
               override fun onSent(message: FileMessage?, e: SendBirdException?) {
                   e?.also {
                       it.printStackTrace()

                       if (it.code == 900080 ||
                           it.code == 400700) {

                           PreferenceUtils.addFailedMessages(mChannelUrl,
                               JsonPrimitive(Base64.encodeToString(
                                   message?.serialize(), Base64.NO_WRAP)).toString())

                           Hashtable<String, String>().apply {
                               put(message!!.requestId, channelAdapter.getTempFileMessageUri(message).toString())
                               PreferenceUtils.addFailedFileMessageUris(mChannelUrl, this)
                           }

                           mMessageCollection?.also { collection ->
                               collection.deleteMessage(message)
                           }

                           channelAdapter.apply {
                               removeSucceededMessages(listOf(message!!))
                               insertBlockFailedMessage(message!!)
                           }
                       } else {
                           // Errors other than the two block codes only show a toast. On every
                           // error, SyncManager is marked as set up on the application.
                           Toast.makeText(this@GroupChannelActivity, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                       }

                       (application as BaseApplication).run {
                           this.setSyncManagerSetup(true)
                       }
                       return
                   }
                   // On success the preview closes, the keyboard hides, the sticker is appended to
                   // the collection and a push goes out.
                   binding.linearlayoutStickerPreview.visibility = View.GONE
                   hideKeyboard()
                   mMessageCollection!!.appendMessage(message)
                   sendStickerNotification()
               }
           })
    }

    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Shows the stickers whose key matches the tab in a 4-column grid. A new adapter is built on
     * every tab switch.
     */
    override fun onStickerTabInteraction(key: String) {
        val filteredStickers: ArrayList<StickerListItem> = ArrayList()

        for (i in 0 until mStickerListItems.size) {
            if (mStickerListItems[i].key == key) {
                filteredStickers.add(mStickerListItems[i])
            }
        }

        val stickerColumnCount = 4

        binding.recyclerViewStickers.run {
            layoutManager = GridLayoutManager(
                this@GroupChannelActivity, stickerColumnCount)
            mStickerRecyclerAdapter = StickerRecyclerAdapter(
                this@GroupChannelActivity,
                filteredStickers)
            adapter = mStickerRecyclerAdapter
        }
    }

    internal fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    /**
     * Asks the server to create a call session for this channel. If that fails, isCalling is reset
     * so the user can try again. On success it sends the voice-call push and then opens the call
     * screen with the returned session ID and token.
     */
    private fun startVoiceCall() {
        ApiClient(this).createCall(mChannelUrl)
            .subscribe(BiConsumer { result, error ->
                error?.also {
                    it.printStackTrace()
                    isCalling = false
                    return@BiConsumer
                }

                result?.also {
                    val sessionId = it.getString("session_id")
                    val token = it.getString("token")
                    sendVoiceCallNotification(sessionId, token)
                    startOpenTokCall(sessionId, token, false)
                }
            })
    }

    /**
     * Same flow as startVoiceCall, with the video-call push and video enabled on the call screen.
     */
    private fun startVideoCall() {
        ApiClient(this).createCall(mChannelUrl)
            .subscribe(BiConsumer { result, error ->
                error?.also {
                    it.printStackTrace()
                    isCalling = false
                    return@BiConsumer
                }

                result?.also {
                    val sessionId = it.getString("session_id")
                    val token = it.getString("token")
                    sendVideoCallNotification(sessionId, token)
                    startOpenTokCall(sessionId, token, true)
                }
            })
    }

    /**
     * The call peer is the first member who is not the current user, or an empty string when no
     * such member exists. The result comes back under INTENT_REQUEST_OPENTOK for the call-result
     * message.
     */
    private fun startOpenTokCall(sessionId: String, token: String, isVideo: Boolean) {
        val intent = OpenTokActivity.createCallIntent(
            this,
            sessionId,
            token,
            mChannelUrl!!,
            isVideo,
            mChannel?.members?.firstOrNull {
                it.userId != PreferenceUtils.getUserId()
            }?.userId ?: ""
        )

        startActivityForResult(intent, INTENT_REQUEST_OPENTOK)
    }

    /**
     * Opens the call screen for an answered call using the stored channel URL and the callUserId
     * set by fetchChannel. It starts without a result request, so answered calls post no result
     * message.
     */
    private fun startOpenTokCallReceived(sessionId: String, token: String, isVideo: Boolean) {
        val intent = OpenTokActivity.createReceivingIntentFromFront(
            this@GroupChannelActivity,
            sessionId,
            token,
            PreferenceUtils.getCallDataChannelUrl(),
            isVideo,
            callUserId
        )

        startActivity(intent)
    }

    /**
     * Collects every member except the current user as push recipients. It requires mChannel to be
     * loaded.
     */
    private fun getUserIdsForNotification(): ArrayList<String> {
        val userIds = arrayListOf<String>()
        mChannel!!.members.forEach {
            if (PreferenceUtils.getUserId() != it.userId) {
                userIds.add(it.userId)
            }
        }

        return userIds
    }

    internal fun sendMessageNotification() {
        PushClient(this)
            .message(getUserIdsForNotification(), mChannelUrl)
            .subscribe(PushNotificationErrorLogger)
    }

    private fun sendImageNotification() {
        PushClient(this)
            .messageImage(getUserIdsForNotification(), mChannelUrl)
            .subscribe(PushNotificationErrorLogger)
    }

    private fun sendStickerNotification() {
        PushClient(this)
            .messageSticker(getUserIdsForNotification(), mChannelUrl)
            .subscribe(PushNotificationErrorLogger)
    }

    private fun sendVideoNotification() {
        PushClient(this)
            .messageVideo(getUserIdsForNotification(), mChannelUrl)
            .subscribe(PushNotificationErrorLogger)
    }

    /**
     * The voice-call push is skipped when the other member is blocked or blocking, but
     * startVoiceCall still opens the call screen.
     */
    private fun sendVoiceCallNotification(sessionId: String, token: String) {

        if (isBlockedOrBlocking()) {
            return
        }

        PushClient(this)
            .voiceCall(getUserIdsForNotification(), mChannelUrl, sessionId, token)
            .subscribe(PushNotificationErrorLogger)
    }

    private fun sendVideoCallNotification(sessionId: String, token: String) {

        if (isBlockedOrBlocking()) {
            return
        }

        PushClient(this)
            .videoCall(getUserIdsForNotification(), mChannelUrl, sessionId, token)
            .subscribe(PushNotificationErrorLogger)
    }

    /**
     * Checks only the first member who is not the current user and returns that member's block
     * state. Later members are never checked.
     */
    private fun isBlockedOrBlocking(): Boolean {
        mChannel!!.members.forEach {
            if (it.userId != PreferenceUtils.getUserId()) {
                return (it.isBlockedByMe || it.isBlockingMe)
            }
        }

        return false
    }

    /**
     * Reloads friend status and saves it as ID sets in preferences. Status 1 goes to waiting, 2 to
     * friends and 3 to denied, and other statuses are dropped. The blocked-user query runs at the
     * same time, independent of this request.
     */
    internal fun updateFriendStatus() {
        FriendDataSource.list()
            .subscribe(Consumer {
                val waitingList = HashSet<String>()
                val friendList = HashSet<String>()
                val deniedList = HashSet<String>()
                val requestingList = HashSet<String>()

                it.data.friends.forEach { friend ->
                    when(friend.friendStatusId) {
                        1 -> waitingList.add("${friend.friend.id}")
                        2 -> friendList.add("${friend.friend.id}")
                        3 -> deniedList.add("${friend.friend.id}")
                        else -> {}
                    }
                }

                it.data.requestingUser.forEach { user ->
                    requestingList.add("${user.user.id}")
                }

                PreferenceUtils.setWaitingUserIds(waitingList)
                PreferenceUtils.setFriendIds(friendList)
                PreferenceUtils.setDeniedUserIds(deniedList)
                PreferenceUtils.setRequestingUserIds(requestingList)

                // Finishing waits for this list to be saved, so a hidden direct-message channel
                // closes only after the friend data is refreshed.
                if (shouldFinish) {
                    finish()
                }
            }, LogErrorConsumer)

        SendBird.createBlockedUserListQuery()
            .next(SaveBlockedUserIdsHandler)
    }

    /**
     * Shows the incoming-call dialog and replaces any dialog already showing. It cannot be
     * cancelled by touch or back, and autoDismiss is off, so each button closes the dialog itself.
     */
    private fun showCallDialog(callUserId: String, callUserName: String) {

        callDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                callDialog = null
            }
        }

        callDialog = MaterialDialog.Builder(this)
            .canceledOnTouchOutside(false)
            .cancelable(false)
            .autoDismiss(false)
            .title(if (PreferenceUtils.getCallDataIsVideo()) {
                getString(R.string.video_call_dialog_title, callUserName)
            } else {
                getString(R.string.voice_call_dialog_title, callUserName)
            })
            .content(R.string.call_dialog_message)
            .positiveText("OK")
            .negativeText("NG")
            .onPositive { dialog, action ->
                callDialog?.dismiss()
                this.requestOpenTokPermissionsForReceived()
            }
            .onNegative { dialog, action ->
                val callChannelUrl = PreferenceUtils.getCallDataChannelUrl()
                removeCallNotification()

                // The NG button is disabled before the deny request, so it cannot send the deny
                // twice.
                dialog.getActionButton(DialogAction.NEGATIVE).isEnabled = false

                callDialog?.dismiss()
                callDialog = null

                PushClient(this@GroupChannelActivity).also {
                    val deniedUserId = arrayListOf<String>()
                    deniedUserId.add(callUserId)

                    it.callDeny(deniedUserId, callChannelUrl)
                        .subscribe(CallDenySuccessConsumer(dialog), CallDenyErrorConsumer(dialog))
                }
            }
            .build().also {
                it.show()
            }
    }

    /**
     * Looks up the call's channel. If call notifications are stored and the peer is not blocked,
     * the answer dialog is shown. If the peer is blocked, the call is denied automatically and its
     * notifications are removed. Otherwise nothing happens.
     */
    private fun fetchChannel(channelUrl: String) {
        GroupChannel.getChannel(channelUrl, object : GroupChannel.GroupChannelGetHandler {
            override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                e?.also {
                    it.printStackTrace()
                    return
                }

                channel!!.run {
                    var name = ""
                    var isBlockMember = false

                    // Every member who is not the current user overwrites these values, so in a
                    // group the last such member wins.
                    for (i in 0 until channel.members.size) {
                        if (channel.members[i].userId != PreferenceUtils.getUserId()) {
                            callUserId = channel.members[i].userId
                            name = channel.members[i].nickname
                            isBlockMember = channel.members[i].isBlockingMe || channel.members[i].isBlockedByMe
                        }
                    }
                    val callNotificationIds = PreferenceUtils.getCallNotificationIds()
                    if (callNotificationIds.isNotEmpty() && !isBlockMember) {
                        showCallDialog(callUserId, name)
                    } else if (isBlockMember) {
                        callDialog = null

                        PushClient(this@GroupChannelActivity).also {
                            val deniedUserId = arrayListOf<String>()
                            deniedUserId.add(callUserId)

                            it.callDeny(deniedUserId, PreferenceUtils.getCallDataChannelUrl())
                                .subscribe(FetchChannelSuccessConsumer, FetchChannelErrorConsumer)
                        }
                        removeCallNotification()
                    }
                }
            }
        })
    }


    /**
     * Cancels each stored notification ID, converting it from string to Int, then clears all
     * stored call data.
     */
    private fun removeCallNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        PreferenceUtils.getCallNotificationIds()?.also {
            it.forEach {
                notificationManager.cancel(it.toInt())
            }

            PreferenceUtils.removeCallData()
        }
    }

    /**
     * Codes 301 to 306 identify activity results and 13 to 17 identify permission requests.
     * onActivityResult and onRequestPermissionsResult branch on them.
     */
    companion object {

        internal val LOG_TAG = GroupChannelActivity::class.java.simpleName

        private const val EXTRA_GROUP_CHANNEL_URL = "GROUP_CHANNEL_URL"
        private const val STATE_CHANNEL_URL = "STATE_CHANNEL_URL"

        private const val EXTRA_GROUP_TITLE = "EXTRA_GROUP_TITLE"

        private const val EXTRA_GROUP_CUSTOM_TYPE = "GROUP_CUSTOM_TYPE"

        private const val INTENT_REQUEST_CHOOSE_MEDIA = 301

        private const val INTENT_REQUEST_CAMERA = 302

        private const val INTENT_REQUEST_CHOOSE_BACKGROUND_MEDIA = 303

        private const val INTENT_REQUEST_PREVIEW = 304

        private const val INTENT_REQUEST_OPENTOK = 305

        private const val INTENT_REQUEST_INVITE_MEMBER = 306

        private const val PERMISSION_WRITE_EXTERNAL_STORAGE = 13

        private const val REQUEST_PERMISSION_SETTING = 14

        private const val RC_VIDEO_APP_PERM = 15

        private const val RC_VOICE_CALL_APP_PERM = 16

        private const val RECEIVED_CALL = 17

        /**
         * Shares its ID with code that registers a connection handler, and onPause removes the
         * handler under this ID.
         */
        internal var CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT"
        private var CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_CHAT"

        /**
         * Read from the call screen's result to tell an answered call from an outgoing one.
         */
        private const val EXTRA_CALL_DATA_IS_RECEIVED = "EXTRA_CALL_DATA_IS_RECEIVED"
        const val EXTRA_CALL_RESULT_IS_CONNECTED = "EXTRA_CALL_RESULT_IS_CONNECTED"
        const val EXTRA_CALL_RESULT_IS_DENIED = "EXTRA_CALL_RESULT_IS_DENIED"
        const val EXTRA_CALL_RESULT_IS_VIDEO = "EXTRA_CALL_RESULT_IS_VIDEO"

        /**
         * Supplies the three extras the screen reads. The custom type and title must be present,
         * because onCreateOptionsMenu and the preview branches read them with !!.
         */
        fun createIntent(context: Context, title: String, customType: String, channelUrl: String): Intent {
            return Intent(context, GroupChannelActivity::class.java).apply {
                putExtra(EXTRA_GROUP_TITLE, title)
                putExtra(EXTRA_GROUP_CUSTOM_TYPE, customType)
                putExtra(EXTRA_GROUP_CHANNEL_URL, channelUrl)
            }
        }
    }
}
