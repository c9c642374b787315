// Stand-in for the server behind the SendBird SDK, written from the app's calls; not an SDK class:
// the in-memory store behind the SendBird and SyncManager stand-ins, one per JVM.
//
// There is one device per JVM: the user connected through SendBird.connect is its user, and only
// that user's handlers and collections are told of events. Tests act as the OTHER users (peers on
// other devices, or the server) through the public methods below; they run at once and report to
// the device's handlers on the main looper, like the device's own calls:
//   reset()                                  empties the store; disconnects and drops all handlers
//   user(userId)                             the user, created if new
//   updateUser(userId, nickname, profileUrl) sets a user's profile; null leaves a field as it is
//   createChannel(userId, userIds, isDistinct, name, customType)
//                                            a channel made by userId (a distinct one is reused)
//   sendUserMessage(userId, channelUrl, message, data, customType)
//                                            userId sends a text message (900080 when a member blocks userId)
//   updateUserMessage(userId, channelUrl, messageId, message, data, customType)
//                                            userId edits its message; null leaves a field as it is
//   markAsRead(userId, channelUrl)           userId reads the channel
//   blockUser(userId, blockedUserId)         userId blocks another user
//   setMember(userId, channelUrl, isMember)  the server takes userId out of the channel, or puts it back
//   failCalls(calls...)                      the device's calls so named (connect, updateCurrentUserInfo)
//                                            fail as with no network, until called again
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class ChatServer {
    static final int ERR_INVALID = 400100;
    static final int ERR_NOT_AUTHORIZED = 400108;
    static final int ERR_NOT_FOUND = 400201;
    static final int ERR_CONNECTION_REQUIRED = 800101;
    static final int ERR_BLOCKED = 900080;
    static final int ERR_NETWORK = 800120;

    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<String, GroupChannel> channels = new ConcurrentHashMap<>();
    private static final Set<String> failingCalls = ConcurrentHashMap.newKeySet();
    private static long lastMessageId;
    private static long lastChannelId;
    private static long lastTime;

    private ChatServer() {
    }

    interface Call<T> {
        T run() throws SendBirdException;
    }

    interface Result<T> {
        void done(T value, SendBirdException e);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs the call now and posts its value or error to the main looper. */
    static <T> void async(Call<T> call, Result<T> result) {
        try {
            T value = call.run();
            post(() -> result.done(value, null));
        } catch (SendBirdException e) {
            post(() -> result.done(null, e));
        }
    }

    /** A server time, later than any given before. */
    private static synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Channel URLs and message ids keep counting, so nothing kept from before matches a new one. */
    public static synchronized void reset() {
        users.clear();
        channels.clear();
        failingCalls.clear();
        SendBird.reset();
    }

    public static void failCalls(String... calls) {
        failingCalls.clear();
        failingCalls.addAll(Arrays.asList(calls));
    }

    /** Fails the device's call as the network would when a test has made it fail. */
    static void check(String call) throws SendBirdException {
        if (failingCalls.contains(call)) {
            throw new SendBirdException("Network error.", ERR_NETWORK);
        }
    }

    public static User user(String userId) {
        return users.computeIfAbsent(userId, User::new);
    }

    static synchronized GroupChannel channel(String userId, String url) throws SendBirdException {
        GroupChannel channel = url == null ? null : channels.get(url);
        if (channel == null) {
            throw new SendBirdException("Channel not found.", ERR_NOT_FOUND);
        }
        if (!channel.memberIds.contains(userId)) {
            throw new SendBirdException("Not a member of the channel.", ERR_NOT_AUTHORIZED);
        }
        return channel;
    }

    /** Tells the device its channel changed. */
    private static void changed(GroupChannel channel) {
        SendBird.forEachChannelHandler(channel, handler -> handler.onChannelChanged(channel));
    }

    public static synchronized GroupChannel createChannel(String userId, List<String> userIds, boolean isDistinct, String name, String customType) {
        List<String> memberIds = new ArrayList<>(new LinkedHashSet<>(userIds));
        if (!memberIds.contains(userId)) {
            memberIds.add(userId);
        }
        if (isDistinct) {
            for (GroupChannel channel : channels.values()) {
                if (channel.distinct && new HashSet<>(channel.memberIds).equals(new HashSet<>(memberIds))) {
                    return channel;
                }
            }
        }
        GroupChannel channel = new GroupChannel();
        channel.url = "sendbird_group_channel_" + ++lastChannelId;
        channel.name = BaseMessage.text(name);
        channel.customType = BaseMessage.text(customType);
        channel.distinct = isDistinct;
        channel.createdAt = now();
        for (String memberId : memberIds) {
            user(memberId);
        }
        channel.memberIds.addAll(memberIds);
        channels.put(channel.url, channel);
        changed(channel);
        return channel;
    }

    static synchronized GroupChannel invite(String userId, GroupChannel channel, List<String> userIds) throws SendBirdException {
        channel(userId, channel.url);
        for (String invitedId : userIds) {
            if (!channel.memberIds.contains(invitedId)) {
                user(invitedId);
                channel.memberIds.add(invitedId);
            }
        }
        changed(channel);
        return channel;
    }

    /** Stores the message as sent by userId: it gets an id and the server's time. */
    static synchronized BaseMessage send(String userId, GroupChannel channel, BaseMessage message) throws SendBirdException {
        channel(userId, channel.url);
        for (String memberId : channel.memberIds) {
            if (user(memberId).blockedUserIds.contains(userId)) {
                throw new SendBirdException("Blocked by a member of the channel.", ERR_BLOCKED);
            }
        }
        message.messageId = ++lastMessageId;
        message.createdAt = now();
        message.channelUrl = channel.url;
        message.sender = new User(user(userId));
        channel.messages.add(message);
        channel.readAt.put(userId, message.createdAt);
        for (Map.Entry<String, Boolean> hidden : channel.hidden.entrySet()) {
            if (hidden.getValue()) {
                channel.hidden.remove(hidden.getKey());
            }
        }
        if (!byDevice(userId)) {
            SendBird.forEachChannelHandler(channel, handler -> handler.onMessageReceived(channel, message));
        }
        changed(channel);
        return message;
    }

    private static BaseMessage stored(String userId, GroupChannel channel, long messageId) throws SendBirdException {
        channel(userId, channel.url);
        for (BaseMessage message : channel.messages) {
            if (message.messageId == messageId) {
                if (!userId.equals(message.sender.userId)) {
                    throw new SendBirdException("Not the sender of the message.", ERR_NOT_AUTHORIZED);
                }
                return message;
            }
        }
        throw new SendBirdException("Message not found.", ERR_NOT_FOUND);
    }

    private static boolean byDevice(String userId) {
        User me = SendBird.getCurrentUser();
        return me != null && me.userId.equals(userId);
    }

    /** Replaces the sender's message with an edited copy. */
    static synchronized BaseMessage update(String userId, GroupChannel channel, long messageId, Consumer<BaseMessage> edit) throws SendBirdException {
        BaseMessage old = stored(userId, channel, messageId);
        BaseMessage message = old.copy();
        edit.accept(message);
        channel.messages.set(channel.messages.indexOf(old), message);
        if (!byDevice(userId)) {
            SendBird.forEachChannelHandler(channel, handler -> handler.onMessageUpdated(channel, message));
        }
        changed(channel);
        return message;
    }

    static synchronized BaseMessage delete(String userId, GroupChannel channel, long messageId) throws SendBirdException {
        BaseMessage message = stored(userId, channel, messageId);
        channel.messages.remove(message);
        if (!byDevice(userId)) {
            SendBird.forEachChannelHandler(channel, handler -> handler.onMessageDeleted(channel, messageId));
        }
        changed(channel);
        return message;
    }

    static synchronized GroupChannel hide(String userId, GroupChannel channel, boolean hidePreviousMessages, boolean allowAutoUnhide) throws SendBirdException {
        channel(userId, channel.url);
        long time = now();
        channel.hidden.put(userId, allowAutoUnhide);
        channel.readAt.put(userId, time);
        if (hidePreviousMessages) {
            channel.hiddenBefore.put(userId, time);
        }
        changed(channel);
        return channel;
    }

    static synchronized GroupChannel markAsRead(String userId, GroupChannel channel) throws SendBirdException {
        channel(userId, channel.url);
        channel.readAt.put(userId, now());
        if (!byDevice(userId)) {
            SendBird.forEachChannelHandler(channel, handler -> handler.onReadReceiptUpdated(channel));
        }
        changed(channel);
        return channel;
    }

    static synchronized User block(String userId, String blockedUserId) {
        user(userId).blockedUserIds.add(blockedUserId);
        return user(blockedUserId);
    }

    static synchronized User unblock(String userId, String blockedUserId) {
        user(userId).blockedUserIds.remove(blockedUserId);
        return user(blockedUserId);
    }

    public static synchronized User updateUser(String userId, String nickname, String profileUrl) {
        User user = user(userId);
        if (nickname != null) {
            user.nickname = nickname;
        }
        if (profileUrl != null) {
            user.profileUrl = profileUrl;
        }
        return user;
    }

    static synchronized Map<String, String> updateMetaData(String userId, String ownerId, Map<String, String> data) throws SendBirdException {
        if (!userId.equals(ownerId)) {
            throw new SendBirdException("Only the user may change its metadata.", ERR_NOT_AUTHORIZED);
        }
        user(userId).metaData.putAll(data);
        return data;
    }

    /** Copies the file into the server's storage, reporting progress; gives its URL. */
    static String upload(File file, BaseChannel.SendFileMessageWithProgressHandler progress) throws SendBirdException {
        try {
            File dir = Files.createDirectories(new File(System.getProperty("java.io.tmpdir"), "chat-server-files").toPath()).toFile();
            File stored = File.createTempFile("upload", "-" + file.getName(), dir);
            int total = (int) file.length();
            int sent = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(stored)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (progress != null) {
                        int bytesSent = n;
                        int totalSent = sent;
                        post(() -> progress.onProgress(bytesSent, totalSent, total));
                    }
                }
            }
            return "file://" + stored.getAbsolutePath();
        } catch (IOException e) {
            throw new SendBirdException("Upload failed: " + e.getMessage(), ERR_INVALID);
        }
    }

    // What the other users do, for tests (see the top of this file).

    public static UserMessage sendUserMessage(String userId, String channelUrl, String message, String data, String customType) throws SendBirdException {
        UserMessage userMessage = new UserMessage();
        userMessage.message = BaseMessage.text(message);
        userMessage.data = BaseMessage.text(data);
        userMessage.customType = BaseMessage.text(customType);
        return (UserMessage) send(userId, channel(userId, channelUrl), userMessage);
    }

    public static UserMessage updateUserMessage(String userId, String channelUrl, long messageId, String message, String data, String customType) throws SendBirdException {
        return (UserMessage) update(userId, channel(userId, channelUrl), messageId, userMessageEdit(message, data, customType));
    }

    /** Sets the fields of a user message that are not null. */
    static Consumer<BaseMessage> userMessageEdit(String message, String data, String customType) {
        return stored -> {
            UserMessage userMessage = (UserMessage) stored;
            if (message != null) {
                userMessage.message = message;
            }
            if (data != null) {
                userMessage.data = data;
            }
            if (customType != null) {
                userMessage.customType = customType;
            }
        };
    }

    public static void markAsRead(String userId, String channelUrl) throws SendBirdException {
        markAsRead(userId, channel(userId, channelUrl));
    }

    public static void blockUser(String userId, String blockedUserId) {
        block(userId, blockedUserId);
    }

    public static synchronized void setMember(String userId, String channelUrl, boolean isMember) {
        List<String> memberIds = channels.get(channelUrl).memberIds;
        memberIds.remove(userId);
        if (isMember) {
            memberIds.add(userId);
        }
    }
}
