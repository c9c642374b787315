/*
 * Holds one row of a friend list, where each field except title has a default and friendStatus
 * falls back to HEADER.
 */
package com.jaldenor.keep.home.model

data class FriendListItem(var title: String,
                          val subTitle: String = "",
                          val userId: String = "", // UserId
                          var unreadCount: Int = 0,
                          var lastMessage: String = "",
                          var updatedAt: String = "",
                          var avatarUrl: String = "",
                          val friendStatus: FriendStatus = FriendStatus.HEADER,
                          val loginUserName: String = ""
) {

    /**
     * This only compares title with loginUserName, so a blank loginUserName makes any non-empty
     * title count as changed.
     */
    fun isUserNameChanged(): Boolean {
        return this.title != loginUserName
    }

}
