/*
 * Reports a long press to a long click listener that must be non-null, passing the user message
 * and position captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Long click listener for [GroupChannelAdapter.MyUserMessageHolder].
 *
 */
internal class MyUserMessageHolderPlainLongClickListener constructor(private val longClickListener: GroupChannelAdapter.OnItemLongClickListener,
                                                                       private val message: UserMessage,
                                                                       private val position: Int) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // No null check is needed because the parameter type is non-null.
        longClickListener.onUserMessageItemLongClick(message, position)
        // Returning true marks the long press as consumed.
        return true
    }

}
