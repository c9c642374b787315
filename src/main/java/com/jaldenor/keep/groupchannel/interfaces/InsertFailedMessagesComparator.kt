package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.BaseMessage

/**
 * Orders messages by creation time, newest first; used when inserting failed messages.
 */
internal object InsertFailedMessagesComparator : Comparator<BaseMessage> {
    override fun compare(m1: BaseMessage, m2: BaseMessage): Int {
        val createdAt1 = m1.createdAt
        val createdAt2 = m2.createdAt
        // Newest first: m1 at 100 and m2 at 200 gives 1, placing m2 ahead.
        return when {
            createdAt1 < createdAt2 -> 1
            createdAt1 == createdAt2 -> 0
            else -> -1
        }
    }
}
