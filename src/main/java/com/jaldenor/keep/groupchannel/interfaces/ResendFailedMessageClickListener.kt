/*
 * Handles the answer to a dialog that offers to resend a failed message. On a positive answer, a
 * text message is resent through the channel and ResendResultHandler reports the result. A file
 * message is instead sent again as a new sticker or file upload, and the failed copy is removed
 * from the adapter.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.content.DialogInterface

import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.UserMessage

internal class ResendFailedMessageClickListener(
    val activity: GroupChannelActivity,
    private val message: BaseMessage
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other button, or a message that is neither a text nor a file message, leaves
        // everything unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (message is UserMessage) {
                val channel = activity.mChannel
                // If the channel is not loaded yet, the tap does nothing and the failed message
                // stays in place.
                if (channel != null) {
                    channel.resendUserMessage(message, ResendResultHandler(this))
                }
            } else if (message is FileMessage) {
                // Stickers are resent by their URL; other files are rebuilt from the temporary
                // local URI that the adapter kept for the failed message.
                if (message.name == "sticker") {
                    activity.sendSticker(message.url)
                } else {
                    val uri = activity.channelAdapter.getTempFileMessageUri(message)
                    activity.sendFileWithThumbnail(uri)
                }

                // Because the file goes out as a new message, the failed copy is dropped here;
                // text messages are updated through ResendResultHandler instead.
                activity.channelAdapter.removeFailedMessages(listOf(message))
            }
        }
    }
}
