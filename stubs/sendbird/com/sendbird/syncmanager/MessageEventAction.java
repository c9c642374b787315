// Stand-in for the SendBird SyncManager, written from the app's calls.
package com.sendbird.syncmanager;

public enum MessageEventAction {
    INSERT, UPDATE, REMOVE, CLEAR
}
