/*
 * Issues a friend-request call for the member; success goes to RequestFriendAction and errors to
 * RequestFriendDismissConsumer, which only closes the dialog, so a failed request shows no toast.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.source.remote.FriendDataSource

class RequestFriendClickListener(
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
        // A userId that is not a decimal integer makes toInt throw before the call.
        FriendDataSource.request(item.userId.toInt())
                .subscribe(RequestFriendAction(this), RequestFriendDismissConsumer(this))
    }
}
