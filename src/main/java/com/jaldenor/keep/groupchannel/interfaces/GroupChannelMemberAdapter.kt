/*
 * Lists group channel members in a RecyclerView, each row showing a rounded avatar and the user
 * name, and passes avatar taps to the OnItemClickListener. replaceMemberListItem refills the
 * backing list but triggers no redraw, so the caller must notify the adapter afterwards for the
 * change to appear.
 */
package com.jaldenor.keep.groupchannel.interfaces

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

class GroupChannelMemberAdapter(
    private val context: Context,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val memberListItems: MutableList<MemberListItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_member, parent, false))
    }

    override fun getItemCount(): Int {
        return memberListItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder){
            return
        }

        val item = memberListItems[position]
        // Set again on every bind so a recycled holder reports its current item, not an earlier
        // one.
        holder.binding.imageIcon.setOnClickListener {
            listener.onClick(item)
        }

        ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, holder.binding.imageIcon)
        holder.binding.textViewUserName.text = item.userName
    }


    /**
     * Copies the entries, so later changes to the passed list leave this one unchanged.
     */
    fun replaceMemberListItem(memberListItems: List<MemberListItem>) {
        this.memberListItems.clear()
        this.memberListItems.addAll(memberListItems)
    }

    private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! throws if the row layout is not a data binding layout.
         */
        val binding: ListItemMemberBinding = DataBindingUtil.bind<ListItemMemberBinding>(itemView)!!
    }

    /**
     * Define a callback that will be triggered by the RecyclerView adapter.
     */
    interface OnItemClickListener {
        fun onClick(item: MemberListItem)
    }


}
