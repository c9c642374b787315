/*
 * Click handler that starts a cancel-request call for the member, sending completion to
 * CancelRequestAction and errors to CancelRequestErrorConsumer, which both read the activity, item
 * and dialog held here.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.source.remote.FriendDataSource

class CancelRequestClickListener(
        activity: GroupChannelActivity,
        item: MemberListItem,
        profileDialog: MaterialDialog
)
    : View.OnClickListener {

    val activity: GroupChannelActivity
    val item: MemberListItem
    val profileDialog: MaterialDialog

    init {
        this.activity = activity
        this.item = item
        this.profileDialog = profileDialog
    }

    override fun onClick(v: View) {
        // toInt throws NumberFormatException if userId is not a decimal integer, before any call
        // is made.
        FriendDataSource.cancelRequest(item.userId.toInt())
                .subscribe(CancelRequestAction(this), CancelRequestErrorConsumer(this))
    }
}
