/*
 * Runs after an approve call succeeds: shows a toast, closes the profile dialog, drops the
 * member's ID from the listener's decline set, saves that set, then asks the activity to refresh
 * friend status.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import com.jaldenor.keep.utils.PreferenceUtils
import io.reactivex.functions.Action

class ApproveRequestAction(listener: ApproveRequestClickListener) : Action {

    val listener: ApproveRequestClickListener

    init {
        this.listener = listener
    }

    override fun run() {
        Toast.makeText(listener.activity, listener.activity.getString(R.string.approve), Toast.LENGTH_LONG).show()
        listener.profileDialog.dismiss()

        // 刪除此 ID
        listener.declineUserIds.remove(listener.item.userId)
        // Saves the whole set after the removal; an ID that was not in the set leaves it
        // unchanged.
        PreferenceUtils.setDeclineUserIds(listener.declineUserIds)
        listener.activity.updateFriendStatus()
    }
}
