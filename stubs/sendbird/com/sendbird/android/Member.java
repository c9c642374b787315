// Stand-in for the SendBird SDK, written from the app's calls: a channel member as seen by the
// connected user.
package com.sendbird.android;

public class Member extends User {
    Member(User user) {
        super(user);
    }

    public boolean isBlockedByMe() {
        User me = SendBird.getCurrentUser();
        return me != null && me.blockedUserIds.contains(userId);
    }

    public boolean isBlockingMe() {
        User me = SendBird.getCurrentUser();
        return me != null && ChatServer.user(userId).blockedUserIds.contains(me.userId);
    }
}
