/*
 * Reports a long press to the long click listener with the user message and position captured at
 * construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Long click listener for [GroupChannelAdapter.OtherUserMessageHolder].
 *
 */
internal class OtherUserMessageHolderLongClickListener constructor(
    private val longClickListener: GroupChannelAdapter.OnItemLongClickListener?,
    private val message: UserMessage,
    private val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // Skipped when no listener is set.
        if (longClickListener != null) {
            longClickListener.onUserMessageItemLongClick(message, position)
        }
        // Returning true consumes the press either way.
        return true
    }
}
