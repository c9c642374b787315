// Stand-in for the SendBird SDK, written from the app's calls. The store keeps one GroupChannel per
// url; per-user state (hidden, read, hidden-before) is kept by user id, and the getters answer for
// the connected user.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupChannel extends BaseChannel {
    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelHideHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelRefreshHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    /** Results of getMessagesByTimestamp. */
    public interface MessageListHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    boolean distinct;
    long createdAt;
    final List<String> memberIds = new CopyOnWriteArrayList<>();
    final List<BaseMessage> messages = new CopyOnWriteArrayList<>();
    /** user id to allowAutoUnhide, for the members who hid the channel */
    final Map<String, Boolean> hidden = new ConcurrentHashMap<>();
    /** user id to the time up to which the user has read */
    final Map<String, Long> readAt = new ConcurrentHashMap<>();
    /** user id to the time before which messages are hidden from the user */
    final Map<String, Long> hiddenBefore = new ConcurrentHashMap<>();

    GroupChannel() {
    }

    /** Creates a channel with these users and the creator; a distinct one with the same members is reused. */
    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct, String name, String coverUrl,
                                                String data, String customType, GroupChannelCreateHandler handler) {
        ChatServer.async(() -> ChatServer.createChannel(SendBird.userId(), userIds, isDistinct, name, customType), handler::onResult);
    }

    public static void getChannel(String url, GroupChannelGetHandler handler) {
        ChatServer.async(() -> ChatServer.channel(SendBird.userId(), url), handler::onResult);
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public List<Member> getMembers() {
        List<Member> members = new ArrayList<>();
        for (String userId : memberIds) {
            members.add(new Member(ChatServer.user(userId)));
        }
        return members;
    }

    /** The channel's custom type is "DIRECT_MESSAGE". */
    public boolean isDirectMessage() {
        return "DIRECT_MESSAGE".equals(getCustomType());
    }

    /** The messages the user sees: those after what the user hid. */
    List<BaseMessage> visibleMessages(String userId) {
        long after = hiddenBefore.getOrDefault(userId, 0L);
        List<BaseMessage> visible = new ArrayList<>();
        for (BaseMessage message : messages) {
            if (message.createdAt > after) {
                visible.add(message);
            }
        }
        return visible;
    }

    /** The newest message the connected user sees, or null. */
    public BaseMessage getLastMessage() {
        User me = SendBird.getCurrentUser();
        List<BaseMessage> visible = visibleMessages(me == null ? "" : me.userId);
        return visible.isEmpty() ? null : visible.get(visible.size() - 1);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    long lastActivity() {
        BaseMessage last = getLastMessage();
        return last == null ? createdAt : last.createdAt;
    }

    /** Messages from others that the connected user has not read. */
    public int getUnreadMessageCount() {
        User me = SendBird.getCurrentUser();
        if (me == null) {
            return 0;
        }
        long read = readAt.getOrDefault(me.userId, 0L);
        int count = 0;
        for (BaseMessage message : visibleMessages(me.userId)) {
            if (message.createdAt > read && message.sender != null && !me.userId.equals(message.sender.userId)) {
                count++;
            }
        }
        return count;
    }

    /** Marks every message in the channel as read by the connected user. */
    public void markAsRead() {
        ChatServer.async(() -> ChatServer.markAsRead(SendBird.userId(), this), (channel, e) -> {
        });
    }

    /**
     * Hides the channel from the connected user's list until, with allowAutoUnhide, a new message
     * arrives; hidePreviousMessages also hides the messages sent so far from that user.
     */
    public void hide(boolean hidePreviousMessages, boolean allowAutoUnhide, GroupChannelHideHandler handler) {
        ChatServer.async(() -> ChatServer.hide(SendBird.userId(), this, hidePreviousMessages, allowAutoUnhide),
                (channel, e) -> handler.onResult(e));
    }

    public void refresh(GroupChannelRefreshHandler handler) {
        ChatServer.async(() -> ChatServer.channel(SendBird.userId(), url), (channel, e) -> handler.onResult(e));
    }

    public void inviteWithUserIds(List<String> userIds, GroupChannelInviteHandler handler) {
        ChatServer.async(() -> ChatServer.invite(SendBird.userId(), this, userIds), (channel, e) -> handler.onResult(e));
    }

    /**
     * Up to limit messages the connected user sees, oldest first, created before (previous) or
     * after the timestamp, with the custom type unless customType is null.
     */
    public void getMessagesByTimestamp(long timestamp, boolean previous, int limit, String customType, MessageListHandler handler) {
        ChatServer.async(() -> {
            List<BaseMessage> found = new ArrayList<>();
            for (BaseMessage message : ChatServer.channel(SendBird.userId(), url).visibleMessages(SendBird.userId())) {
                if ((previous ? message.createdAt < timestamp : message.createdAt > timestamp)
                        && (customType == null || customType.equals(message.customType))) {
                    found.add(message);
                }
            }
            return previous ? found.subList(Math.max(0, found.size() - limit), found.size()) : found.subList(0, Math.min(limit, found.size()));
        }, handler::onResult);
    }
}
