// Stand-in for the SendBird SyncManager, written from the app's calls: the messages of a channel
// around a viewpoint time, loaded a page per fetch in either direction and kept up to date from the
// SendBird channel events (once the newest messages are loaded) and from what the app sends.
// Sent messages are held by messageId; pending ones (messageId 0) and failed ones by requestId.
// Failed messages are kept in the SendBirdSyncManager cache, per channel.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Registers a SendBird channel handler under a per-instance id and adds itself to the manager's
 * list of collections, so live edits and deletions in this channel reach the sent messages it
 * holds. Each fetch widens the before/after window to the createdAt of every message returned;
 * newestLoaded becomes true once a NEXT page comes back shorter than PAGE_SIZE, and only after
 * that are newly received messages inserted. appendMessage and handleSendMessageResponse move a
 * message, by requestId, from pending to the manager's failed cache or to the sent map, reporting
 * REMOVE on the list it leaves and INSERT or UPDATE on the one it joins. Every event goes through
 * post, which drops it once remove() has been called or while no handler is set.
 */
public class MessageCollection {
    public enum Direction {
        PREVIOUS, NEXT
    }

    private static final int PAGE_SIZE = 30;
    private static int lastId;

    private final GroupChannel channel;
    private final MessageFilter filter;
    private final String handlerId = "MessageCollection" + ++lastId;
    private volatile MessageCollectionHandler collectionHandler;
    private volatile boolean removed;
    /** PREVIOUS loads messages created before this, NEXT after that. */
    private long before;
    private long after;
    private boolean newestLoaded;
    private final Map<Long, BaseMessage> succeeded = new LinkedHashMap<>();
    private final Map<String, BaseMessage> pending = new LinkedHashMap<>();

