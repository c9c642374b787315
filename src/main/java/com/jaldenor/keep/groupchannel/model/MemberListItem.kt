/*
 * Holds one member row and can tell whether the login name differs from the shown name.
 */
package com.jaldenor.keep.groupchannel.model

data class MemberListItem(
    val userId: String = "",
    var avatarUrl: String = "",
    val userName: String = "",
    val loginUserName: String = "") {

    /**
     * Returns false when the login name is empty; "amy" against "Amy" returns true.
     */
    fun isUserNameChanged(): Boolean {
        return loginUserName.isNotEmpty() && loginUserName != userName
    }

}
