/*
 * Passes a tap on a user message view to the non-null item click listener with the message
 * captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Click listener for [GroupChannelAdapter.OtherUserMessageHolder].
 *
 */
internal class OtherUserMessageHolderClickListener constructor(
    private val clickListener: GroupChannelAdapter.OnItemClickListener,
    private val message: UserMessage
) : View.OnClickListener {
    override fun onClick(view: View) {
        clickListener.onUserMessageItemClick(message)
    }
}
