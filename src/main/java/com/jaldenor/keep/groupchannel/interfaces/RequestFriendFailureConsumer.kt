/*
 * Shared error handler for the friend-request push; it only prints the stack trace.
 */
package com.jaldenor.keep.groupchannel.interfaces

import io.reactivex.functions.Consumer

object RequestFriendFailureConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
