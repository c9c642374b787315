/*
 * Holds the chat's messages in two lists, failedMessageList ahead of messageList, and getItem maps
 * each adapter position across both. Callers change them through the insert, remove and update
 * methods for succeeded, failed and block-failed messages. These methods match messages with
 * isSameMessage and then redraw the whole list. Status checks such as isTempMessage and
 * isResendingMessage compare a message against both lists and blockFailedRequestIds, and
 * bindStatus uses them to choose the marks on the user's own rows. Maps keyed by requestId hold
 * the local URI of a file not yet uploaded and its upload percent, which the rows read when bound.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaldenor.keep.R
import com.jaldenor.keep.utils.DateUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.AdminMessage
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.UserMessage

/**
 * The chat's message list. Position 0 is the newest message, which the reversed layout draws at
 * the bottom: failed messages come first, then the sent, pending and block-failed messages, newest
 * first. Block-failed messages are drawn as sent ones. Canceled messages, the channel_deleted
 * marker and admin messages take no space.
 */
internal class GroupChannelAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setChannel is called; until then markAllMessagesAsRead does nothing.
     */
    private var channel: GroupChannel? = null
    private var itemClickListener: OnItemClickListener? = null
    private var itemLongClickListener: OnItemLongClickListener? = null

    /**
     * Holds sent, pending and block-failed messages. insertSucceededMessages places each new one
     * by createdAt, while insertBlockFailedMessage appends and then re-sorts.
     */
    private val messageList = ArrayList<BaseMessage>()
    /**
     * Shown ahead of messageList at the lowest positions, and reordered by its comparator on each
     * insert.
     */
    private val failedMessageList = ArrayList<BaseMessage>()
    /**
     * Request ids of messages that failed through blocking. With messageId 0, such a message
     * survives clear and removeSucceededMessages and is not counted as temp.
     */
    private val blockFailedRequestIds = HashSet<String>()
    /**
     * Keyed by requestId, so the pending and failed copies of one file share the same local URI.
     */
    private val tempFileMessageUriMap = HashMap<String, Uri>()
    /**
     * Upload percent by requestId. bindStatus shows it in place of the time while the message is
     * sending.
     */
    private val fileProgressPercentMap = HashMap<String, Int>()

    interface OnItemClickListener {
        fun onUserMessageItemClick(message: UserMessage)
        fun onFileMessageItemClick(message: FileMessage)
    }

    interface OnItemLongClickListener {
        fun onUserMessageItemLongClick(message: UserMessage, position: Int)
        fun onFileMessageItemLongClick(message: FileMessage)
        fun onAdminMessageItemLongClick(message: AdminMessage)
    }

    /**
     * Replaces the context used for strings, dates and image loading in rows bound after this.
     */
    fun setContext(context: Context) {
        this.context = context
    }

    fun setChannel(channel: GroupChannel) {
        this.channel = channel
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun setItemLongClickListener(listener: OnItemLongClickListener) {
        itemLongClickListener = listener
    }

    private fun getItem(position: Int): BaseMessage {
        // Example: with 2 failed and 5 other messages, position 1 is failedMessageList[1] and
        // position 4 is messageList[2].
        return if (position < failedMessageList.size) failedMessageList[position]
        else messageList[position - failedMessageList.size]
    }

    override fun getItemCount(): Int {
        return failedMessageList.size + messageList.size
    }

    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        // Hidden messages keep their positions in the lists, so getItem and getItemCount need no
        // adjusting; they are just drawn with zero height.
        if (message.data == "canceled_message" || message.data == "channel_deleted"
            || PreferenceUtils.getFailedCanceledFileRequestIds().contains(message.requestId)) {
            return VIEW_TYPE_HIDDEN
        }

        // With no sender the left side is null, so the message counts as someone else's unless
        // getUserId also returns null.
        val isMine = message.sender?.userId == PreferenceUtils.getUserId()
        return when (message) {
            is UserMessage -> if (isMine) VIEW_TYPE_USER_MESSAGE_ME else VIEW_TYPE_USER_MESSAGE_OTHER
            is FileMessage -> when (message.name) {
                "img", "sticker" -> if (isMine) VIEW_TYPE_FILE_MESSAGE_IMAGE_ME else VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER
                "video" -> if (isMine) VIEW_TYPE_FILE_MESSAGE_VIDEO_ME else VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER
                else -> if (isMine) VIEW_TYPE_FILE_MESSAGE_ME else VIEW_TYPE_FILE_MESSAGE_OTHER
            }
            else -> VIEW_TYPE_HIDDEN
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_USER_MESSAGE_ME ->
                MyUserMessageHolder(inflater.inflate(R.layout.list_item_group_chat_user_me, parent, false))
            VIEW_TYPE_USER_MESSAGE_OTHER ->
                OtherUserMessageHolder(inflater.inflate(R.layout.list_item_group_chat_user_other, parent, false))
            // Plain file rows reuse the user message layouts, and video rows below reuse the image
            // layouts; only the holder decides what fills them.
            VIEW_TYPE_FILE_MESSAGE_ME ->
                MyFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_user_me, parent, false))
            VIEW_TYPE_FILE_MESSAGE_OTHER ->
                OtherFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_user_other, parent, false))
            VIEW_TYPE_FILE_MESSAGE_IMAGE_ME ->
                MyImageFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_image_me, parent, false))
            VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER ->
                OtherImageFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_image_other, parent, false))
            VIEW_TYPE_FILE_MESSAGE_VIDEO_ME ->
                MyVideoFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_image_me, parent, false))
            VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER ->
                OtherVideoFileMessageHolder(inflater.inflate(R.layout.list_item_group_chat_image_other, parent, false))
            else -> HiddenMessageHolder(View(parent.context).apply {
                // A bare view of zero height keeps the hidden message's position without drawing
                // anything.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = getItem(position)
        // The casts hold because getItemViewType picked the holder from this same message's type.
        // Hidden holders match no branch and bind nothing.
        when (holder) {
            is MyUserMessageHolder -> holder.bind(message as UserMessage, position)
            is OtherUserMessageHolder -> holder.bind(message as UserMessage, position)
            is MyFileMessageHolder -> holder.bind(message as FileMessage)
            is OtherFileMessageHolder -> holder.bind(message as FileMessage)
            is MyImageFileMessageHolder -> holder.bind(message as FileMessage)
            is OtherImageFileMessageHolder -> holder.bind(message as FileMessage)
            is MyVideoFileMessageHolder -> holder.bind(message as FileMessage)
            is OtherVideoFileMessageHolder -> holder.bind(message as FileMessage)
        }
    }

    /**
     * Sent messages are told apart by messageId; pending and failed ones (messageId 0) by
     * requestId.
     */
    private fun BaseMessage.isSameMessage(other: BaseMessage): Boolean {
        // Example: a pending copy (messageId 0, requestId r) does not match its sent copy
        // (messageId 55), since the ids differ. Two pending copies with requestId r do match.
        return if (messageId == 0L || other.messageId == 0L) {
            messageId == other.messageId && requestId == other.requestId
        } else {
            messageId == other.messageId
        }
    }

    private fun replaceMessage(list: MutableList<BaseMessage>, message: BaseMessage): Boolean {
        // Only the first match is replaced, and the return value says whether one was found.
        val index = list.indexOfFirst { it.isSameMessage(message) }
        if (index >= 0) {
            list[index] = message
        }
        return index >= 0
    }

    fun insertSucceededMessages(messages: List<BaseMessage>) {
        messages.forEach { message ->
            if (!replaceMessage(messageList, message)) {
                // Newest first: the message goes before the first older one.
                val index = messageList.indexOfFirst { it.createdAt < message.createdAt }
                // Example: createdAt [300, 200, 100] and a new message at 250 gives index 1, so
                // the list becomes [300, 250, 200, 100]; a message at 50 finds no older item and
                // goes last.
                messageList.add(if (index >= 0) index else messageList.size, message)
            }
        }
        // Each mutator ends by redrawing everything, since a change in either list shifts
        // positions in both.
        notifyDataSetChanged()
    }

    /**
     * Block-failed messages stay, since they are drawn as sent after leaving the collection.
     */
    fun removeSucceededMessages(messages: List<BaseMessage>) {
        // A message is removed only if it is not block-failed and some given message matches it;
        // given messages that match nothing are ignored.
        messageList.removeAll { item -> !isBlockingOrBlockedMessage(item) && messages.any { it.isSameMessage(item) } }
        notifyDataSetChanged()
    }

    fun updateSucceededMessages(messages: List<BaseMessage>) {
        // Messages not already present are ignored; updating never inserts.
        messages.forEach { replaceMessage(messageList, it) }
        notifyDataSetChanged()
    }

    fun clear() {
        // Clears all but block-failed messages and leaves the failed list as it is.
        messageList.removeAll { !isBlockingOrBlockedMessage(it) }
        notifyDataSetChanged()
    }

    fun insertFailedMessages(messages: List<BaseMessage>) {
        messages.forEach {
            if (!replaceMessage(failedMessageList, it)) {
                // New failed messages are appended, then the comparator reorders the whole list.
                failedMessageList.add(it)
            }
        }
        failedMessageList.sortWith(InsertFailedMessagesComparator)
        notifyDataSetChanged()
    }

    fun removeFailedMessages(messages: List<BaseMessage>) {
        failedMessageList.removeAll { item -> messages.any { it.isSameMessage(item) } }
        notifyDataSetChanged()
    }

    fun updateFailedMessages(messages: List<BaseMessage>) {
        messages.forEach { replaceMessage(failedMessageList, it) }
        notifyDataSetChanged()
    }

    fun insertBlockFailedMessage(message: BaseMessage) {
        // Recorded before the list is redrawn, so if the messageId is 0,
        // isBlockingOrBlockedMessage and isTempMessage already treat this message as block-failed.
        blockFailedRequestIds.add(message.requestId)
        if (!replaceMessage(messageList, message)) {
            messageList.add(message)
        }
        messageList.sortWith(InsertBlockFailedMessageComparator)
        notifyDataSetChanged()
    }

    fun isFailedMessage(message: BaseMessage): Boolean {
        // Matches by isSameMessage, so a pending or failed copy is found by requestId.
        return failedMessageList.any { it.isSameMessage(message) }
    }

    /**
     * A failed message is being resent while a pending copy of it stands in the list.
     */
    fun isResendingMessage(message: BaseMessage): Boolean {
        return isFailedMessage(message) && messageList.any { it.isSameMessage(message) }
    }

    fun isTempMessage(message: BaseMessage): Boolean {
        // True only for a message with no messageId that is neither failed nor block-failed, that
        // is, one still pending.
        return message.messageId == 0L && !isFailedMessage(message) && !isBlockingOrBlockedMessage(message)
    }

    fun isBlockingOrBlockedMessage(message: BaseMessage): Boolean {
        // A sent message, with a non-zero messageId, never counts, even if its request id is
        // recorded.
        return message.messageId == 0L && blockFailedRequestIds.contains(message.requestId)
    }

    fun markAllMessagesAsRead() {
        // Marks the whole channel as read, not single messages.
        channel?.markAsRead()
    }

    /**
     * The position of the newest message created at or before lastRead, or 0 when there is none.
     */
    fun getLastReadPosition(lastRead: Long): Int {
        // Positions run from newest to oldest, failed messages included, so the first match is the
        // newest such message. Example: createdAt [500, 400, 300] with lastRead 450 gives position
        // 1.
        for (position in 0 until itemCount) {
            if (getItem(position).createdAt <= lastRead) {
                return position
            }
        }
        return 0
    }

    fun addTempFileMessageInfo(message: FileMessage, uri: Uri) {
        // Kept by requestId so a failed file message can later be resent from the same local file.
        tempFileMessageUriMap[message.requestId] = uri
    }

    fun getTempFileMessageUri(message: BaseMessage): Uri? {
        return tempFileMessageUriMap[message.requestId]
    }

    fun setFileProgressPercent(message: FileMessage, percent: Int) {
        fileProgressPercentMap[message.requestId] = percent
        // Every progress report redraws the whole list.
        notifyDataSetChanged()
    }

    /**
     * A file not uploaded yet is shown from its local URI.
     */
    private fun getFileUri(message: FileMessage): String? {
        // An empty url means the file is not uploaded yet; null comes back when no local URI was
        // recorded for its requestId.
        return if (message.url.isEmpty()) getTempFileMessageUri(message)?.toString() else message.url
    }

    /**
     * A row of the current user's: its time, or the upload percent, with a progress mark while it
     * is sent and an error mark once it has failed.
     */
    open inner class MyMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeText: TextView = itemView.findViewById(R.id.text_view_time)
        val circleProgressBar: View = itemView.findViewById(R.id.circle_progress_bar)
        val isErrorImageView: View = itemView.findViewById(R.id.image_view_is_error)

        fun bindStatus(message: BaseMessage) {
            // A resending message is still in the failed list but has a pending copy, so it shows
            // progress and not the error mark.
            val isSending = isTempMessage(message) || isResendingMessage(message)
            val percent = fileProgressPercentMap[message.requestId]
            circleProgressBar.visibility = if (isSending) View.VISIBLE else View.GONE
            isErrorImageView.visibility = if (isFailedMessage(message) && !isSending) View.VISIBLE else View.GONE
            // Example: while sending with percent 40 the text is "40%"; with no percent recorded,
            // or once sent, the creation time shows.
            timeText.text = if (isSending && percent != null) "$percent%" else DateUtils(context).formatTime(message.createdAt)
        }
    }

    open inner class OtherMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.image_view_profile)
        val nicknameText: TextView = itemView.findViewById(R.id.text_view_nickname)
        val timeText: TextView = itemView.findViewById(R.id.text_view_time)

        fun bindSender(message: BaseMessage) {
            nicknameText.text = message.sender.nickname
            // Sender data is read on each bind, so a changed nickname shows once the list redraws.
            ImageUtils.displayRoundImageFromUrl(context, message.sender.profileUrl, profileImage)
            timeText.text = DateUtils(context).formatTime(message.createdAt)
        }
    }

    /**
     * The bubble and the rest of the row both take long presses.
     */
    inner class MyUserMessageHolder(itemView: View) : MyMessageHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.text_view_message)

        fun bind(message: UserMessage, position: Int) {
            bindStatus(message)
            messageText.text = message.message
            itemClickListener?.let { messageText.setOnClickListener(MyUserMessageHolderClickListener(it, message)) }
            itemLongClickListener?.let {
                messageText.setOnLongClickListener(MyUserMessageHolderPlainLongClickListener(it, message, position))
            }
            // Set on every bind, even with a null long-click listener, so a recycled row drops the
            // handler of its previous message.
            itemView.setOnLongClickListener(MyUserMessageHolderLongClickListener(itemLongClickListener, message, position))
        }
    }

    inner class OtherUserMessageHolder(itemView: View) : OtherMessageHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.text_view_message)

        fun bind(message: UserMessage, position: Int) {
            bindSender(message)
            messageText.text = message.message
            itemClickListener?.let { messageText.setOnClickListener(OtherUserMessageHolderClickListener(it, message)) }
            itemLongClickListener?.let {
                messageText.setOnLongClickListener(OtherUserMessageHolderPlainLongClickListener(it, message, position))
            }
            itemView.setOnLongClickListener(OtherUserMessageHolderLongClickListener(itemLongClickListener, message, position))
        }
    }

    /**
     * A file other than an image or a video shows its name.
     */
    inner class MyFileMessageHolder(itemView: View) : MyMessageHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.text_view_message)

        fun bind(message: FileMessage) {
            bindStatus(message)
            messageText.text = message.name
            // The click listener is passed even when null, unlike the other-side image and video
            // rows, which skip it.
            itemView.setOnClickListener(MyFileMessageHolderClickListener(itemClickListener, message))
        }
    }

    inner class OtherFileMessageHolder(itemView: View) : OtherMessageHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.text_view_message)

        fun bind(message: FileMessage) {
            bindSender(message)
            messageText.text = message.name
            itemView.setOnClickListener(OtherFileMessageHolderClickListener(itemClickListener, message))
        }
    }

    /**
     * Images and stickers.
     */
    inner class MyImageFileMessageHolder(itemView: View) : MyMessageHolder(itemView) {
        val thumbnailImage: ImageView = itemView.findViewById(R.id.image_view_thumbnail)

        fun bind(message: FileMessage) {
            bindStatus(message)
            // Drawn from the uploaded URL or, before upload, from the local URI.
            ImageUtils.displayRoundedCornersImage(context, getFileUri(message), thumbnailImage)
            itemView.setOnClickListener(MyImageFileMessageHolderClickListener(itemClickListener, message))
            itemView.setOnLongClickListener(MyImageFileMessageHolderLongClickListener(itemLongClickListener, message))
        }
    }

    inner class OtherImageFileMessageHolder(itemView: View) : OtherMessageHolder(itemView) {
        val thumbnailImage: ImageView = itemView.findViewById(R.id.image_view_thumbnail)

        fun bind(message: FileMessage) {
            bindSender(message)
            ImageUtils.displayRoundedCornersImage(context, getFileUri(message), thumbnailImage)
            // Here the click handler is set only when a listener exists.
            itemClickListener?.let { itemView.setOnClickListener(OtherImageFileMessageHolderClickListener(it, message)) }
        }
    }

    inner class MyVideoFileMessageHolder(itemView: View) : MyMessageHolder(itemView) {
        val thumbnailImage: ImageView = itemView.findViewById(R.id.image_view_thumbnail)

        fun bind(message: FileMessage) {
            bindStatus(message)
            ImageUtils.displayRoundedCornersImage(context, getFileUri(message), thumbnailImage)
            itemView.setOnClickListener(MyVideoFileMessageHolderClickListener(itemClickListener, message))
            // This long-click handler also gets the holder itself.
            itemView.setOnLongClickListener(MyVideoFileMessageHolderLongClickListener(this, itemLongClickListener, message))
        }
    }

    inner class OtherVideoFileMessageHolder(itemView: View) : OtherMessageHolder(itemView) {
        val thumbnailImage: ImageView = itemView.findViewById(R.id.image_view_thumbnail)

        fun bind(message: FileMessage) {
            bindSender(message)
            ImageUtils.displayRoundedCornersImage(context, getFileUri(message), thumbnailImage)
            itemClickListener?.let { itemView.setOnClickListener(OtherVideoFileMessageHolderClickListener(it, message)) }
        }
    }

    /**
     * Holds the zero-height view from onCreateViewHolder and binds nothing.
     */
    class HiddenMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * URL preview messages keep the link in data.
         */
        const val URL_PREVIEW_CUSTOM_TYPE = "url_preview"

        /**
         * Grouped by tens: user messages 1x, files 2x and hidden 30. RecyclerView only needs them
         * to be distinct.
         */
        private const val VIEW_TYPE_USER_MESSAGE_ME = 10
        private const val VIEW_TYPE_USER_MESSAGE_OTHER = 11
        private const val VIEW_TYPE_FILE_MESSAGE_ME = 20
        private const val VIEW_TYPE_FILE_MESSAGE_OTHER = 21
        private const val VIEW_TYPE_FILE_MESSAGE_IMAGE_ME = 22
        private const val VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER = 23
        private const val VIEW_TYPE_FILE_MESSAGE_VIDEO_ME = 24
        private const val VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER = 25
        private const val VIEW_TYPE_HIDDEN = 30
    }
}
