package com.jaldenor.keep.home;

import com.jaldenor.keep.utils.PreferenceUtils;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

/**
 * Opens and closes the SendBird connection, and tells registered screens when a connection is
 * there to use.
 */
public class ConnectionManager {

    public interface ConnectionManagementHandler {
        /**
         * reconnect is true when a lost connection came back, false for a connection that was
         * already open or has just been opened.
         */
        void onConnected(boolean reconnect);
    }

    public static void connect(String userId, SendBird.ConnectHandler handler) {
        SendBird.connect(userId, handler);
    }

    public static void disconnect(SendBird.DisconnectHandler handler) {
        SendBird.disconnect(handler);
    }

    /**
     * The handler is told at once when the connection is open; otherwise the stored user is
     * connected first and the handler is told when that succeeds. It is told again after every
     * reconnection, until it is removed under the same id.
     */
    public static void addConnectionManagementHandler(String handlerId, final ConnectionManagementHandler handler) {
        SendBird.addConnectionHandler(handlerId, new SendBird.ConnectionHandler() {
            @Override
            public void onReconnectStarted() {
            }

            @Override
            public void onReconnectSucceeded() {
                handler.onConnected(true);
            }

            @Override
            public void onReconnectFailed() {
            }
        });

        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            handler.onConnected(false);
        } else {
            connect(PreferenceUtils.getUserId(), new SendBird.ConnectHandler() {
                @Override
                public void onConnected(User user, SendBirdException e) {
                    if (e == null) {
                        handler.onConnected(false);
                    }
                }
            });
        }
    }

    public static void removeConnectionManagementHandler(String handlerId) {
        SendBird.removeConnectionHandler(handlerId);
    }
}
