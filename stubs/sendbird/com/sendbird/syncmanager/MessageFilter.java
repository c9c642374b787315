// Stand-in for the SendBird SyncManager, written from the app's calls: which messages a
// MessageCollection holds. ALL is the only message type filter; null custom type or senders mean any.
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;

import java.util.List;

public class MessageFilter {
    final String customType;
    private final List<String> senderUserIds;

    public MessageFilter(BaseChannel.MessageTypeFilter messageType, String customType, List<String> senderUserIds) {
        this.customType = customType;
        this.senderUserIds = senderUserIds;
    }

    boolean matches(BaseMessage message) {
        return (customType == null || customType.equals(message.getCustomType()))
                && (senderUserIds == null || message.getSender() != null && senderUserIds.contains(message.getSender().getUserId()));
    }
}
