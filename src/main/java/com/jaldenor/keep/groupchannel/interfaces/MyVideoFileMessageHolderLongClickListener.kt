/*
 * Reports a long press on a video file message to the long click listener only while the holder
 * shows neither its progress bar nor its error image.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Long click listener for [GroupChannelAdapter.MyVideoFileMessageHolder].
 *
 */
internal class MyVideoFileMessageHolderLongClickListener constructor(private val holder: GroupChannelAdapter.MyVideoFileMessageHolder,
                                                                       private val longClickListener: GroupChannelAdapter.OnItemLongClickListener?,
                                                                       private val message: FileMessage) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // Both views are checked at press time; if either is visible, the press is consumed
        // without being reported.
        if (holder.circleProgressBar.visibility != View.VISIBLE && holder.isErrorImageView.visibility != View.VISIBLE) {
            if (longClickListener != null) {
                longClickListener.onFileMessageItemLongClick(message)
            }
        }
        return true
    }

}
