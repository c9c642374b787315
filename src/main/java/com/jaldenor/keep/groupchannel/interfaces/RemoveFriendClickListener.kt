/*
 * Starts the remove-friend chain: closes the dialog, issues the remove call and on success runs
 * RemoveFriendChannelAction. Each later step reaches back through its constructor links to this
 * object's activity, item, dialog and safeContext.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.source.remote.FriendDataSource

class RemoveFriendClickListener(
        activity: GroupChannelActivity,
        profileDialog: MaterialDialog,
        item: MemberListItem,
        safeContext: GroupChannelActivity
)
    : View.OnClickListener {

    val activity: GroupChannelActivity
    val profileDialog: MaterialDialog
    val item: MemberListItem
    /**
     * Used as the Context for the later push client and toast.
     */
    val safeContext: GroupChannelActivity

    init {
        this.activity = activity
        this.profileDialog = profileDialog
        this.item = item
        this.safeContext = safeContext
    }

    override fun onClick(v: View) {
        profileDialog.dismiss()
        FriendDataSource.removeFriend(item.userId.toInt())
                .subscribe(RemoveFriendChannelAction(this), RemoveFriendErrorConsumer(this))
    }

}
