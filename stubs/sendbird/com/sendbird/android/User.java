// Stand-in for the SendBird SDK, written from the app's calls. The store keeps one User per id
// (ChatServer.user); Member copies it.
package com.sendbird.android;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class User {
    public interface MetaDataHandler {
        void onResult(Map<String, String> data, SendBirdException e);
    }

    final String userId;
    String nickname = "";
    String profileUrl = "";
    final Map<String, String> metaData = new ConcurrentHashMap<>();
    final Set<String> blockedUserIds = ConcurrentHashMap.newKeySet();

    User(String userId) {
        this.userId = userId;
    }

    User(User user) {
        this(user.userId);
        nickname = user.nickname;
        profileUrl = user.profileUrl;
        metaData.putAll(user.metaData);
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getMetaData(String key) {
        return metaData.get(key);
    }

    /** Adds the entries to this user's metadata on the server; the current user only. */
    public void updateMetaData(Map<String, String> data, MetaDataHandler handler) {
        ChatServer.async(() -> ChatServer.updateMetaData(SendBird.userId(), userId, data), handler::onResult);
    }
}
