/*
 * Holds one friend-request entry, and reports a changed username whenever its title differs from
 * its login username.
 */
package com.jaldenor.keep.friendrequest.model

data class FriendRequestItem(
    val userId: Int = 0,
    val title: String = "",
    val loginUserName: String = "",
    val avatarUrl: String = "",
    val friendStatus: FriendRequestStatus = FriendRequestStatus.NONE,
) {
    fun isUserNameChanged() = title != loginUserName
}
