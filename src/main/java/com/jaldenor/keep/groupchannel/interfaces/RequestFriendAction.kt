/*
 * Runs after a friend-request call succeeds: closes the dialog, sends a friend-request push with
 * an empty second argument, and refreshes friend status without waiting for the push result.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.common.PushClient
import io.reactivex.functions.Action

class RequestFriendAction(listener: RequestFriendClickListener) : Action {

    val listener: RequestFriendClickListener

    init {
        this.listener = listener
    }

    override fun run() {
        listener.profileDialog.dismiss()
        PushClient(listener.activity).friendRequest(arrayListOf(listener.item.userId), "")
                .subscribe(RequestFriendSuccessConsumer, RequestFriendFailureConsumer)
        listener.activity.updateFriendStatus()
    }
}
