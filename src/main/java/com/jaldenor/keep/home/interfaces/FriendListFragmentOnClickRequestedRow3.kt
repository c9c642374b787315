package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.home.model.FriendListItem
import com.jaldenor.keep.source.remote.FriendDataSource

internal class FriendListFragmentOnClickRequestedRow3(
        internal val fragment: FriendListFragment,
        internal val item: FriendListItem,
        internal val safeContext: Context,
        internal val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        // The id is parsed before subscribing, so a non-numeric userId throws
        // NumberFormatException here instead of reaching the error consumer.
        FriendDataSource.denyRequest(Integer.parseInt(item.userId))
                .subscribe(
                        FriendListFragmentOnClickRequestedRow3Action(this),
                        FriendListFragmentOnClickRequestedRow3Consumer(this)
                )
    }
}
