/*
 * Error path for the friend-request call: it only closes the profile dialog, with no toast and no
 * status refresh.
 */
package com.jaldenor.keep.groupchannel.interfaces

import io.reactivex.functions.Consumer

class RequestFriendDismissConsumer(listener: RequestFriendClickListener) : Consumer<Throwable> {

    val listener: RequestFriendClickListener

    init {
        this.listener = listener
    }

    override fun accept(throwable: Throwable) {
        listener.profileDialog.dismiss()
    }
}
