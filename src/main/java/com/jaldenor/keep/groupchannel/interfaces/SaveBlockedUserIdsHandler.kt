/*
 * Saves the IDs of users returned by a user list query as a set in PreferenceUtils. On error
 * nothing is written, so any set saved earlier stays unchanged.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.android.UserListQuery

internal object SaveBlockedUserIdsHandler : UserListQuery.UserListQueryResultHandler {

    override fun onResult(users: List<User>?, e: SendBirdException?) {
        if (e != null) {
            return
        }

        val blockedUserIds = arrayListOf<String>()
        // A null list without an error throws here; duplicate IDs collapse when the list becomes a
        // set.
        for (user in users!!) {
            blockedUserIds.add(user.userId)
        }
        PreferenceUtils.setBlockedUserIds(blockedUserIds.toSet())
    }
}
