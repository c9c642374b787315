// Stand-in for the SendBird SyncManager, written from the app's calls: the channels of a query, a
// page per fetch, kept up to date from the SendBird channel events.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelCollection {
    private static int lastId;

    private final GroupChannelListQuery query;
    private final String handlerId = "ChannelCollection" + ++lastId;
    private volatile ChannelCollectionHandler collectionHandler;
    private volatile boolean removed;
    /** url of each channel held to the id of its last message (0 for none) */
    private final Map<String, Long> held = new LinkedHashMap<>();

    public ChannelCollection(GroupChannelListQuery query) {
        this.query = query;
        SendBird.addChannelHandler(handlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                changed((GroupChannel) channel);
            }
        });
        SendBirdSyncManager.getInstance().channelCollections.add(this);
    }

    public GroupChannelListQuery getQuery() {
        return query;
    }

    public ChannelCollectionHandler getCollectionHandler() {
        return collectionHandler;
    }

    public void setCollectionHandler(ChannelCollectionHandler handler) {
        collectionHandler = handler;
    }

    private static long lastMessageId(GroupChannel channel) {
        BaseMessage last = channel.getLastMessage();
        return last == null ? 0 : last.getMessageId();
    }

    private void deliver(List<GroupChannel> channels, ChannelEventAction action) {
        SendBirdSyncManager.post(() -> {
            ChannelCollectionHandler handler = collectionHandler;
            if (!removed && handler != null) {
                handler.onChannelEvent(this, channels, action);
            }
        });
    }

    /** Loads the query's next page; channels not held yet are inserted. */
    public void fetch(CompletionHandler handler) {
        query.next((channels, e) -> {
            if (e == null) {
                List<GroupChannel> inserted = new ArrayList<>();
                for (GroupChannel channel : channels) {
                    SendBirdSyncManager.getInstance().channels.put(channel.getUrl(), channel);
                    if (held.put(channel.getUrl(), lastMessageId(channel)) == null) {
                        inserted.add(channel);
                    }
                }
                if (!inserted.isEmpty()) {
                    deliver(inserted, ChannelEventAction.INSERT);
                }
            }
            SendBirdSyncManager.post(() -> handler.onCompleted(e));
        });
    }

    /** A new last message moves a held channel; a channel that now belongs is inserted, one that no longer does removed. */
    private void changed(GroupChannel channel) {
        Long lastId = held.get(channel.getUrl());
        if (!query.includes(channel)) {
            if (lastId != null) {
                held.remove(channel.getUrl());
                deliver(Collections.singletonList(channel), ChannelEventAction.REMOVE);
            }
            return;
        }
        SendBirdSyncManager.getInstance().channels.put(channel.getUrl(), channel);
        long newLastId = lastMessageId(channel);
        held.put(channel.getUrl(), newLastId);
        deliver(Collections.singletonList(channel), lastId == null ? ChannelEventAction.INSERT
                : lastId != newLastId ? ChannelEventAction.MOVE : ChannelEventAction.UPDATE);
    }

    /** Empties the collection; its handler gets CLEAR before this returns. */
    void clear() {
        held.clear();
        ChannelCollectionHandler handler = collectionHandler;
        if (handler != null) {
            handler.onChannelEvent(this, new ArrayList<>(), ChannelEventAction.CLEAR);
        }
    }

    /** Stops the collection: no more events reach its handler. */
    public void remove() {
        removed = true;
        SendBird.removeChannelHandler(handlerId);
        SendBirdSyncManager.getInstance().channelCollections.remove(this);
    }
}
