// Stand-in for the SendBird SDK, written from the app's calls: pages through a list of users; each
// next() continues after the last page it returned.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public abstract class UserListQuery {
    public interface UserListQueryResultHandler {
        void onResult(List<User> list, SendBirdException e);
    }

    private int limit = 20;
    private int offset;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The whole list, as the server has it now. */
    abstract List<User> users() throws SendBirdException;

    public void next(UserListQueryResultHandler handler) {
        ChatServer.async(() -> {
            List<User> users = users();
            List<User> page = new ArrayList<>(users.subList(Math.min(offset, users.size()), Math.min(offset + limit, users.size())));
            offset += page.size();
            return page;
        }, handler::onResult);
    }
}
