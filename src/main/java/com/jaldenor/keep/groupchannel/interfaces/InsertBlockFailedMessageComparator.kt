package com.jaldenor.keep.groupchannel.interfaces

import com.sendbird.android.BaseMessage

/**
 * Orders messages by creation time, newest first; used when inserting a blocked failed message.
 */
internal object InsertBlockFailedMessageComparator : Comparator<BaseMessage> {
    override fun compare(m1: BaseMessage, m2: BaseMessage): Int {
        val createdAt1 = m1.createdAt
        val createdAt2 = m2.createdAt
        // Reversed order: createdAt 200 against 100 gives -1, so the newer message sorts first.
        return when {
            createdAt1 < createdAt2 -> 1
            createdAt1 == createdAt2 -> 0
            else -> -1
        }
    }
}
