/*
 * Sets up app-wide services at start and holds shared state that other classes read and write.
 * onCreate registers this object for activity lifecycle callbacks, then initialises preferences,
 * JPush and SendBird in that order. currentChannelUrl records the channel the user is viewing, so
 * push handling can skip notifications for it. A started-activity counter raises
 * shouldGroupChannelRefresh once the app has left the foreground.
 */
package com.jaldenor.keep.home;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.jaldenor.keep.utils.PreferenceUtils;
import com.sendbird.android.SendBird;
import com.sendbird.syncmanager.SendBirdSyncManager;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private boolean mIsSyncManagerSetup = false;

    /**
     * An empty string means no channel is open. isCurrentChannelUrl then matches only an empty
     * argument, and a null argument never matches.
     */
    private String currentChannelUrl = "";

    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;

    /**
     * Set to true below when the app goes to the background; this class never sets it back to
     * false.
     */
    public boolean shouldGroupChannelRefresh = false;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        //preferences manager
        PreferenceUtils.init(getApplicationContext());

        //JPush register
        initializeJpush();

        //SendBird
        SendBird.init("YOUR_SENDBIRD_APP_ID", getApplicationContext());

        SendBirdSyncManager.setLoggerLevel(98765);
    }

    public void setCurrentChannelUrl(String channelUrl) {
        currentChannelUrl = channelUrl;
    }

    public void resetCurrentChannelUrl() {
        currentChannelUrl = "";
    }

    public boolean isCurrentChannelUrl(String channelUrl) {
        return currentChannelUrl.equals(channelUrl);
    }

    public boolean isSyncManagerSetup() {
        return mIsSyncManagerSetup;
    }

    public void setSyncManagerSetup(boolean syncManagerSetup) {
        mIsSyncManagerSetup = syncManagerSetup;
    }

    private void initializeJpush() {

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());

        // Pushes shown by JPush's default builder are dismissed on tap and use only the default
        // lights, with no default sound or vibration.
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        builder.notificationDefaults = Notification.DEFAULT_LIGHTS;
        JPushInterface.setDefaultPushNotificationBuilder(builder);

        Log.d("[BaseApplication", "RegistrationID: " + JPushInterface.getRegistrationID(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library

            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The id "channel_1" is the one the push receiver passes to its
            // NotificationCompat.Builder, so those notifications post to this high-importance
            // channel.
            NotificationChannel channel = new NotificationChannel("channel_1", "BeeeT Notification", NotificationManager.IMPORTANCE_HIGH);

            // On a secure lock screen only a redacted form of these notifications is shown.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notifManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Pre-increment: the count reaches 1 exactly when the first activity starts with none
        // started before.
        if (++activityReferences == 1) {
            boolean isChangingConfiguration = isActivityChangingConfigurations;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // Recorded before the count check so that a stop caused by a configuration change does not
        // count as leaving the app. For example, rotating with one activity takes the count from 1
        // to 0, but the flag is true, so no refresh is requested.
        isActivityChangingConfigurations = activity.isChangingConfigurations();

        // The count falls to 0 only when no activity remains started, which means the app is in
        // the background.
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            shouldGroupChannelRefresh = true;

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
}
