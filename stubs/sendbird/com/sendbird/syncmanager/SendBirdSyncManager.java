// Stand-in for the SendBird SyncManager, written from the app's calls: the device's local cache of
// channels and failed messages, and the open collections built on it.
package com.sendbird.syncmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendBirdSyncManager {
    private static final SendBirdSyncManager instance = new SendBirdSyncManager();

    private volatile String userId;
    final Map<String, GroupChannel> channels = new ConcurrentHashMap<>();
    /** channel url to its failed messages, by requestId */
    private final Map<String, Map<String, BaseMessage>> failedMessages = new ConcurrentHashMap<>();
    final List<ChannelCollection> channelCollections = new CopyOnWriteArrayList<>();
    final List<MessageCollection> messageCollections = new CopyOnWriteArrayList<>();

    public static SendBirdSyncManager getInstance() {
        return instance;
    }

    /** The stand-in writes no log. */
    public static void setLoggerLevel(int level) {
    }

    /** Sets up the cache for this user; another user's cache is dropped. */
    public static void setup(Context context, String userId, CompletionHandler handler) {
        if (!Objects.equals(userId, instance.userId)) {
            instance.clearCache();
            instance.userId = userId;
        }
        post(() -> handler.onCompleted(null));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    Map<String, BaseMessage> failedMessages(String channelUrl) {
        return failedMessages.computeIfAbsent(channelUrl, url -> new LinkedHashMap<>());
    }

    void clearChannels() {
        channels.clear();
        for (ChannelCollection collection : channelCollections) {
            collection.clear();
        }
    }

    /** Drops everything cached; open collections are cleared. */
    public void clearCache() {
        clearChannels();
        failedMessages.clear();
        for (MessageCollection collection : messageCollections) {
            collection.clear();
        }
    }

    /** Drops the cache if it is this user's. */
    public void clearCache(String userId) {
        if (Objects.equals(userId, this.userId)) {
            clearCache();
        }
    }
}
