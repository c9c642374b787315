package com.jaldenor.keep.utils;

import android.content.Context;

import com.sendbird.syncmanager.SendBirdSyncManager;
import com.sendbird.syncmanager.handler.CompletionHandler;

public class SyncManagerUtils {

    /**
     * Sets up the SyncManager's local cache for the user; handler is told when it is ready.
     */
    public static void setup(Context context, String userId, CompletionHandler handler) {
        SendBirdSyncManager.setup(context, userId, handler);
    }
}
