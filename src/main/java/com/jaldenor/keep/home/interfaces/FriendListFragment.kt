package com.jaldenor.keep.home.interfaces

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.databinding.FragmentFriendListBinding
import com.jaldenor.keep.extension.isCall
import com.jaldenor.keep.extension.isDirectMessage
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.home.model.FriendListItem
import com.jaldenor.keep.home.model.FriendStatus
import com.jaldenor.keep.jpush.Logger
import com.jaldenor.keep.source.remote.FriendDataSource
import com.jaldenor.keep.source.remote.entity.FriendList
import com.jaldenor.keep.utils.DateUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.Member
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.sendbird.android.UserMessageParams
import com.sendbird.syncmanager.SendBirdSyncManager

import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

import org.json.JSONObject

/**
 * Shows the user's friends, incoming requests, pending and declined users as one grouped list, and
 * keeps last-message previews current while the fragment is resumed.
 */
class FriendListFragment : Fragment(), FriendListAdapter.OnItemListener {

    private lateinit var binding: FragmentFriendListBinding
    private lateinit var adapter: FriendListAdapter

    internal var isCellClickable = true

    companion object {
        // Channel list limit on a single query
        private const val CHANNEL_LIST_LIMIT = 100
        private const val USER_LIST_LIMIT = 100
        private const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_FRIEND_LIST"

        fun newInstance(): FriendListFragment {
            return FriendListFragment()
        }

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

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // When dy is 0 the FAB is left as it is.
            if (dy > 0) {
                (activity as? HomeActivity)?.hideFab()
            } else if (dy < 0) {
                (activity as? HomeActivity)?.showFab()
            }
        }
    }

    private val mFriendRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_friend_list, container, false)
        retainInstance = true
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // The receiver and the handler below are attached only between onResume and onPause, so
        // broadcasts and SendBird events while paused are missed. refreshView at the end of
        // onResume catches up.
        activity?.let { LocalBroadcastManager.getInstance(it.applicationContext).registerReceiver(mFriendRefreshReceiver, IntentFilter("FRIEND_REFRESH")) }
        binding.recyclerFriendList.addOnScrollListener(scrollListener)
        addSendBirdHandler()
        refreshView()
        // Resetting here releases a click lock that was left set while another screen was in
        // front.
        isCellClickable = true
    }

    override fun onPause() {
        activity?.let { LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(mFriendRefreshReceiver) }
        binding.recyclerFriendList.removeOnScrollListener(scrollListener)
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
        super.onPause()
    }

    private fun initView() {
        val context = this.context ?: return
        adapter = context.let { FriendListAdapter(it, this) }
        binding.recyclerFriendList.apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = this@FriendListFragment.adapter
            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL).apply {
                ContextCompat.getDrawable(context, R.drawable.list_divider)?.let { setDrawable(it) }
            })
        }

        binding.swipeLayoutFriendList.setColorSchemeResources(R.color.colorAccent)
        binding.swipeLayoutFriendList.setOnRefreshListener {
            binding.swipeLayoutFriendList.isRefreshing = true
            refreshView()
        }
    }

    /**
     * The refresh chain runs in this order: blocked users, friend list, direct channels, SendBird
     * avatars, then the adapter. Each step starts only from the previous step's callback. Any
     * error stops the spinner and leaves the shown list unchanged.
     */
    internal fun refreshView() {
        fetchBlockedUsers()
    }

    private fun fetchBlockedUsers() {
        val query = SendBird.createBlockedUserListQuery()
        query.next { userList, e ->
            if (e != null) {
                binding.swipeLayoutFriendList.isRefreshing = false
                return@next
            }

            val blockedUserIds = userList.map { it.userId }.toSet()
            // This must be saved before fetchFriendList, because createFriendListItems reads the
            // blocked IDs back from preferences to drop blocked users.
            PreferenceUtils.setBlockedUserIds(blockedUserIds)

            fetchFriendList()
        }
    }

    private fun fetchFriendList() {
        FriendDataSource.list().subscribe({
            val friendListItems = createFriendListItems(it)
            setFriendItemsByChannels(friendListItems)
        }, {
            binding.swipeLayoutFriendList.isRefreshing = false
            it.printStackTrace()
        })
    }

    /**
     * Reads only the first CHANNEL_LIST_LIMIT (100) unhidden direct-message channels. Friends
     * whose channel falls beyond that keep an empty preview. The items are updated in place.
     */
    private fun setFriendItemsByChannels(friendListItems: List<FriendListItem>) {
        val query = GroupChannel.createMyGroupChannelListQuery().apply {
            setCustomTypesFilter(listOf("DIRECT_MESSAGE"))
            setHiddenChannelFilter(GroupChannelListQuery.HiddenChannelFilter.UNHIDDEN)
            setLimit(CHANNEL_LIST_LIMIT)
        }
        query.next { channels, e ->
            if (e != null) {
                binding.swipeLayoutFriendList.isRefreshing = false
                return@next
            }
            // If the fragment is detached, this returns without stopping the spinner or showing
            // anything.
            val context = this.context ?: return@next

            for (channel in channels) {
                if (!channel.isDirectMessage()) continue
                val member = channel.members.extractFriendMember() ?: continue
                // Channels whose partner is not in the list are skipped.
                val friendListItem = friendListItems.firstOrNull { it.userId == member.userId } ?: continue
                channel.lastMessage?.run {
                    // A locally stored failed message replaces the server's last message when it
                    // is newer.
                    friendListItem.lastMessage = fetchLastMessage(getLastMessage(channel.url, this))
                    friendListItem.updatedAt = DateUtils(context).formatReceivedAt(this.createdAt)
                }
                friendListItem.unreadCount = channel.unreadMessageCount
                // This avatar may be overwritten by the application-user query that follows.
                friendListItem.avatarUrl = member.profileUrl
            }

            setUserIconBySendBirdUsers(friendListItems)
        }
    }

    /**
     * Only one page of USER_LIST_LIMIT (100) users is read, so users past it keep their previous
     * avatar. The ID filter comes from the sets that createFriendListItems just saved.
     */
    private fun setUserIconBySendBirdUsers(friendListItems: List<FriendListItem>) {
        val query = SendBird.createApplicationUserListQuery().apply {
            setLimit(USER_LIST_LIMIT)
            setUserIdsFilter(listOf(
                    PreferenceUtils.getFriendIds(),
                    PreferenceUtils.getRequestingUserIds(),
                    PreferenceUtils.getWaitingUserIds(),
                    PreferenceUtils.getDeclineUserIds()
            ).flatten())
        }
        query.next { users, e ->
            if (e != null) {
                binding.swipeLayoutFriendList.isRefreshing = false
                return@next
            }
            users.forEach { sendBirdUser ->
                friendListItems.firstOrNull { it.userId == sendBirdUser.userId }?.run {
                    avatarUrl = sendBirdUser.profileUrl
                }
            }
            showFriendListItems(friendListItems)
        }
    }

    private fun showFriendListItems(friendListItems: List<FriendListItem>) {
        binding.swipeLayoutFriendList.isRefreshing = false
        adapter.replaceBasicListItem(friendListItems)
    }

    /**
     * Builds a flat list of four groups: requests, friends, pending approval and declined. Each
     * group starts with a header item whose second argument is that group's size, and the header
     * appears even when the group is empty. For example, 2 requests, 3 friends, 0 pending and 1
     * declined give 10 items: H(2), r, r, H(3), f, f, f, H(0), H(1), d. With no context it returns
     * an empty list and writes no preferences.
     */
    private fun createFriendListItems(friendList: FriendList): List<FriendListItem> {
        val context = this.context ?: return mutableListOf()
        val friendListItems = mutableListOf<FriendListItem>()
        val waitingItems = mutableListOf<FriendListItem>()
        val deniedIds = mutableSetOf<String>()
        val requestingItems = mutableListOf<FriendListItem>()
        val declinedItems = mutableListOf<FriendListItem>()
        val blockedUserIds = PreferenceUtils.getBlockedUserIds()

        for (friendWrapper in friendList.data.friends) {
            val friend = friendWrapper.friend
            if (blockedUserIds.contains(friend.id.toString())) {
                continue
            }
            // 1: waiting, 2: approved, 3: denied
            when (friendWrapper.friendStatusId) {
                1 -> waitingItems.add(FriendListItem(friend.userName, userId = "${friend.id}", avatarUrl = friend.avatarUrl, friendStatus = FriendStatus.WAITING, loginUserName = friend.loginUserName))
                2 -> friendListItems.add(FriendListItem(friend.userName, userId = "${friend.id}", unreadCount = 0, lastMessage = "", updatedAt = "", avatarUrl = friend.avatarUrl, friendStatus = FriendStatus.FRIEND, loginUserName = friend.loginUserName))
                3 -> {
                    deniedIds.add("${friend.id}")
                    waitingItems.add(FriendListItem(friend.userName, userId = "${friend.id}", avatarUrl = friend.avatarUrl, friendStatus = FriendStatus.DENIED, loginUserName = friend.loginUserName))
                }
            }
        }

        for (requestingUser in friendList.data.requestingUser) {
            val user = requestingUser.user
            if (blockedUserIds.contains(user.id.toString())) {
                continue
            }
            requestingItems.add(FriendListItem(user.userName, userId = "${user.id}", avatarUrl = user.avatarUrl, friendStatus = FriendStatus.REQUESTED, loginUserName = user.loginUserName))
        }

        for (requestingUser in friendList.data.deniedRequestUser) {
            if (blockedUserIds.contains(requestingUser.user.id.toString())) {
                continue
            }
            declinedItems.add(FriendListItem(requestingUser.user.userName, userId = "${requestingUser.user.id}", avatarUrl = requestingUser.user.avatarUrl, friendStatus = FriendStatus.DECLINE, loginUserName = ""))
        }

        val newRequestedUserIds = requestingItems.map { it.userId }.toSet()
        val requestingUserIds = PreferenceUtils.getRequestingUserIds()
        // This is the symmetric difference between the new and stored requesting IDs, so requests
        // that appeared or disappeared lose their "checked" mark. For example, stored {a, b} and
        // new {b, c} clear a and c. It must run before setRequestingUserIds below overwrites the
        // stored set.
        val removeNewFriendRequestUserIds = (newRequestedUserIds.filterNot { requestingUserIds.contains(it) }) +
                (requestingUserIds.filterNot { newRequestedUserIds.contains(it) })
        removeNewFriendRequestUserIds.forEach {
            PreferenceUtils.removeCheckedNewFriendRequest(it)
        }

        // These ID sets are read again by setUserIconBySendBirdUsers to filter the user query, so
        // they must be saved before the chain continues.
        PreferenceUtils.setWaitingUserIds(waitingItems.map { it.userId }.toSet())
        PreferenceUtils.setFriendIds(friendListItems.map { it.userId }.toSet())
        PreferenceUtils.setDeniedUserIds(deniedIds)
        PreferenceUtils.setRequestingUserIds(requestingItems.map { it.userId }.toSet())
        PreferenceUtils.setDeclineUserIds(declinedItems.map { it.userId }.toSet())

        // Headers are inserted only after the ID sets are saved, so no header ends up in them.
        // Each size is taken before its own header is added.
        requestingItems.add(0, FriendListItem(context.getString(R.string.requests), "${requestingItems.size}"))
        friendListItems.add(0, FriendListItem(context.getString(R.string.friend), "${friendListItems.size}"))
        waitingItems.add(0, FriendListItem(context.getString(R.string.pending_approval), "${waitingItems.size}"))
        declinedItems.add(0, FriendListItem(context.getString(R.string.deny), "${declinedItems.size}"))

        // Requests, friends, pending approval, declined
        return listOf(requestingItems, friendListItems, waitingItems, declinedItems).flatten()
    }

    private fun addSendBirdHandler() {
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, object : SendBird.ChannelHandler() {
            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
                // Only group channels have members to match against.
                val groupChannel = (baseChannel as? GroupChannel) ?: return
                val member: Member? = groupChannel.members.extractFriendMember()

                if(member != null){
                    // The preview comes from the channel's lastMessage, not from the received
                    // message.
                    val lastMessage = fetchLastMessage(groupChannel.lastMessage)
                    // An empty preview is not pushed, so canceled and unrecognised messages never
                    // blank an existing row.
                    if (lastMessage.isEmpty()) return

                    // A deleted channel changes the list itself, so the whole chain is rerun
                    // instead of updating one row.
                    if (lastMessage == "channel_deleted") {
                        refreshView()
                        return
                    }
                    Logger.d("LALA", "onMessageReceived $lastMessage")
                    adapter.updateLastMessage(member.userId, lastMessage)
                }

            }

            override fun onMessageUpdated(baseChannel: BaseChannel, message: BaseMessage) {
                Logger.d("LALA", "onMessageUpdated")
                val groupChannel = (baseChannel as? GroupChannel) ?: return
                val result = groupChannel.lastMessage
                // A message canceled after being sent clears that friend's preview.
                if (result.data == "canceled_message") {
                    val member = groupChannel.members.extractFriendMember() ?: return
                    adapter.updateLastMessage(member.userId, "")
                }
            }
        })
    }

    /**
     * In a two-person direct channel this returns the partner. It returns null when every member
     * is the current user.
     */
    private fun List<Member>.extractFriendMember(): Member? {
        return this.find { it.userId != PreferenceUtils.getUserId() }
    }

    /**
     * Returns preview text for a message. The result is empty for canceled messages, for messages
     * whose requestId is in the failed-canceled list, for file names other than img, video or
     * sticker, and for any other message type.
     */
    private fun fetchLastMessage(message: BaseMessage): String {
        val context = this.context ?: return ""
        var result = ""

        // Call messages are checked first because they are UserMessages too and would otherwise
        // fall into the text branch. Their data holds the call outcome, so the result is for
        // example "<video call> <call ended>".
        if (message.isCall()) {
            val baseMessage = (message as? UserMessage) ?: return ""
            val senderId = baseMessage.sender.userId
            val callResult = baseMessage.data
            val callResultText = getCallString(callResult, senderId)

            result =
                    if (baseMessage.message == "video call") context.getString(R.string.video_call)
                    else context.getString(R.string.voice_call)
            result = "$result $callResultText"
        } else if (message is UserMessage) {
            val canceledFileRequestIds = PreferenceUtils.getFailedCanceledFileRequestIds()
            val isCanceled = canceledFileRequestIds.contains(message.requestId)
            result = if (message.data == "canceled_message" || isCanceled) "" else message.message
        } else if (message is FileMessage) {
            val canceledFileRequestIds = PreferenceUtils.getFailedCanceledFileRequestIds()
            val isCanceled = canceledFileRequestIds.contains(message.requestId)
            result = if (message.data == "canceled_message" || isCanceled) ""
            else {
                when (message.name) {
                    "img" -> if (message.sender.userId == PreferenceUtils.getUserId()) context.getString(R.string.sent_image) else context.getString(R.string.received_image)
                    "video" -> if (message.sender.userId == PreferenceUtils.getUserId()) context.getString(R.string.sent_video) else context.getString(R.string.received_video)
                    "sticker" -> if (message.sender.userId == PreferenceUtils.getUserId()) context.getString(R.string.sent_stamp) else context.getString(R.string.received_stamp)
                    else -> result
                }
            }
        }
        return result
    }

    /**
     * Failed messages are kept per channel URL as Base64-encoded serialized messages. The newest
     * one wins if it was created after the server's last message.
     */
    private fun getLastMessage(
        channelUrl: String,
        lastMessage: BaseMessage
    ): BaseMessage {
        val failedMessages = mutableListOf<BaseMessage>()
        val failedMessageList = PreferenceUtils.getFailedMessages(channelUrl)
        for (data in failedMessageList) {
            val dataByteArray = Base64.decode(data, Base64.NO_WRAP)
            val dataMessage = BaseMessage.buildFromSerializedData(dataByteArray)
            failedMessages.add(dataMessage)
        }

        if (failedMessages.isEmpty()) return lastMessage
        // The sort is ascending by createdAt, so last() is the newest failed message.
        failedMessages.sortWith(compareBy<BaseMessage> { it.createdAt })
        return if (failedMessages.last().createdAt > lastMessage.createdAt) failedMessages.last() else lastMessage
    }

    /**
     * callResult is the call outcome from the message data, and senderId is the sender's user ID.
     * Whether the current user sent it decides between "cancelled" and "missed", or between "no
     * response" and "cancelled". Unknown outcomes read as ended.
     */
    private fun getCallString(callResult: String, senderId:String):String{
        val context = this.context ?: return ""
        return when (callResult) {
            "connected" -> context.getString(R.string.call_ended)
            "cancelled" -> if(senderId == PreferenceUtils.getUserId()) context.getString(R.string.call_cancelled) else context.getString(R.string.call_missed)
            "denied" -> if(senderId == PreferenceUtils.getUserId()) context.getString(R.string.call_no_response) else context.getString(R.string.call_cancelled)
            else -> {
                context.getString(R.string.call_ended)
            }
        }
    }

    // Requesting user
    override fun onClickRequestedIcon(item: FriendListItem) {
        onClickRequestedRow(item)
    }

    // Requesting user
    override fun onClickRequestedRow(item: FriendListItem) {
        val context = this.context ?: return
        // isCellClickable stops rapid taps from opening several dialogs. It is released when the
        // sheet is dismissed, or from the SendBird callback for channel creation and blocking.
        if (!isCellClickable) return
        isCellClickable = false

        // Opening the sheet counts as seeing the request, even if no action is taken.
        PreferenceUtils.addCheckedNewFriendRequest(item.userId)
        adapter.updateListItem(item.userId)

        val requestSheetDialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_request_friend_profile, false).build()

        requestSheetDialog.show()

        val imageViewDialogIcon: ImageView = requestSheetDialog.customView!!.findViewById(R.id.imageViewDialogIcon)
        val textViewUserName: TextView = requestSheetDialog.customView!!.findViewById(R.id.textViewUserName)
        val textViewLoginUserName: TextView = requestSheetDialog.customView!!.findViewById(R.id.textViewLoginUserName)

        val linearLayoutBlock: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_block)
        val linearLayoutDecline: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_decline)
        val linearLayoutSendRequest: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_sendrequest)

        val imageViewSendRequest: ImageView = requestSheetDialog.customView!!.findViewById(R.id.imageViewAddFriend)
        val textViewSendRequest: TextView = requestSheetDialog.customView!!.findViewById(R.id.textViewAddFriend)

        linearLayoutBlock.visibility = View.VISIBLE
        // An already declined request cannot be declined again.
        linearLayoutDecline.visibility = if(item.friendStatus != FriendStatus.DECLINE) View.VISIBLE else View.GONE
        linearLayoutSendRequest.visibility = View.VISIBLE

        imageViewSendRequest.setImageResource(R.drawable.icon_check_primary)
        textViewSendRequest.text = context.getString(R.string.approve)

        // Setting UserName
        if (item.title.isNotEmpty()) {
            textViewUserName.text = item.title
        }
        if (item.isUserNameChanged()) {
            textViewLoginUserName.visibility = View.VISIBLE
            textViewLoginUserName.text = item.loginUserName
        }

        if (item.avatarUrl.isEmpty()) ImageUtils.displayRoundImageFromRes(context, R.drawable.usericon_default, imageViewDialogIcon)
        else ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, imageViewDialogIcon)

        linearLayoutSendRequest.setOnClickListener({ _ ->
            requestSheetDialog.dismiss()
            val dialog = MaterialDialog.Builder(context)
                    .title(R.string.friend_request_send_title)
                    .content(R.string.friend_request_send_message)
                    .positiveText(R.string.ok).positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .negativeText(R.string.no).negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .onPositive { _, _ -> AcceptRequestClickListener(this, item, context, requestSheetDialog).onClick(linearLayoutSendRequest) }
                    .build()
            dialog.show()
        })

        linearLayoutBlock.setOnClickListener(BlockUserClickListener(this, item, requestSheetDialog))

        linearLayoutDecline.setOnClickListener { _ ->
            requestSheetDialog.dismiss()
            val declineDialog = MaterialDialog.Builder(context)
                    .title(R.string.decline_confirmation_title)
                    .content(R.string.decline_confirmation_message)
                    .positiveText(R.string.decline_action).positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .negativeText(R.string.cancel_action).negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .onPositive { _, _ ->
                        PreferenceUtils.removeCheckedNewFriendRequest(item.userId)
                        DeclineRequestClickListener(this, item, context, requestSheetDialog).onClick(linearLayoutDecline)
                    }
                    .build()
            declineDialog.show()
        }

        // Approve and Decline dismiss the sheet first, so the lock is released before their
        // confirmation dialog appears.
        requestSheetDialog.setOnDismissListener { isCellClickable = true }
    }

    override fun onClickFriendIcon(item: FriendListItem) {
        val context = this.context ?: return
        if (!isCellClickable) return
        isCellClickable = false

        val friendStatusDialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_request_friend_profile, false).build()

        friendStatusDialog.show()

        val imageViewDialogIcon: ImageView = friendStatusDialog.customView!!.findViewById(R.id.imageViewDialogIcon)
        val textViewUserName: TextView = friendStatusDialog.customView!!.findViewById(R.id.textViewUserName)
        val textViewLoginUserName: TextView = friendStatusDialog.customView!!.findViewById(R.id.textViewLoginUserName)

        val linearLayoutBlock: LinearLayout = friendStatusDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_block)
        val linearLayoutDialogTalk: LinearLayout = friendStatusDialog.customView!!.findViewById(R.id.linearlayout_dialog_talk)
        val linearLayoutDialogRemoveFriend: LinearLayout = friendStatusDialog.customView!!.findViewById(R.id.linearlayout_dialog_remove_friend)

        linearLayoutBlock.visibility = View.VISIBLE
        linearLayoutDialogTalk.visibility = View.VISIBLE
        linearLayoutDialogRemoveFriend.visibility = View.VISIBLE

        // Setting UserName
        if (item.title.isNotEmpty()) {
            textViewUserName.text = item.title
        }
        if (item.isUserNameChanged()) {
            textViewLoginUserName.visibility = View.VISIBLE
            textViewLoginUserName.text = item.loginUserName
        }

        if (item.avatarUrl.isEmpty()) ImageUtils.displayRoundImageFromRes(context, R.drawable.usericon_default, imageViewDialogIcon)
        else ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, imageViewDialogIcon)

        linearLayoutBlock.setOnClickListener(BlockUserClickListener(this, item, friendStatusDialog))

        linearLayoutDialogTalk.setOnClickListener(OpenChatClickListener(this, item, friendStatusDialog))

        linearLayoutDialogRemoveFriend.setOnClickListener { _ ->
            friendStatusDialog.dismiss()

            val declineDialog = MaterialDialog.Builder(context)
                    .title(R.string.friend_delete_title)
                    .content(R.string.friend_delete_message)
                    .positiveText(R.string.delete_action).positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .negativeText(R.string.cancel_action).negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .onPositive { _, _ ->
                        PreferenceUtils.removeCheckedNewFriendRequest(item.userId)
                        UnfriendClickListener(this, item, friendStatusDialog, context).onClick(linearLayoutDialogRemoveFriend)
                    }
                    .build()
            declineDialog.show()
        }
        friendStatusDialog.setOnDismissListener { isCellClickable = true }
    }

    override fun onClickFriendRow(item: FriendListItem) {
        if (!isCellClickable) return
        isCellClickable = false
        Logger.d("LALA", "onClickFriendRow")
        val userIds = arrayListOf(item.userId, PreferenceUtils.getUserId())

        // With distinct set, SendBird returns the existing channel between the two users instead
        // of creating a second one.
        GroupChannel.createChannelWithUserIds(userIds, true, null, null, null, "DIRECT_MESSAGE") { groupChannel, e ->
            isCellClickable = true
            if (e != null) return@createChannelWithUserIds
            Logger.d("LALA", groupChannel.url)
            enterGroupChannel(item.title, groupChannel.customType, groupChannel.url)
        }
    }

    internal fun enterGroupChannel(title: String, type: String, url: String) {
        val context = this.context ?: return
        startActivity(GroupChannelActivity.createIntent(context, title, type, url))
    }

    override fun onClickWaitingIcon(item: FriendListItem) {
        showWaitingUserDialog(item)
    }

    override fun onClickWaitingRow(item: FriendListItem) {
        showWaitingUserDialog(item)
    }

    private fun showWaitingUserDialog(item: FriendListItem) {
        val context = this.context ?: return
        if (!isCellClickable) return
        isCellClickable = false

        val requestSheetDialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_request_friend_profile, false).build()

        requestSheetDialog.show()

        val imageViewDialogIcon: ImageView = requestSheetDialog.customView!!.findViewById(R.id.imageViewDialogIcon)
        val textViewUserName: TextView = requestSheetDialog.customView!!.findViewById(R.id.textViewUserName)
        val textViewLoginUserName: TextView = requestSheetDialog.customView!!.findViewById(R.id.textViewLoginUserName)

        val linearLayoutBlock: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_block)
        val linearLayoutDialogCancel: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_dialog_request_cancel)
        val linearLayoutAlreadyRequest: LinearLayout = requestSheetDialog.customView!!.findViewById(R.id.linearlayout_friendrequest_already_requested)

        linearLayoutBlock.visibility = View.VISIBLE
        when(item.friendStatus){
            FriendStatus.WAITING -> linearLayoutDialogCancel.visibility = View.VISIBLE
            FriendStatus.DENIED -> linearLayoutAlreadyRequest.visibility = View.VISIBLE
            else -> {}
        }

        // Setting UserName
        if (item.title.isNotEmpty()) {
            textViewUserName.text = item.title
        }
        if (item.isUserNameChanged()) {
            textViewLoginUserName.visibility = View.VISIBLE
            textViewLoginUserName.text = item.loginUserName
        }

        if (item.avatarUrl.isEmpty()) ImageUtils.displayRoundImageFromRes(context, R.drawable.usericon_default, imageViewDialogIcon)
        else ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, imageViewDialogIcon)

        linearLayoutBlock.setOnClickListener(BlockUserClickListener(this, item, requestSheetDialog))

        linearLayoutDialogCancel.setOnClickListener { _ ->
            requestSheetDialog.dismiss()
            val declineDialog = MaterialDialog.Builder(context)
                .title(R.string.message_cancel_dialog_title)
                .content(R.string.message_cancel_dialog_content)
                .positiveText(R.string.cancel_action).positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .negativeText(R.string.no).negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive { _, _ -> WithdrawRequestClickListener(this, item, context, requestSheetDialog).onClick(linearLayoutDialogCancel) }
                .build()
            declineDialog.show()
        }
        requestSheetDialog.setOnDismissListener { isCellClickable = true }
    }

    internal fun blockUserWithUserId(userId: String) {
        val context = this.context ?: return
        SendBird.blockUserWithUserId(userId) { user, e ->
            isCellClickable = true
            if (e != null) return@blockUserWithUserId
            refreshView()
            Toast.makeText(context, context.getString(R.string.block), Toast.LENGTH_SHORT).show()
        }
    }

    private class AcceptRequestClickListener(val fragment: FriendListFragment, val item: FriendListItem, val safeContext: Context, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            // userId is held as a String but the friend API takes an Int. A non-numeric id throws
            // before anything is subscribed.
            FriendDataSource.acceptRequest(item.userId.toInt()).subscribe(AcceptRequestAction(this), AcceptRequestErrorConsumer(this))
        }
    }

    private class AcceptRequestAction(val outer: AcceptRequestClickListener) : Action {

        override fun run() {
            // With isDistinct true, the existing direct channel between these two users is reused
            // rather than duplicated. The result only matters on error, and the toast and refresh
            // below do not wait for it.
            GroupChannel.createChannelWithUserIds(arrayListOf(outer.item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", AcceptRequestCreateHandler)
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.approve), Toast.LENGTH_LONG).show()
            // Every outcome resets isCellClickable, success or error, or the list stays
            // untappable.
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
            outer.fragment.refreshView()
        }
    }

    private object AcceptRequestCreateHandler : GroupChannel.GroupChannelCreateHandler {

        override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
            if(e != null) {
                e.printStackTrace()
                return
            }
        }
    }

    private class AcceptRequestErrorConsumer(val outer: AcceptRequestClickListener) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            // On failure nothing changed on the server, so the list is not refreshed.
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }

    private class BlockUserClickListener(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            FriendDataSource.blockFriend(item.userId.toInt()).subscribe(BlockUserAction(this), BlockUserErrorConsumer(this))
        }
    }

    private class BlockUserAction(val outer: BlockUserClickListener) : Action {

        override fun run() {
            outer.dialog.dismiss()
            outer.fragment.blockUserWithUserId(outer.item.userId)
        }
    }

    private class BlockUserErrorConsumer(val outer: BlockUserClickListener) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }

    private class DeclineRequestClickListener(val fragment: FriendListFragment, val item: FriendListItem, val safeContext: Context, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            FriendDataSource.denyRequest(item.userId.toInt()).subscribe(DeclineRequestAction(this), DeclineRequestErrorConsumer(this))
        }
    }

    private class DeclineRequestAction(val outer: DeclineRequestClickListener) : Action {

        override fun run() {
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.deny), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
            outer.fragment.refreshView()
        }
    }

    private class DeclineRequestErrorConsumer(val outer: DeclineRequestClickListener) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            outer.dialog.dismiss()
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
        }
    }

    private class OpenChatClickListener(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            // The dialog closes at once. Opening the channel happens later, in the handler.
            GroupChannel.createChannelWithUserIds(arrayListOf(item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", OpenChatCreateHandler(this))
            this.dialog.dismiss()
        }
    }

    private class OpenChatCreateHandler(val outer: OpenChatClickListener) : GroupChannel.GroupChannelCreateHandler {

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

    private class UnfriendClickListener(val fragment: FriendListFragment, val item: FriendListItem, val dialog: MaterialDialog, val safeContext: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            FriendDataSource.removeFriend(item.userId.toInt()).subscribe(UnfriendAction(this), UnfriendErrorConsumer(this))
        }
    }

    private class UnfriendAction(val outer: UnfriendClickListener) : Action {

        override fun run() {
            // Removal runs as a strict chain: server removal, then the distinct channel, then a
            // "channel_deleted" message, then hiding, then the push update. Each step starts only
            // after the previous one succeeds.
            GroupChannel.createChannelWithUserIds(arrayListOf(outer.item.userId, PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", UnfriendCreateHandler(this))
        }
    }

    private class UnfriendCreateHandler(val outer: UnfriendAction) : GroupChannel.GroupChannelCreateHandler {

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

            groupChannel!!.sendUserMessage(params, UnfriendSendHandler(this, groupChannel))
        }
    }

    private class UnfriendSendHandler(val outer: UnfriendCreateHandler, private val groupChannel: GroupChannel) : BaseChannel.SendUserMessageHandler {

        override fun onSent(userMessage: UserMessage, e: SendBirdException?) {
            // The friend is already removed on the server, so a refused notice still releases the
            // row and dialog and refreshes the list.
            if (e != null) {
                Log.e("LALA", e.toString())
                outer.outer.outer.fragment.isCellClickable = true
                outer.outer.outer.dialog.dismiss()
                outer.outer.outer.fragment.refreshView()
                return
            }

            // With SendBird, the first flag hides earlier messages and the second lets the channel
            // reappear when a new message arrives. The notice is sent before hiding so the other
            // member still receives it.
            groupChannel.hide(true, true, UnfriendHideHandler(this))
        }
    }

    private class UnfriendHideHandler(val outer: UnfriendSendHandler) : GroupChannel.GroupChannelHideHandler {

        override fun onResult(e: SendBirdException?) {
            if (e != null) {
                e.printStackTrace()
                // Four hops reach UnfriendClickListener: send handler, create handler, action, then
                // the listener itself. The push consumer below needs five.
                outer.outer.outer.outer.fragment.isCellClickable = true
                outer.outer.outer.outer.dialog.dismiss()
                return
            }

            val userIds = arrayListOf(outer.outer.outer.outer.item.userId)
            val pushClient = PushClient(outer.outer.outer.outer.fragment.context)
            // A BiConsumer is given either the result or the error, so the cleanup after the
            // if/else runs on both outcomes.
            pushClient.updateFriend(userIds).subscribe(UnfriendPushConsumer(this))
        }
    }

    private class UnfriendPushConsumer(val outer: UnfriendHideHandler) : BiConsumer<JSONObject, Throwable> {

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

    private class UnfriendErrorConsumer(val outer: UnfriendClickListener) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            Toast.makeText(outer.safeContext, outer.safeContext.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
            outer.fragment.isCellClickable = true
            outer.dialog.dismiss()
        }
    }
}
