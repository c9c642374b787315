/*
 * Passes a tap on an image file message view to the non-null item click listener with the message
 * captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Click listener for [GroupChannelAdapter.OtherImageFileMessageHolder].
 *
 */
internal class OtherImageFileMessageHolderClickListener constructor(
    private val listener: GroupChannelAdapter.OnItemClickListener,
    private val message: FileMessage
) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.onFileMessageItemClick(message)
    }
}
