package com.jaldenor.keep.home.model

/**
 * FriendListItem uses HEADER as its default friendStatus.
 */
enum class FriendStatus {
    HEADER,     // ヘッダー
    REQUESTED,
    FRIEND,     // 友だち
    WAITING,    // 申請中
    NONE,       // ユーザ
    BLOCKED,     // 拒否中
    DENIED,
    DECLINE         // 申請取り消し
}
