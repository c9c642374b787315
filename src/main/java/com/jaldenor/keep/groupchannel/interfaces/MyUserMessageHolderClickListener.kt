/*
 * Passes a tap to the item click listener with the user message captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.UserMessage

/**
 * Click listener for [GroupChannelAdapter.MyUserMessageHolder].
 *
 */
internal class MyUserMessageHolderClickListener constructor(private val clickListener: GroupChannelAdapter.OnItemClickListener,
                                                              private val message: UserMessage) : View.OnClickListener {
    override fun onClick(view: View) {
        // The listener is non-null by type, so no check is needed here.
        clickListener.onUserMessageItemClick(message)
    }
}
