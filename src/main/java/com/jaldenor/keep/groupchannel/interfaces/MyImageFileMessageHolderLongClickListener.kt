/*
 * Reports a long press on an image file message view to the long click listener with the message
 * captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Long click listener for [GroupChannelAdapter.MyImageFileMessageHolder].
 *
 */
internal class MyImageFileMessageHolderLongClickListener constructor(private val longClickListener: GroupChannelAdapter.OnItemLongClickListener?,
                                                                       private val message: FileMessage) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        if (longClickListener != null) {
            longClickListener.onFileMessageItemLongClick(message)
        }
        // Returns true, consuming the long press, even when no listener is set.
        return true
    }

}
