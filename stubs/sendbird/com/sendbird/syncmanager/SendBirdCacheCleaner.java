// Stand-in for the SendBird SyncManager, written from the app's calls.
package com.sendbird.syncmanager;

import android.content.Context;

public class SendBirdCacheCleaner {
    /** Drops the cached channels; open channel collections are cleared. Needs no setup or connection. */
    public static void clearGroupChannelCache(Context context) {
        SendBirdSyncManager.getInstance().clearChannels();
    }
}
