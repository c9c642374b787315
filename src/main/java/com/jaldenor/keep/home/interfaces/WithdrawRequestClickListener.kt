/*
 * Handles the withdraw tap in a friend request dialog by cancelling the request for the item's
 * user id. Completion goes to WithdrawRequestAction and failure goes to
 * WithdrawRequestErrorConsumer, and both read this listener's fields.
 */
package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.home.model.FriendListItem
import com.jaldenor.keep.source.remote.FriendDataSource

internal class WithdrawRequestClickListener(
        internal val fragment: FriendListFragment,
        internal val item: FriendListItem,
        internal val safeContext: Context,
        internal val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        // parseInt throws NumberFormatException if userId is not a decimal integer, before any
        // request is made.
        FriendDataSource.cancelRequest(Integer.parseInt(item.userId))
                .subscribe(
                        WithdrawRequestAction(this),
                        WithdrawRequestErrorConsumer(this)
                )
    }
}
