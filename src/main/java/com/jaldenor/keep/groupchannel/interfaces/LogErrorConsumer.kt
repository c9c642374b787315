/*
 * Stateless Rx error consumer that only prints the throwable's stack trace.
 */
package com.jaldenor.keep.groupchannel.interfaces

import io.reactivex.functions.Consumer

internal object LogErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
