// Stand-in for the SendBird SyncManager, written from the app's calls: why a failed message event
// happened; UPDATE_RESEND_FAILED when a resend of a failed message failed again.
package com.sendbird.syncmanager;

public enum FailedMessageEventActionReason {
    NONE, UPDATE_RESEND_FAILED
}
