package com.jaldenor.keep.friendrequest.model

/**
 * NONE is the default status for a new FriendRequestItem.
 */
enum class FriendRequestStatus {
    REQUESTED,   // 친구 요청 받은 상태
    FRIEND,      // 친구인 상태
    WAITING,     // 친구 수락 대기 중인 상태
    NONE,        // 친구가 아닌 상태
    BLOCKED,     // 친구 차단 상태
    DECLINE,     // 친구 거절 상태
}
