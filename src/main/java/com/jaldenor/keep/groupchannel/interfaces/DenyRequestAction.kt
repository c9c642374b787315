/*
 * Runs after a deny call succeeds: closes the dialog, toasts, moves the member's ID from the
 * requested set to the decline set, saving each set after it changes, then refreshes friend
 * status.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import com.jaldenor.keep.utils.PreferenceUtils
import io.reactivex.functions.Action

class DenyRequestAction(listener: DenyRequestClickListener) : Action {

    val listener: DenyRequestClickListener

    init {
        this.listener = listener
    }

    override fun run() {
        listener.profileDialog.dismiss()
        Toast.makeText(listener.activity, listener.activity.getString(R.string.deny), Toast.LENGTH_LONG).show()

        // 刪除 ID
        listener.requestedUserIds.remove(listener.item.userId)
        PreferenceUtils.setRequestingUserIds(listener.requestedUserIds)

        // 將此 ID 加入拒絕清單
        listener.declineUserIds.add(listener.item.userId)
        // A set keeps one copy, so denying the same ID twice stores it once.
        PreferenceUtils.setDeclineUserIds(listener.declineUserIds)
        listener.activity.updateFriendStatus()
    }
}
