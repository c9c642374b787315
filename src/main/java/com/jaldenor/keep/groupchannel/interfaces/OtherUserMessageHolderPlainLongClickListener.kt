/*
 * Reports a long press to a non-null long click listener with the user message and position
 * captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Long click listener for [GroupChannelAdapter.OtherUserMessageHolder].
 *
 */
internal class OtherUserMessageHolderPlainLongClickListener constructor(
    private val longClickListener: GroupChannelAdapter.OnItemLongClickListener,
    private val message: UserMessage,
    private val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        longClickListener.onUserMessageItemLongClick(message, position)
        // Returning true marks the long press as consumed.
        return true
    }
}
