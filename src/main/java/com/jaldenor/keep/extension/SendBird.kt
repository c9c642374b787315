/*
 * Extension helpers over SendBird SDK types: they title a group channel from its custom type,
 * detect direct messages and call messages from marker strings, and read or write a user's login
 * username in metadata under the key loginUsername.
 */
package com.jaldenor.keep.extension

import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.sendbird.android.SendBirdException
import com.sendbird.android.User

fun GroupChannel.name(): String {
    // Any other custom type gets an empty title.
    return when (customType) {
        "DIRECT_MESSAGE" -> {
            // A direct message is titled with the other member's nickname
            members.find { it.userId != PreferenceUtils.getUserId() }?.nickname ?: ""
        }
        "GROUP_CHANNEL" -> {
            name
        }
        else -> {
            ""
        }
    }
}

fun GroupChannel.isDirectMessage(): Boolean = customType == "DIRECT_MESSAGE"

/**
 * Any other non-empty data counts as a call.
 */
fun BaseMessage.isCall(): Boolean = data.isNotEmpty()
        && data != "canceled_message"
        && data != "STICKER"
        && data != "channel_deleted"

fun Member.loginUserName(): String = getMetaData("loginUsername") ?: ""

fun User.updateLoginUserName(
    loginUserName: String,
    handler: (Map<String, String>?, SendBirdException?) -> Unit
) {
    updateMetaData(mapOf("loginUsername" to loginUserName), User.MetaDataHandler { data, e -> handler(data, e) })
}
