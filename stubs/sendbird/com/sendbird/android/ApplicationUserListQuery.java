// Stand-in for the SendBird SDK, written from the app's calls: the users known to the server,
// optionally only those with the given ids.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class ApplicationUserListQuery extends UserListQuery {
    private List<String> userIdsFilter;

    ApplicationUserListQuery() {
    }

    public void setUserIdsFilter(List<String> userIds) {
        userIdsFilter = userIds;
    }

    @Override
    List<User> users() throws SendBirdException {
        SendBird.userId();
        List<User> users = new ArrayList<>();
        for (User user : ChatServer.users.values()) {
            if (userIdsFilter == null || userIdsFilter.contains(user.userId)) {
                users.add(user);
            }
        }
        return users;
    }
}