    /** A collection around the viewpoint time; Long.MAX_VALUE starts at the newest messages. */
    public MessageCollection(GroupChannel channel, MessageFilter filter, long viewpointTimestamp) {
        this.channel = channel;
        this.filter = filter;
        before = viewpointTimestamp == Long.MAX_VALUE ? viewpointTimestamp : viewpointTimestamp + 1;
        after = viewpointTimestamp;
        SendBirdSyncManager.getInstance().channels.put(channel.getUrl(), channel);
        SendBirdSyncManager.getInstance().messageCollections.add(this);
        SendBird.addChannelHandler(handlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel from, BaseMessage message) {
                if (from.getUrl().equals(channel.getUrl()) && newestLoaded && filter.matches(message)
                        && succeeded.put(message.getMessageId(), message) == null) {
                    deliver(MessageEventAction.INSERT, message);
                }
            }

            @Override
            public void onMessageUpdated(BaseChannel from, BaseMessage message) {
                if (from.getUrl().equals(channel.getUrl()) && succeeded.containsKey(message.getMessageId())) {
                    if (filter.matches(message)) {
                        succeeded.put(message.getMessageId(), message);
                        deliver(MessageEventAction.UPDATE, message);
                    } else {
                        deliver(MessageEventAction.REMOVE, succeeded.remove(message.getMessageId()));
                    }
                }
            }

            @Override
            public void onMessageDeleted(BaseChannel from, long messageId) {
                BaseMessage message = from.getUrl().equals(channel.getUrl()) ? succeeded.remove(messageId) : null;
                if (message != null) {
                    deliver(MessageEventAction.REMOVE, message);
                }
            }
        });
    }

    /** Builds the collection from the cached channel, which works without a connection. */
    public static void create(String channelUrl, MessageFilter filter, long viewpointTimestamp, MessageCollectionCreateHandler handler) {
        GroupChannel channel = channelUrl == null ? null : SendBirdSyncManager.getInstance().channels.get(channelUrl);
        SendBirdSyncManager.post(() -> {
            if (channel == null) {
                handler.onResult(null, new SendBirdException("Channel not in the cache.", 400201));
            } else {
                handler.onResult(new MessageCollection(channel, filter, viewpointTimestamp), null);
            }
        });
    }

    public GroupChannel getChannel() {
        return channel;
    }

    public void setCollectionHandler(MessageCollectionHandler handler) {
        collectionHandler = handler;
    }

    private void post(Consumer<MessageCollectionHandler> call) {
        SendBirdSyncManager.post(() -> {
            MessageCollectionHandler handler = collectionHandler;
            if (!removed && handler != null) {
                call.accept(handler);
            }
        });
    }

    private void deliver(MessageEventAction action, BaseMessage message) {
        deliver(action, Collections.singletonList(message));
    }

    private void deliver(MessageEventAction action, List<BaseMessage> messages) {
        post(handler -> handler.onSucceededMessageEvent(this, messages, action));
    }

    private void deliverPending(MessageEventAction action, BaseMessage message) {
        post(handler -> handler.onPendingMessageEvent(this, Collections.singletonList(message), action));
    }

    private void deliverFailed(MessageEventAction action, List<BaseMessage> messages, FailedMessageEventActionReason reason) {
        post(handler -> handler.onFailedMessageEvent(this, messages, action, reason));
    }

    private Map<String, BaseMessage> failed() {
        return SendBirdSyncManager.getInstance().failedMessages(channel.getUrl());
    }

    /** Loads the next page of sent messages in that direction. */
    public void fetchSucceededMessages(Direction direction, CompletionHandler handler) {
        boolean previous = direction == Direction.PREVIOUS;
        channel.getMessagesByTimestamp(previous ? before : after, previous, PAGE_SIZE, filter.customType, (messages, e) -> {
            if (e == null) {
                List<BaseMessage> inserted = new ArrayList<>();
                for (BaseMessage message : messages) {
                    before = Math.min(before, message.getCreatedAt());
                    after = Math.max(after, message.getCreatedAt());
                    if (filter.matches(message) && succeeded.put(message.getMessageId(), message) == null) {
                        inserted.add(message);
                    }
                }
                newestLoaded |= !previous && messages.size() < PAGE_SIZE;
                if (!inserted.isEmpty()) {
                    deliver(MessageEventAction.INSERT, inserted);
                }
            }
            if (handler != null) {
                SendBirdSyncManager.post(() -> handler.onCompleted(e));
            }
        });
    }

    public void fetch(Direction direction, CompletionHandler handler) {
        fetchSucceededMessages(direction, handler);
    }

    /** Delivers the failed messages kept for the channel. */
    public void fetchFailedMessages(CompletionHandler handler) {
        List<BaseMessage> messages = new ArrayList<>(failed().values());
        if (!messages.isEmpty()) {
            deliverFailed(MessageEventAction.INSERT, messages, FailedMessageEventActionReason.NONE);
        }
        SendBirdSyncManager.post(() -> handler.onCompleted(null));
    }

    /** Adds a pending message (messageId 0) or a sent one, which settles its pending message. */
    public void appendMessage(BaseMessage message) {
        if (!filter.matches(message)) {
            return;
        }
        if (message.getMessageId() == 0) {
            pending.put(message.getRequestId(), message);
            deliverPending(MessageEventAction.INSERT, message);
            return;
        }
        handleSendMessageResponse(message, null);
    }

    /** Settles a pending or failed message: sent, or failed (again) when e is set. */
    public void handleSendMessageResponse(BaseMessage message, SendBirdException e) {
        BaseMessage sent = pending.remove(message.getRequestId());
        if (sent != null) {
            deliverPending(MessageEventAction.REMOVE, sent);
        }
        if (e != null) {
            BaseMessage earlier = failed().put(message.getRequestId(), message);
            deliverFailed(earlier == null ? MessageEventAction.INSERT : MessageEventAction.UPDATE, Collections.singletonList(message),
                    earlier == null ? FailedMessageEventActionReason.NONE : FailedMessageEventActionReason.UPDATE_RESEND_FAILED);
            return;
        }
        BaseMessage earlier = failed().remove(message.getRequestId());
        if (earlier != null) {
            deliverFailed(MessageEventAction.REMOVE, Collections.singletonList(earlier), FailedMessageEventActionReason.NONE);
        }
        deliver(succeeded.put(message.getMessageId(), message) == null ? MessageEventAction.INSERT : MessageEventAction.UPDATE, message);
    }

    /** Replaces a held sent or failed message with this version. */
    public void updateMessage(BaseMessage message) {
        if (message.getMessageId() != 0 && succeeded.containsKey(message.getMessageId())) {
            succeeded.put(message.getMessageId(), message);
            deliver(MessageEventAction.UPDATE, message);
        } else if (failed().containsKey(message.getRequestId())) {
            failed().put(message.getRequestId(), message);
            deliverFailed(MessageEventAction.UPDATE, Collections.singletonList(message), FailedMessageEventActionReason.NONE);
        }
    }

    /** Takes the message out of the collection, whichever state it is in. */
    public void deleteMessage(BaseMessage message) {
        BaseMessage removedMessage = message.getMessageId() == 0 ? null : succeeded.remove(message.getMessageId());
        if (removedMessage != null) {
            deliver(MessageEventAction.REMOVE, removedMessage);
        } else if ((removedMessage = pending.remove(message.getRequestId())) != null) {
            deliverPending(MessageEventAction.REMOVE, removedMessage);
        } else if ((removedMessage = failed().remove(message.getRequestId())) != null) {
            deliverFailed(MessageEventAction.REMOVE, Collections.singletonList(removedMessage), FailedMessageEventActionReason.NONE);
        }
    }

    /** Empties the sent messages after the cache was cleared; fetching starts again at the newest. */
    void clear() {
        succeeded.clear();
        before = Long.MAX_VALUE;
        after = Long.MAX_VALUE;
        newestLoaded = false;
        deliver(MessageEventAction.CLEAR, new ArrayList<>());
    }

    /** Stops the collection: no more events reach its handler. */
    public void remove() {
        removed = true;
        SendBird.removeChannelHandler(handlerId);
        SendBirdSyncManager.getInstance().messageCollections.remove(this);
    }
}
