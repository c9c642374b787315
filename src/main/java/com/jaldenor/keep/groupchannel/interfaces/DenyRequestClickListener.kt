/*
 * Click handler that issues a deny call for the member and passes the result to DenyRequestAction
 * or DenyRequestErrorConsumer, holding the activity, item, dialog and both ID sets that those
 * handlers read.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.source.remote.FriendDataSource

class DenyRequestClickListener(
        activity: GroupChannelActivity,
        item: MemberListItem,
        profileDialog: MaterialDialog,
        requestedUserIds: MutableSet<String>,
        declineUserIds: MutableSet<String>
)
    : View.OnClickListener {

    val activity: GroupChannelActivity
    val item: MemberListItem
    val profileDialog: MaterialDialog
    /**
     * These are the caller's own set objects; DenyRequestAction removes from and adds to them in
     * place.
     */
    val requestedUserIds: MutableSet<String>
    val declineUserIds: MutableSet<String>

    init {
        this.activity = activity
        this.item = item
        this.profileDialog = profileDialog
        this.requestedUserIds = requestedUserIds
        this.declineUserIds = declineUserIds
    }

    override fun onClick(v: View) {
        // A userId that is not a decimal integer makes toInt throw here.
        FriendDataSource.denyRequest(item.userId.toInt())
                .subscribe(DenyRequestAction(this), DenyRequestErrorConsumer(this))
    }
}
