/*
 * Passes a tap on an image file message view to the item click listener with the message captured
 * at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Click listener for [GroupChannelAdapter.MyImageFileMessageHolder].
 *
 */
internal class MyImageFileMessageHolderClickListener constructor(private val listener: GroupChannelAdapter.OnItemClickListener?,
                                                                   private val message: FileMessage) : View.OnClickListener {
    override fun onClick(view: View) {
        // With no listener set, the tap is ignored.
        if (listener != null) {
            listener.onFileMessageItemClick(message)
        }
    }
}
