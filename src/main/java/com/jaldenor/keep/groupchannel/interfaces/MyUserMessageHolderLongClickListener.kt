/*
 * Reports a long press to the long click listener with the user message and position captured at
 * construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Long click listener for [GroupChannelAdapter.MyUserMessageHolder].
 *
 */
internal class MyUserMessageHolderLongClickListener constructor(private val longClickListener: GroupChannelAdapter.OnItemLongClickListener?,
                                                                  private val message: UserMessage,
                                                                  private val position: Int) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // With no listener set, nothing is reported.
        if (longClickListener != null) {
            longClickListener.onUserMessageItemLongClick(message, position)
        }
        // Returns true so the long press counts as consumed in either case.
        return true
    }

}
