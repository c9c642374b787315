/*
 * Describes, for Gson, a friend-list JSON response: a message plus a data object holding three
 * lists (friends, incoming requests and denied requests), each entry wrapping a user record.
 * SerializedName maps snake_case keys onto camelCase properties, and unannotated properties match
 * keys with the same name.
 */
package com.jaldenor.keep.source.remote.entity

import com.google.gson.annotations.SerializedName

data class FriendList(
    val message: String,
    val data: FriendListData
) {
    /**
     * The JSON keys "requests" and "denied_requests" fill requestingUser and deniedRequestUser.
     */
    data class FriendListData(
        val friends: List<FriendContainer>,
        @SerializedName("requests")
        val requestingUser: List<RequestingUser>,
        @SerializedName("denied_requests")
        val deniedRequestUser: List<DeniedRequestUser>
    ) {
        data class FriendContainer(
            @SerializedName("friend_status_id")
            val friendStatusId: Int,
            val friend: Friend
        ) {
            data class Friend(
                val id: Int,
                @SerializedName("username")
                val userName: String,
                @SerializedName("login_username")
                val loginUserName: String,
                @SerializedName("avatar")
                val avatarUrl: String,
            )
        }

        /**
         * Unlike the other two entry types, a request entry has no friend status id, only the
         * nested user.
         */
        data class RequestingUser(
            val user: User
        ) {
            data class User(
                val id: Int,
                @SerializedName("username")
                val userName: String,
                @SerializedName("login_username")
                val loginUserName: String,
                @SerializedName("avatar")
                val avatarUrl: String,
            )
        }

        data class DeniedRequestUser(
            @SerializedName("friend_status_id")
            val friendStatusId: Int,
            @SerializedName("created_at")
            val createdAt: String,
            @SerializedName("updated_at")
            val updatedAt: String,
            val user: User
        ) {
            /**
             * This user shape has no login_username, unlike Friend and RequestingUser.User.
             */
            data class User(
                val id: Int,
                @SerializedName("username")
                val userName: String,
                @SerializedName("avatar")
                val avatarUrl: String,
            )
        }
    }

}
