/*
 * Handles the channel-creation result: on error it only prints the stack trace; on success it
 * starts GroupChannelActivity for the new channel, titled with the member's name, and finishes the
 * current activity.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

class DirectMessageCreateHandler(listener: DirectMessageClickListener) : GroupChannel.GroupChannelCreateHandler {

    val listener: DirectMessageClickListener

    init {
        this.listener = listener
    }

    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
        if (e != null) {
            e.printStackTrace()
            return
        }

        // The non-null assertion relies on channel being set whenever e is null.
        val intent = GroupChannelActivity.createIntent(listener.activity, listener.item.userName, channel!!.customType, channel.url)
        listener.activity.startActivity(intent)
        listener.activity.finish()
    }

}
