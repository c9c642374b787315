package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.home.ConnectionManager

internal class GroupChannelActivityOnResume2Runnable(
    private val listener: GroupChannelActivityOnResume2
) : Runnable {

    override fun run() {
        listener.activity.createMessageCollection(listener.activity.mChannelUrl)
        // Registered under the fixed CONNECTION_HANDLER_ID. Every reconnection calls refresh() on
        // the activity.
        ConnectionManager.addConnectionManagementHandler(GroupChannelActivity.CONNECTION_HANDLER_ID,
            ConnectionManager.ConnectionManagementHandler { listener.activity.refresh() })
    }
}
