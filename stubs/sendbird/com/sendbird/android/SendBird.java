// Stand-in for the SendBird SDK, written from the app's calls: the client side of the in-memory
// chat service in ChatServer. There is one device per JVM; the user connected here is its user.
// Every handler is called back on the main looper.
package com.sendbird.android;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class SendBird {
    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface UserBlockHandler {
        void onBlocked(User user, SendBirdException e);
    }

    public interface UserUnblockHandler {
        void onUnblocked(SendBirdException e);
    }

    public interface UnregisterPushTokenHandler {
        void onUnregistered(SendBirdException e);
    }

    /** Told of what happens in the connected user's channels, whoever caused it. */
    public abstract static class ChannelHandler {
        /** A message from another user. */
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        /** A message changed by another user. */
        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        /** A message deleted by another user. */
        public void onMessageDeleted(BaseChannel channel, long messageId) {
        }

        /** Another member read the channel. */
        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        /** Nothing in the stand-in reports typing. */
        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        /** Anything in the channel changed: members, last message, hidden or read state. */
        public void onChannelChanged(BaseChannel channel) {
        }
    }

    public enum ConnectionState {
        CONNECTING, OPEN, CLOSED
    }

    private static volatile User currentUser;
    private static volatile ConnectionState connectionState = ConnectionState.CLOSED;
    private static final Map<String, ChannelHandler> channelHandlers = new ConcurrentHashMap<>();
    private static final Map<String, ConnectionHandler> connectionHandlers = new ConcurrentHashMap<>();

    /** The app id and context are not needed by the in-memory service. */
    public static boolean init(String appId, Context context) {
        return true;
    }

    /** Connects as this user, whom the server creates on first connect. */
    public static void connect(String userId, ConnectHandler handler) {
        ChatServer.async(() -> {
            ChatServer.check("connect");
            if (userId == null || userId.isEmpty()) {
                throw new SendBirdException("Invalid user id.", ChatServer.ERR_INVALID);
            }
            currentUser = ChatServer.user(userId);
            connectionState = ConnectionState.OPEN;
            return currentUser;
        }, handler::onConnected);
    }

    public static void disconnect(DisconnectHandler handler) {
        currentUser = null;
        connectionState = ConnectionState.CLOSED;
        ChatServer.post(handler::onDisconnected);
    }

    /** Connects again as the current user, telling the connection handlers; false when there is none. */
    public static boolean reconnect() {
        User user = currentUser;
        connectionState = ConnectionState.CONNECTING;
        forEachConnectionHandler(ConnectionHandler::onReconnectStarted);
        ChatServer.post(() -> {
            connectionState = user == null ? ConnectionState.CLOSED : ConnectionState.OPEN;
            forEachConnectionHandler(user == null ? ConnectionHandler::onReconnectFailed : ConnectionHandler::onReconnectSucceeded);
        });
        return user != null;
    }

    public static ConnectionState getConnectionState() {
        return connectionState;
    }

    /** The connected user, or null. */
    public static User getCurrentUser() {
        return connectionState == ConnectionState.CLOSED ? null : currentUser;
    }

    static String userId() throws SendBirdException {
        User user = getCurrentUser();
        if (user == null) {
            throw new SendBirdException("Connection must be made.", ChatServer.ERR_CONNECTION_REQUIRED);
        }
        return user.userId;
    }

    /** The stand-in never disconnects when the app goes to the background, so there is nothing to switch. */
    public static void setAutoBackgroundDetection(boolean enabled) {
    }

    public static void addConnectionHandler(String id, ConnectionHandler handler) {
        connectionHandlers.put(id, handler);
    }

    public static ConnectionHandler removeConnectionHandler(String id) {
        return connectionHandlers.remove(id);
    }

    private static void forEachConnectionHandler(Consumer<ConnectionHandler> call) {
        ChatServer.post(() -> {
            for (ConnectionHandler handler : connectionHandlers.values()) {
                call.accept(handler);
            }
        });
    }

    public static void addChannelHandler(String id, ChannelHandler handler) {
        channelHandlers.put(id, handler);
    }

    public static ChannelHandler removeChannelHandler(String id) {
        return channelHandlers.remove(id);
    }

    /** Tells the channel handlers, if the connected user is a member of the channel. */
    static void forEachChannelHandler(GroupChannel channel, Consumer<ChannelHandler> call) {
        User user = getCurrentUser();
        if (user == null || !channel.memberIds.contains(user.userId)) {
            return;
        }
        ChatServer.post(() -> {
            for (ChannelHandler handler : new ArrayList<>(channelHandlers.values())) {
                call.accept(handler);
            }
        });
    }

    /** Drops the connection and every handler (ChatServer.reset). */
    static void reset() {
        currentUser = null;
        connectionState = ConnectionState.CLOSED;
        channelHandlers.clear();
        connectionHandlers.clear();
    }

    public static void blockUserWithUserId(String userId, UserBlockHandler handler) {
        ChatServer.async(() -> ChatServer.block(userId(), userId), handler::onBlocked);
    }

    public static void unblockUserWithUserId(String userId, UserUnblockHandler handler) {
        ChatServer.async(() -> ChatServer.unblock(userId(), userId), (user, e) -> handler.onUnblocked(e));
    }

    /** The users the connected user has blocked. */
    public static UserListQuery createBlockedUserListQuery() {
        return new UserListQuery() {
            @Override
            List<User> users() throws SendBirdException {
                List<User> users = new ArrayList<>();
                for (String blockedId : ChatServer.user(userId()).blockedUserIds) {
                    users.add(ChatServer.user(blockedId));
                }
                return users;
            }
        };
    }

    public static ApplicationUserListQuery createApplicationUserListQuery() {
        return new ApplicationUserListQuery();
    }

    /** Sets the connected user's nickname and profile URL; null leaves one as it is. */
    public static void updateCurrentUserInfo(String nickname, String profileUrl, UserInfoUpdateHandler handler) {
        ChatServer.async(() -> {
            ChatServer.check("updateCurrentUserInfo");
            return ChatServer.updateUser(userId(), nickname, profileUrl);
        }, (user, e) -> handler.onUpdated(e));
    }

    /** Uploads the image; the server gives the user its URL as the profile URL. */
    public static void updateCurrentUserInfoWithProfileImage(String nickname, File profileImage, UserInfoUpdateHandler handler) {
        ChatServer.async(() -> ChatServer.updateUser(userId(), nickname, ChatServer.upload(profileImage, null)),
                (user, e) -> handler.onUpdated(e));
    }

    /** The app registers no push token with this service, so there is none to remove. */
    public static void unregisterPushTokenAllForCurrentUser(UnregisterPushTokenHandler handler) {
        ChatServer.async(SendBird::userId, (userId, e) -> handler.onUnregistered(e));
    }
}
