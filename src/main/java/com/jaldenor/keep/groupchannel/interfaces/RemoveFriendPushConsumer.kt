/*
 * Final step of the remove-friend chain, run for either push outcome: toasts, sets the
 * sync-manager setup flag, decides whether the activity should finish, clears the sync cache,
 * closes the dialog and refreshes friend status.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import com.jaldenor.keep.extension.isDirectMessage
import com.jaldenor.keep.home.BaseApplication
import com.sendbird.syncmanager.SendBirdSyncManager
import io.reactivex.functions.BiConsumer
import org.json.JSONObject

class RemoveFriendPushConsumer(hideHandler: RemoveFriendHideHandler) : BiConsumer<JSONObject, Throwable> {

    val hideHandler: RemoveFriendHideHandler

    init {
        this.hideHandler = hideHandler
    }

    override fun accept(obj: JSONObject?, e: Throwable?) {
        // A failed push is only logged; the cleanup below still runs.
        if (e != null) {
            e.printStackTrace()
        }

        val activity = hideHandler.sendHandler.handler.action.listener.activity

        // The toast is shown on safeContext while its text comes from activity.
        Toast.makeText(
                hideHandler.sendHandler.handler.action.listener.safeContext,
                activity.getString(R.string.remove_friend), Toast.LENGTH_LONG
        ).show()

        // Setup `SendBirdSyncManager`
        val baseApp = activity.application as BaseApplication
        baseApp.setSyncManagerSetup(true)

        // A null mChannel gives false; otherwise the flag takes that channel's isDirectMessage()
        // result.
        activity.shouldFinish = if (activity.mChannel != null) {
            activity.mChannel!!.isDirectMessage()
        } else {
            false
        }
        SendBirdSyncManager.getInstance().clearCache()

        hideHandler.sendHandler.handler.action.listener.profileDialog.dismiss()
        activity.updateFriendStatus()
    }

}
