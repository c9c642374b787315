package com.jaldenor.keep.searchmember.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ListItemSearchMemberBinding
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.utils.ImageUtils

/**
 * Holds the full member list plus a filtered view of it; the RecyclerView only ever shows the
 * filtered view.
 */
class SearchMemberUserListAdapter(private val context: Context, private val listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var userList: MutableList<MemberListItem> = mutableListOf()
    private var filterUserList: MutableList<MemberListItem> = mutableListOf()
    private var filterWord: String = ""

    // 매치되는 뷰를 생성하여 Holder에 아이템 뷰를 넘겨준다
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_search_member, parent, false)
        return ItemViewHolder(view)
    }

    // 아이템의 개수를 반환합니다
    override fun getItemCount(): Int {
        return filterUserList.size
    }

    // 특정 position 아이템의 viewType 반환
    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    // position번째 데이터를 매치되는 holder에 설정
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is ItemViewHolder -> {
                val item = filterUserList[position]
                holder.itemView.setOnClickListener {
                    // The position is read at the tap and indexes filterUserList as it is then;
                    // while the row awaits layout it has none and the tap does nothing.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onMemberClick(item, holder.adapterPosition)
                    }
                }

                ImageUtils.displayRoundImageFromUrl(context, item.avatarUrl, holder.binding.imageViewSearchUserIcon)
                holder.binding.textViewUserNickname.text = item.userName
            }
        }
    }

    private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding = DataBindingUtil.bind<ListItemSearchMemberBinding>(itemView)!!
    }

    fun replaceMemberListItem(memberListItems: List<MemberListItem>){
        userList.clear()
        userList.addAll(memberListItems)
        // Rebuilt from userList with the current search word, so nothing from before stays.
        filterUserName(filterWord)
        notifyDataSetChanged()
    }

    fun removeMemberItem(index: Int){
        // The index points into the filtered list, so the item must be read from filterUserList
        // before removeAt, then removed from userList by equality.
        userList.remove(filterUserList[index])
        filterUserList.removeAt(index)
        notifyDataSetChanged()
    }

    fun addMemberItem(memberListItem: MemberListItem){
        userList.add(memberListItem)
        // Reapplies the current search word, so the new member only shows if it matches.
        filterUserName(filterWord)
        notifyDataSetChanged()
    }

    fun filterUserName(name: String){
        filterWord = name
        // Case-insensitive prefix match; an empty name matches every user. toMutableList gives a
        // new list, so later edits leave userList untouched.
        filterUserList = userList.filter { it.userName.startsWith(prefix = name, ignoreCase = true) }.toMutableList()
        notifyDataSetChanged()
    }

    fun filterReset(){
        // Copy so the filtered list does not share storage with the full list
        filterUserList = userList.toMutableList()
        filterWord = ""
        notifyDataSetChanged()
    }

    interface OnItemClickListener{
        fun onMemberClick(item: MemberListItem, index: Int)
    }
}
