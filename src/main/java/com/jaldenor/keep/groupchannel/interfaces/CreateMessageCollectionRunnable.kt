/*
 * Runs on the UI thread once sync setup completes. It builds the message collection for the
 * activity's current channel URL, then registers a handler under
 * GroupChannelActivity.CONNECTION_HANDLER_ID that calls the activity's refresh whenever
 * ConnectionManager invokes it.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.home.ConnectionManager

internal class CreateMessageCollectionRunnable(
    private val listener: SyncManagerSetupHandler
) : Runnable {

    override fun run() {
        listener.activity.createMessageCollection(listener.activity.mChannelUrl)
        ConnectionManager.addConnectionManagementHandler(GroupChannelActivity.CONNECTION_HANDLER_ID,
            ConnectionManager.ConnectionManagementHandler { listener.activity.refresh() })
    }
}
