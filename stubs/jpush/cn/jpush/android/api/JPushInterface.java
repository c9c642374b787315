// Stand-in for the JPush push SDK, written from the app's calls (see the class comment).
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the JPush push service's client API (cn.jpush.android.api.JPushInterface), written
 * from the app's calls. There is no push server here: the host delivers a push by broadcasting the
 * ACTION_ intents below, with the EXTRA_ keys, to the app's receiver.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_EXTRA = "extra";
    public static final String EXTRA_ALERT = "alert";
    public static final String EXTRA_CONNECTION_CHANGE = "connection_change";

    private static String registrationId;

    /**
     * The stand-in writes no log.
     */
    public static void setDebugMode(boolean debug) {
    }

    /**
     * Registers this install: the registration id is made on the first init of the JVM and kept.
     */
    public static synchronized void init(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Empty until init has registered this install.
     */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId == null ? "" : registrationId;
    }

    /**
     * The alias is bound on the push server, which is not here, so there is nothing local to drop.
     */
    public static void deleteAlias(Context context, int sequence) {
    }

    /**
     * Removes a notification the service posted.
     */
    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * The builder shapes the notifications the service posts; this stand-in posts none itself.
     */
    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
    }
}
