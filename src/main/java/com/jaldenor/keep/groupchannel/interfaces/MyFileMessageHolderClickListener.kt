/*
 * Passes a tap to the item click listener with the file message captured at construction.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.sendbird.android.FileMessage

/**
 * Click listener for [GroupChannelAdapter.MyFileMessageHolder].
 *
 */
internal class MyFileMessageHolderClickListener constructor(private val listener: GroupChannelAdapter.OnItemClickListener?,
                                                              private val message: FileMessage) : View.OnClickListener {
    override fun onClick(view: View) {
        // A null listener makes this throw.
        listener!!.onFileMessageItemClick(message)
    }
}
