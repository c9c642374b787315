package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.extension.name
import com.jaldenor.keep.utils.DateUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.UserMessage

/**
 * Shows the channels of the channel collection, one list_item_group_channel row each: icon, name,
 * last message, its time and the unread count.
 */
class GroupChannelListAdapter(private val context: Context, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<GroupChannelListAdapter.ChannelHolder>() {
    private val channelList = ArrayList<GroupChannel>()

    /**
     * Channel url to the icon url read from its members when the row was first shown. clearMap
     * drops them, so the next binds read the members again.
     */
    private val channelImageUrlMap = HashMap<String, String>()

    interface OnItemClickListener {
        fun onItemClick(channel: GroupChannel)
        fun onItemLongClick(channel: GroupChannel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_channel, parent, false)
        return ChannelHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        holder.bind(channelList[position])
    }

    override fun getItemCount(): Int {
        return channelList.size
    }

    fun firstChannel(): GroupChannel? = channelList.firstOrNull()

    fun clearMap() {
        channelImageUrlMap.clear()
    }

    fun clearChannelList() {
        channelList.clear()
        notifyDataSetChanged()
    }

    fun insertChannels(channels: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        channels.forEach { channelList.add(orderedPosition(it, order), it) }
        notifyDataSetChanged()
    }

    fun updateChannels(channels: List<GroupChannel>) {
        channels.forEach { channel ->
            val index = channelList.indexOfFirst { it.url == channel.url }
            if (index >= 0) channelList[index] = channel
        }
        notifyDataSetChanged()
    }

    fun moveChannels(channels: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        channels.forEach { channel ->
            channelList.removeAll { it.url == channel.url }
            channelList.add(orderedPosition(channel, order), channel)
        }
        notifyDataSetChanged()
    }

    fun removeChannels(channels: List<GroupChannel>) {
        channels.forEach { channel -> channelList.removeAll { it.url == channel.url } }
        notifyDataSetChanged()
    }

    /**
     * With LATEST_LAST_MESSAGE the channel goes before the first one whose last message (its creation
     * when it has none) is older.
     */
    private fun orderedPosition(channel: GroupChannel, order: GroupChannelListQuery.Order): Int {
        val index = when (order) {
            GroupChannelListQuery.Order.LATEST_LAST_MESSAGE ->
                channelList.indexOfFirst { (it.lastMessage?.createdAt ?: it.createdAt) < (channel.lastMessage?.createdAt ?: channel.createdAt) }
        }
        return if (index < 0) channelList.size else index
    }

    inner class ChannelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.image_view_group_channel_icon)
        private val nameView: TextView = itemView.findViewById(R.id.text_view_group_channel_name)
        private val lastMessageView: TextView = itemView.findViewById(R.id.text_view_group_channel_last_message)
        private val updatedAtView: TextView = itemView.findViewById(R.id.text_view_group_channel_updated_at)
        private val unreadCountView: TextView = itemView.findViewById(R.id.text_view_group_channel_unread_count)

        fun bind(channel: GroupChannel) {
            nameView.text = channel.name()
            val lastMessage = channel.lastMessage
            lastMessageView.text = (lastMessage as? UserMessage)?.message ?: ""
            updatedAtView.text = if (lastMessage != null) DateUtils(context).formatReceivedAt(lastMessage.createdAt) else ""
            unreadCountView.text = "${channel.unreadMessageCount}"
            unreadCountView.visibility = if (channel.unreadMessageCount > 0) View.VISIBLE else View.GONE

            // The first member other than the user gives the icon.
            val imageUrl = channelImageUrlMap.getOrPut(channel.url) {
                channel.members.firstOrNull { it.userId != PreferenceUtils.getUserId() }?.profileUrl ?: ""
            }
            if (imageUrl.isEmpty()) ImageUtils.displayRoundImageFromRes(context, R.drawable.usericon_default, iconView)
            else ImageUtils.displayRoundImageFromUrl(context, imageUrl, iconView)

            itemView.setOnClickListener { listener.onItemClick(channel) }
            itemView.setOnLongClickListener {
                listener.onItemLongClick(channel)
                true
            }
        }
    }
}
