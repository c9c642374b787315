/*
 * Posts a GENERAL_MESSAGE user message whose text and data are both channel_deleted to the created
 * channel, then hands that channel to RemoveFriendSendHandler. A creation error returns silently,
 * ending the chain.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessageParams

class RemoveFriendCreateHandler(action: RemoveFriendChannelAction) : GroupChannel.GroupChannelCreateHandler {

    val action: RemoveFriendChannelAction

    init {
        this.action = action
    }

    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
        if (e != null) {
            return
        }

        val data = "channel_deleted"
        val params = UserMessageParams().apply {
            customType = "GENERAL_MESSAGE"
            this.data = data
            message = data
        }
        channel!!.sendUserMessage(params, RemoveFriendSendHandler(this, channel))
    }
}
