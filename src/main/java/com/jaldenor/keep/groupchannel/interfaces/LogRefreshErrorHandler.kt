/*
 * Group channel refresh callback that prints the stack trace when an exception is passed and does
 * nothing when it is null.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

internal class LogRefreshErrorHandler : GroupChannel.GroupChannelRefreshHandler {

    override fun onResult(e: SendBirdException?) {
        e?.printStackTrace()
    }
}
