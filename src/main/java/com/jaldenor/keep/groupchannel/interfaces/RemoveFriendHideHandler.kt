/*
 * Runs after the channel is hidden; on error it prints the trace and stops. On success it sends a
 * friend-update push for the member, reaching context and item back through send handler, create
 * handler, action and listener.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.common.PushClient
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

class RemoveFriendHideHandler(sendHandler: RemoveFriendSendHandler) : GroupChannel.GroupChannelHideHandler {

    val sendHandler: RemoveFriendSendHandler

    init {
        this.sendHandler = sendHandler
    }

    override fun onResult(e: SendBirdException?) {
        if (e != null) {    // Error.
            e.printStackTrace()
            return
        }

        PushClient(sendHandler.handler.action.listener.safeContext).updateFriend(arrayListOf(sendHandler.handler.action.listener.item.userId))
                .subscribe(RemoveFriendPushConsumer(this))
    }

}
