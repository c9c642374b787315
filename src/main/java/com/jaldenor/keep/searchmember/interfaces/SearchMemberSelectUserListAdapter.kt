/*
 * Shows members as rows of avatar and name, backed by a private list that the caller can replace,
 * append to, or trim by index. None of the three mutators notify the RecyclerView, so the caller
 * has to signal each change. Tapping an avatar passes the item and its current position to the
 * listener.
 */
package com.jaldenor.keep.searchmember.interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ListItemMemberBinding
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.utils.ImageUtils

class SearchMemberSelectUserListAdapter(private val context: Context, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This list alone drives getItemCount and binding, and userIds is derived from it on each
     * read.
     */
    private val memberListItems = mutableListOf<MemberListItem>()

    interface OnItemClickListener {
        fun onSelectedUserClick(item: MemberListItem, index: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_member, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return memberListItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder) return
        val item = memberListItems[position]

        // Only the avatar is clickable. It reports the row's position at the tap, which stays right
        // when the adapter is told of a single removal; while the row awaits layout it has none and
        // the tap does nothing.
        holder.binding.imageIcon.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                listener.onSelectedUserClick(item, holder.adapterPosition)
            }
        }

        ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, holder.binding.imageIcon)
        holder.binding.textViewUserName.text = item.userName

    }

    /**
     * Clears the list first, then takes the given elements, so later edits to the passed list do
     * not show here.
     */
    fun replaceMemberListItem(memberListItems: List<MemberListItem>) {
        this.memberListItems.clear()
        this.memberListItems.addAll(memberListItems)
    }

    /**
     * An index outside 0 until size throws IndexOutOfBoundsException. A position reported by
     * onSelectedUserClick fits this range.
     */
    fun removeMemberItem(index: Int) {
        memberListItems.removeAt(index)
    }

    fun addMemberItem(memberListItem: MemberListItem) {
        memberListItems.add(memberListItem)
    }

    /**
     * Builds a new list on every read, so edits to it leave the adapter unchanged. For example,
     * two members give two ids in display order.
     */
    val userIds: MutableList<String> get() = memberListItems.map { it.userId }.toMutableList()

    private class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        // The !! throws if the inflated layout has no data binding.
        val binding = DataBindingUtil.bind<ListItemMemberBinding>(itemView)!!
    }
}
