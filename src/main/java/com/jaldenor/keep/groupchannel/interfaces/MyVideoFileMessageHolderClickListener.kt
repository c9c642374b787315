/*
 * Passes a tap on a video file message view to the item click listener with the message captured
 * at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Click listener for [GroupChannelAdapter.MyVideoFileMessageHolder].
 *
 */
internal class MyVideoFileMessageHolderClickListener constructor(private val listener: GroupChannelAdapter.OnItemClickListener?,
                                                                   private val message: FileMessage) : View.OnClickListener {
    override fun onClick(view: View) {
        // A missing listener leaves the tap unhandled.
        if (listener != null) {
            listener.onFileMessageItemClick(message)
        }
    }
}
