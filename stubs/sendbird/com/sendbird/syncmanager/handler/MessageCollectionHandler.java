// Stand-in for the SendBird SyncManager, written from the app's calls: what a MessageCollection
// tells its handler, by the state of the messages (sent, pending, failed).
package com.sendbird.syncmanager.handler;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.FailedMessageEventActionReason;
import com.sendbird.syncmanager.MessageCollection;
import com.sendbird.syncmanager.MessageEventAction;

import java.util.List;

public abstract class MessageCollectionHandler {
    public void onSucceededMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
    }

    public void onPendingMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
    }

    public void onFailedMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action,
                                     FailedMessageEventActionReason reason) {
    }

    /** The stand-in reports every event through the three methods above and does not call this one. */
    public void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
    }
}
