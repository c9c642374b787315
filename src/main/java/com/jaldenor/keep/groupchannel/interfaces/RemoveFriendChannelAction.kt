/*
 * After the remove-friend call succeeds, creates the DIRECT_MESSAGE group channel with the member
 * and the signed-in user, and RemoveFriendCreateHandler carries the chain on from its result.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.GroupChannel
import io.reactivex.functions.Action

class RemoveFriendChannelAction(listener: RemoveFriendClickListener) : Action {

    val listener: RemoveFriendClickListener

    init {
        this.listener = listener
    }

    override fun run() {
        val userIds = arrayListOf(listener.item.userId, PreferenceUtils.getUserId())
        GroupChannel.createChannelWithUserIds(userIds, true, null, null, null, "DIRECT_MESSAGE", RemoveFriendCreateHandler(this))
    }
}
