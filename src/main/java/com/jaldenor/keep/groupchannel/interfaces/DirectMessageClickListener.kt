/*
 * Opens a chat with the tapped member by creating a group channel of custom type DIRECT_MESSAGE
 * that holds that member and the signed-in user; DirectMessageCreateHandler handles the result.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.GroupChannel

class DirectMessageClickListener(val activity: GroupChannelActivity, item: MemberListItem) : View.OnClickListener {

    val item: MemberListItem

    init {
        this.item = item
    }

    override fun onClick(v: View?) {
        val userIds = arrayListOf(item.userId, PreferenceUtils.getUserId())

        GroupChannel.createChannelWithUserIds(userIds, true, null, null, null, "DIRECT_MESSAGE", DirectMessageCreateHandler(this))
    }
}
