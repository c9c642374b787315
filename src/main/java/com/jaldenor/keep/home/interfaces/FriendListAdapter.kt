package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.FriendListHeaderBinding
import com.jaldenor.keep.databinding.ListItemFriendBinding
import com.jaldenor.keep.home.model.FriendListItem
import com.jaldenor.keep.home.model.FriendStatus
import com.jaldenor.keep.utils.ImageUtils

/**
 * Shows the grouped friend list: HEADER items as friend_list_header rows (title and count), every
 * other item as a list_item_friend row. Row and icon taps go to the listener by status.
 */
class FriendListAdapter(private val context: Context, private val listener: OnItemListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val friendListItems = ArrayList<FriendListItem>()

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_FRIEND = 1
    }

    interface OnItemListener {
        fun onClickRequestedIcon(item: FriendListItem)
        fun onClickRequestedRow(item: FriendListItem)
        fun onClickFriendIcon(item: FriendListItem)
        fun onClickFriendRow(item: FriendListItem)
        fun onClickWaitingIcon(item: FriendListItem)
        fun onClickWaitingRow(item: FriendListItem)
    }

    override fun getItemViewType(position: Int): Int {
        return if (friendListItems[position].friendStatus == FriendStatus.HEADER) VIEW_TYPE_HEADER else VIEW_TYPE_FRIEND
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderHolder(DataBindingUtil.inflate(inflater, R.layout.friend_list_header, parent, false))
        } else {
            FriendHolder(DataBindingUtil.inflate(inflater, R.layout.list_item_friend, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = friendListItems[position]
        when (holder) {
            is HeaderHolder -> holder.bind(item)
            is FriendHolder -> holder.bind(item)
        }
    }

    override fun getItemCount(): Int {
        return friendListItems.size
    }

    fun replaceBasicListItem(items: List<FriendListItem>) {
        friendListItems.clear()
        friendListItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Rebinds the row of this user, if it is shown.
     */
    fun updateListItem(userId: String) {
        val position = friendListItems.indexOfFirst { it.friendStatus != FriendStatus.HEADER && it.userId == userId }
        if (position >= 0) notifyItemChanged(position)
    }

    fun updateLastMessage(userId: String, lastMessage: String) {
        val position = friendListItems.indexOfFirst { it.friendStatus != FriendStatus.HEADER && it.userId == userId }
        if (position < 0) return
        friendListItems[position].lastMessage = lastMessage
        notifyItemChanged(position)
    }

    private class HeaderHolder(private val binding: FriendListHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FriendListItem) {
            binding.textViewHeaderTitle.text = item.title
            binding.textViewHeaderCount.text = item.subTitle
        }
    }

    private inner class FriendHolder(private val binding: ListItemFriendBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FriendListItem) {
            binding.textViewFriendName.text = item.title
            binding.textViewLastMessage.text = item.lastMessage
            binding.textViewUpdatedAt.text = item.updatedAt
            binding.textViewUnreadCount.text = "${item.unreadCount}"
            binding.textViewUnreadCount.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
            if (item.avatarUrl.isEmpty()) ImageUtils.displayRoundImageFromRes(context, R.drawable.usericon_default, binding.imageViewFriendIcon)
            else ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, binding.imageViewFriendIcon)

            // REQUESTED and DECLINE open the request sheet, WAITING and DENIED the pending sheet.
            when (item.friendStatus) {
                FriendStatus.REQUESTED, FriendStatus.DECLINE -> {
                    binding.imageViewFriendIcon.setOnClickListener { listener.onClickRequestedIcon(item) }
                    binding.root.setOnClickListener { listener.onClickRequestedRow(item) }
                }
                FriendStatus.FRIEND -> {
                    binding.imageViewFriendIcon.setOnClickListener { listener.onClickFriendIcon(item) }
                    binding.root.setOnClickListener { listener.onClickFriendRow(item) }
                }
                FriendStatus.WAITING, FriendStatus.DENIED -> {
                    binding.imageViewFriendIcon.setOnClickListener { listener.onClickWaitingIcon(item) }
                    binding.root.setOnClickListener { listener.onClickWaitingRow(item) }
                }
                else -> {}
            }
        }
    }
}
