/*
 * Receives the result of resending a text message, passes the message and any error to the
 * activity's message collection, then calls sendMessageNotification.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.BaseChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage

internal class ResendResultHandler(
    private val listener: ResendFailedMessageClickListener
) : BaseChannel.ResendUserMessageHandler {

    override fun onSent(message: UserMessage?, e: SendBirdException?) {
        // The collection must already exist; a null mMessageCollection throws here.
        listener.activity.mMessageCollection!!.handleSendMessageResponse(message, e)
        listener.activity.sendMessageNotification()
    }
}
