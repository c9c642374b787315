/*
 * Passes a tap on a file message view to the item click listener with the message captured at
 * construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Click listener for [GroupChannelAdapter.OtherFileMessageHolder].
 *
 */
internal class OtherFileMessageHolderClickListener constructor(private val listener: GroupChannelAdapter.OnItemClickListener?,
                                                                 private val message: FileMessage) : View.OnClickListener {
    override fun onClick(view: View) {
        // Throws if the listener is null.
        listener!!.onFileMessageItemClick(message)
    }
}
