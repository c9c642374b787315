/*
 * Runs after the channel_deleted message is sent; on error it logs and stops, otherwise hides the
 * channel it was given and passes control to RemoveFriendHideHandler.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.util.Log
import com.sendbird.android.BaseChannel
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage

class RemoveFriendSendHandler(handler: RemoveFriendCreateHandler, groupChannel: GroupChannel) : BaseChannel.SendUserMessageHandler {

    val handler: RemoveFriendCreateHandler
    /**
     * The channel from the create step, kept here because onSent does not receive it.
     */
    val groupChannel: GroupChannel

    init {
        this.handler = handler
        this.groupChannel = groupChannel
    }

    override fun onSent(userMessage: UserMessage, e: SendBirdException?) {
        if (e != null) {    // Error.
            Log.e(GroupChannelActivity.LOG_TAG, e.toString())
            return
        }

        groupChannel.hide(true, true, RemoveFriendHideHandler(this))
    }

}
