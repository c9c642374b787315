package com.jaldenor.keep.groupchannel.interfaces

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R
import com.jaldenor.keep.extension.isDirectMessage
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.sendbird.syncmanager.FailedMessageEventActionReason
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.MessageEventAction
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.CompletionHandler
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler
import com.sendbird.syncmanager.handler.MessageCollectionHandler
import io.reactivex.functions.Consumer
import org.json.JSONObject

/**
 * Stack traces are only printed; no other handling is done when fetching stickers fails.
 */
internal object FetchStickerErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}

/**
 * Stored call data is removed on success and on failure alike, so it never outlives one channel
 * fetch.
 */
internal object FetchChannelSuccessConsumer : Consumer<JSONObject> {
    override fun accept(result: JSONObject) {
        PreferenceUtils.removeCallData()
    }
}

internal object FetchChannelErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        PreferenceUtils.removeCallData()
    }
}

internal object CheckTokenSuccessConsumer : Consumer<JSONObject> {
    override fun accept(result: JSONObject) {
    }
}

internal object CheckTokenErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}

/**
 * Returning true consumes the long press, so no further long-click handling runs for this view.
 */
internal object InitViewLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return true
    }
}

internal class InitViewTextWatcher : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
}

private class FetchInitialMessagesRefreshHandler : GroupChannel.GroupChannelRefreshHandler {
    override fun onResult(e: SendBirdException?) {
    }
}

private class CreateMessageCollectionChannelHandler(
    private val activity: GroupChannelActivity,
    private val channelUrl: String?
) : GroupChannel.GroupChannelGetHandler {
    /**
     * Either branch creates a collection only while none exists, so a late second callback leaves
     * the current collection and its handler in place.
     */
    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
        if (e != null) {
            // Channel lookup failed: build the collection from the channel URL instead
            MessageCollection.create(
                channelUrl,
                activity.mMessageFilter,
                activity.mLastRead,
                object : MessageCollectionCreateHandler {
                    override fun onResult(collection: MessageCollection?, e: SendBirdException?) {
                        if (e == null) {
                            // Skipping when a collection already exists avoids fetching initial
                            // messages twice and attaching a second handler.
                            if (activity.mMessageCollection == null) {
                                activity.mMessageCollection = collection
                                activity.mMessageCollection?.setCollectionHandler(activity.mMessageCollectionHandler)
                                activity.mChannel = activity.mMessageCollection!!.channel
                                activity.runOnUiThread {
                                    // The adapter is touched on the UI thread because this
                                    // callback may arrive on another thread.
                                    activity.channelAdapter.setChannel(activity.mChannel!!)
                                }
                                activity.fetchInitialMessages()
                                activity.refreshMemberAvatarOnMenu()
                            }
                        } else {
                            // When the collection cannot be created either, the screen closes
                            // after one second. Handler() binds to the looper of the calling
                            // thread.
                            Handler().postDelayed({
                                activity.onBackPressed()
                            }, 1000L)
                        }
                    }
                }
            )
        } else {
            // mChannel must be set before the collection is built, since later steps read it
            // through activity.mChannel.
            activity.mChannel = channel
            activity.channelAdapter.setChannel(activity.mChannel!!)
            if (activity.mMessageCollection == null) {
                activity.mMessageCollection = MessageCollection(
                    channel,
                    activity.mMessageFilter,
                    activity.mLastRead
                )
                activity.mMessageCollection?.setCollectionHandler(activity.mMessageCollectionHandler)
                activity.fetchInitialMessages()
                activity.refreshMemberAvatarOnMenu()
            }
        }
    }
}

private class MemberBlockClickListener(
    private val activity: GroupChannelActivity,
    private val item: MemberListItem,
    private val profileDialog: MaterialDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SendBird.blockUserWithUserId(
            item.userId,
            object : SendBird.UserBlockHandler {
                override fun onBlocked(user: User?, e: SendBirdException?) {
                    // The profile dialog is dismissed whether blocking succeeds or fails.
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
                        activity.updateFriendStatus()
                        profileDialog.dismiss()
                    }
                }
            }
        )
    }
}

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
        activity.runOnUiThread {
            // When a deleted direct-message channel is detected, adapter updates for this batch
            // are skipped entirely.
            if (messages.finishIfChannelDeleted()) return@runOnUiThread
            if (action != null) {
                when (action) {
                    MessageEventAction.INSERT -> {
                        activity.channelAdapter.insertSucceededMessages(messages)
                        // Newly inserted messages are marked read at once because the channel is
                        // on screen.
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

        // This runs on the callback thread, outside runOnUiThread, and still runs for batches
        // skipped by the deletion check.
        activity.updateLastSeenTimestamp(messages)
    }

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
                        // Only a failed resend updates failed messages; UPDATE events with any
                        // other reason are ignored.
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

    override fun onMessageEvent(
        collection: MessageCollection,
        messages: List<BaseMessage>,
        action: MessageEventAction
    ) {
    }

    // Hides a direct-message channel once a "channel_deleted" message arrives in it
    private fun List<BaseMessage>.finishIfChannelDeleted(): Boolean {
        // Returns false when mChannel is null or not a direct message. Otherwise it stops at the
        // first "channel_deleted" message and returns true right away, before the hide request
        // completes.
        return activity.mChannel?.takeIf { it.isDirectMessage() }?.let { channel ->
            forEach { message ->
                val userMessage = message as? UserMessage
                if (userMessage?.data == "channel_deleted") {
                    channel.hide(true, true, object : GroupChannel.GroupChannelHideHandler {
                        override fun onResult(e: SendBirdException?) {
                            // On a hide error, shouldFinish, the cache and the friend status all
                            // stay unchanged.
                            if (e != null) {
                                e.printStackTrace()
                                return
                            }

                            // mChannel is re-read here because it may have changed while the hide
                            // request was running.
                            activity.shouldFinish = activity.mChannel?.isDirectMessage() ?: false

                            // The sync cache is cleared after a successful hide, so the hidden
                            // channel is not served from local data.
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

private class FetchInitialMessagesSucceededHandler(
    private val activity: GroupChannelActivity
) : CompletionHandler {
    /**
     * The steps run in order: succeeded messages in the NEXT direction, then failed messages, then
     * the scroll. Each step continues whatever e holds.
     */
    override fun onCompleted(e: SendBirdException?) {
        activity.mMessageCollection?.fetchSucceededMessages(
            MessageCollection.Direction.NEXT, object : CompletionHandler {
                override fun onCompleted(e: SendBirdException?) {
                    activity.mMessageCollection?.fetchFailedMessages(object : CompletionHandler {
                        override fun onCompleted(e: SendBirdException?) {
                            activity.runOnUiThread {
                                activity.channelAdapter.markAllMessagesAsRead()
                                if (activity.mLayoutManager != null) {
                                    // The offset is half the list height. With a height of 1200
                                    // px, the last-read item is placed 600 px below the top.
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
