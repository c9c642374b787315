/*
 * Runs when SyncManager setup finishes. It marks setup as done on the application object, then
 * schedules creation of the message collection on the UI thread.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.home.BaseApplication
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.handler.CompletionHandler

internal class SyncManagerSetupHandler(
    val activity: GroupChannelActivity
) : CompletionHandler {

    override fun onCompleted(e: SendBirdException?) {
        (activity.application as BaseApplication).isSyncManagerSetup = true
        activity.runOnUiThread(CreateMessageCollectionRunnable(this))
    }
}
