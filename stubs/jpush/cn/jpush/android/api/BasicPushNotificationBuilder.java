// Stand-in for the JPush push SDK, written from the app's calls (see the class comment).
package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for JPush's default notification builder (cn.jpush.android.api.BasicPushNotificationBuilder):
 * the notification flags and defaults the service would apply to the notifications it posts.
 */
public class BasicPushNotificationBuilder {
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
