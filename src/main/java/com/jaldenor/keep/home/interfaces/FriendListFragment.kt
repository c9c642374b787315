package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.home.model.FriendListItem
import com.jaldenor.keep.source.remote.FriendDataSource
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.sendbird.android.UserMessageParams
import com.sendbird.syncmanager.SendBirdSyncManager
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import org.json.JSONObject

class FriendListFragment {
    companion object {
        /**
         * Orders messages by createdAt, oldest first: createdAt 100 against 200 gives -1, so 100
         * sorts ahead. Equal timestamps compare as 0, so their order is left to the sort.
         */
        val LastMessageComparator = Comparator { o1: BaseMessage, o2: BaseMessage ->
            val o1TimeStamp = o1.createdAt
            val o2TimeStamp = o2.createdAt

            when {
                o1TimeStamp < o2TimeStamp -> -1
                o1TimeStamp == o2TimeStamp -> 0
                else -> 1
            }
        }
    }



    private class OnClickRequestedRow1(val fragment: FriendListFragment, val item: FriendListItem, val safeContext: Context, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            // userId is held as a String but the friend API takes an Int. A non-numeric id throws
            // before anything is subscribed.
            FriendDataSource.acceptRequest(item.userId.toInt()).subscribe(OnClickRequestedRow1Action(this), OnClickRequestedRow1Error(this))
        }
    }

    private class OnClickRequestedRow1Action(val outer: OnClickRequestedRow1) : Action {

        override fun run() {
            // With isDistinct true, the existing direct channel between these two users is reused
            // rather than duplicated. The result only matters on error, and the toast and refresh
            // below do not wait for it.
            GroupChannel.createChannelWithUserIds(arrayListOf(outer.item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", OnClickRequestedRow1Handler)
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.approve), Toast.LENGTH_LONG).show()
            // Every outcome resets isCellClickable, success or error, or the list stays
            // untappable.
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
            outer.fragment.refreshView()
        }
    }

    private object OnClickRequestedRow1Handler : GroupChannel.GroupChannelCreateHandler {

        override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
            if(e != null) {
                e.printStackTrace()
                return
            }
        }
    }

    private class OnClickRequestedRow1Error(val outer: OnClickRequestedRow1) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            // On failure nothing changed on the server, so the list is not refreshed.
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }

    private class OnClickRequestedRow2(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            FriendDataSource.blockFriend(item.userId.toInt()).subscribe(OnClickRequestedRow2Action(this), OnClickRequestedRow2Error(this))
        }
    }

    private class OnClickRequestedRow2Action(val outer: OnClickRequestedRow2) : Action {

        override fun run() {
            outer.dialog.dismiss()
            outer.fragment.blockUserWithUserId(outer.item.userId)
        }
    }

    private class OnClickRequestedRow2Error(val outer: OnClickRequestedRow2) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }

    private class OnClickRequestedRow3(val fragment: FriendListFragment, val item: FriendListItem, val safeContext: Context, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            FriendDataSource.denyRequest(item.userId.toInt()).subscribe(OnClickRequestedRow3Action(this), OnClickRequestedRow3Error(this))
        }
    }

    private class OnClickRequestedRow3Action(val outer: OnClickRequestedRow3) : Action {

        override fun run() {
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.deny), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
            outer.fragment.refreshView()
        }
    }

    private class OnClickRequestedRow3Error(val outer: OnClickRequestedRow3) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            outer.dialog.dismiss()
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
        }
    }

    private class OnClickFriendIcon1(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            FriendDataSource.blockFriend(item.userId.toInt()).subscribe(OnClickFriendIcon1Action(this), OnClickFriendIcon1Error(this))
        }
    }

    private class OnClickFriendIcon1Action(val outer: OnClickFriendIcon1) : Action {

        override fun run() {
            outer.dialog.dismiss()
            outer.fragment.blockUserWithUserId(outer.item.userId)
        }
    }

    private class OnClickFriendIcon1Error(val outer: OnClickFriendIcon1) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }

    private class OnClickFriendIcon2(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            // The dialog closes at once. Opening the channel happens later, in the handler.
            GroupChannel.createChannelWithUserIds(arrayListOf(item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", OnClickFriendIcon2Handler(this))
            this.dialog.dismiss()
        }
    }

    private class OnClickFriendIcon2Handler(val outer: OnClickFriendIcon2) : GroupChannel.GroupChannelCreateHandler {

        override fun onResult(groupChannel: GroupChannel?, e: SendBirdException?) {
            // Cells are re-enabled before the error check, so a failed creation still unlocks the
            // list.
            outer.fragment.isCellClickable = true
            if (e != null) {
                return
            }
            // The non-null assertion relies on SendBird supplying a channel whenever no exception
            // is given.
            outer.fragment.enterGroupChannel(outer.item.title, groupChannel!!.customType, groupChannel.url)
        }
    }

    private class OnClickFriendIcon3(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog, val safeContext: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            FriendDataSource.removeFriend(item.userId.toInt()).subscribe(OnClickFriendIcon3Action(this), OnClickFriendIcon3Error(this))
        }
    }

    private class OnClickFriendIcon3Action(val outer: OnClickFriendIcon3) : Action {

        override fun run() {
            // Removal runs as a strict chain: server removal, then the distinct channel, then a
            // "channel_deleted" message, then hiding, then the push update. Each step starts only
            // after the previous one succeeds.
            GroupChannel.createChannelWithUserIds(arrayListOf(outer.item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", OnClickFriendIcon3CreateHandler(this))
        }
    }

    private class OnClickFriendIcon3CreateHandler(val outer: OnClickFriendIcon3Action) : GroupChannel.GroupChannelCreateHandler {

        override fun onResult(groupChannel: GroupChannel?, e: SendBirdException?) {
            // If the channel cannot be fetched, the chain stops here with the friend already
            // removed on the server. The row and dialog are released, but the list is not
            // refreshed.
            if (e != null) {
                outer.outer.fragment.isCellClickable = true
                outer.outer.dialog.dismiss()
                return
            }

            // customType and data tag this as the deletion notice. The message body carries the
            // same marker.
            val params = UserMessageParams()
            params.customType = "GENERAL_MESSAGE"
            params.data = "channel_deleted"
            params.message = "channel_deleted"

            groupChannel!!.sendUserMessage(params, OnClickFriendIcon3SendHandler(this, groupChannel))
        }
    }

    private class OnClickFriendIcon3SendHandler(val outer: OnClickFriendIcon3CreateHandler, private val groupChannel: GroupChannel) : BaseChannel.SendUserMessageHandler {

        override fun onSent(userMessage: UserMessage, e: SendBirdException?) {
            if (e != null) {
                Log.e("LALA", e.toString())
                return
            }

            // With SendBird, the first flag hides earlier messages and the second lets the channel
            // reappear when a new message arrives. The notice is sent before hiding so the other
            // member still receives it.
            groupChannel.hide(true, true, OnClickFriendIcon3HideHandler(this))
        }
    }

    private class OnClickFriendIcon3HideHandler(val outer: OnClickFriendIcon3SendHandler) : GroupChannel.GroupChannelHideHandler {

        override fun onResult(e: SendBirdException?) {
            if (e != null) {
                e.printStackTrace()
                // Four hops reach OnClickFriendIcon3: send handler, create handler, action, then
                // the row itself. The update consumer below needs five.
                outer.outer.outer.outer.fragment.isCellClickable = true
                outer.outer.outer.outer.dialog.dismiss()
                return
            }

            val userIds = arrayListOf(outer.outer.outer.outer.item.userId)
            val pushClient = PushClient(outer.outer.outer.outer.fragment.context)
            // A BiConsumer is given either the result or the error, so the cleanup after the
            // if/else runs on both outcomes.
            pushClient.updateFriend(userIds).subscribe(OnClickFriendIcon3UpdateConsumer(this))
        }
    }

    private class OnClickFriendIcon3UpdateConsumer(val outer: OnClickFriendIcon3HideHandler) : BiConsumer<JSONObject, Throwable> {

        override fun accept(jsonObject: JSONObject?, throwable: Throwable?) {
            if (throwable != null) {
                throwable.printStackTrace()
            } else {
                Toast.makeText(outer.outer.outer.outer.outer.safeContext, outer.outer.outer.outer.outer.safeContext.getString(R.string.remove_friend), Toast.LENGTH_LONG).show()
            }
            // The sync cache is cleared whether or not the push update failed, so the refreshed
            // list does not show the removed friend's channel from cache.
            SendBirdSyncManager.getInstance().clearCache()

            outer.outer.outer.outer.outer.fragment.isCellClickable = true
            outer.outer.outer.outer.outer.dialog.dismiss()
            outer.outer.outer.outer.outer.fragment.refreshView()
        }
    }

    private class OnClickFriendIcon3Error(val outer: OnClickFriendIcon3) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }
}
