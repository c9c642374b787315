/*
 * Handles a tap that accepts a member's request. It passes the member's id to
 * FriendDataSource.acceptRequest and hands the result to ApproveRequestAction or
 * ApproveRequestErrorConsumer, each of which gets this listener.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.source.remote.FriendDataSource

class ApproveRequestClickListener(
    val activity: GroupChannelActivity,
    val item: MemberListItem,
    val profileDialog: MaterialDialog,
    val declineUserIds: MutableSet<String>
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The id is stored as a string and converted here, so a non-numeric id throws
        // NumberFormatException before any request starts.
        FriendDataSource.acceptRequest(item.userId.toInt()).subscribe(
                ApproveRequestAction(this),
                ApproveRequestErrorConsumer(this)
        )
    }
}
