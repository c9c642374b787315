package com.jaldenor.keep.home.interfaces

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.home.model.FriendListItem

internal class FriendListFragmentOnClickRequestedRow3(
        internal val fragment: FriendListFragment,
        internal val item: FriendListItem,
        internal val safeContext: Context,
        internal val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        // The same listener stands nested in FriendListFragment with its Action and Error.
        FriendListFragment.OnClickRequestedRow3(fragment, item, safeContext, dialog).onClick(v)
    }
}
