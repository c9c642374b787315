/*
 * Handles JPush broadcasts. It sends a new registration id to the app's server when a login token
 * is stored. For logged-in users only, it turns each received push into an app notification whose
 * tap opens HomeActivity for a call, a channel or the friend tab. The push's extra JSON carries a
 * notificationType: message types are dropped while BaseApplication reports that channel as open,
 * call types save the call data and are tracked by notification id in preferences, and a
 * call-cancel push cancels the tracked ones. Some types only send a local broadcast (CALL_DENY,
 * CALL_CANCEL, FRIEND_REFRESH) to listening screens.
 */
package com.jaldenor.keep.jpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.jaldenor.keep.R;
import com.jaldenor.keep.common.ApiClient;
import com.jaldenor.keep.common.PushClient;
import com.jaldenor.keep.home.BaseApplication;
import com.jaldenor.keep.home.interfaces.HomeActivity;
import com.jaldenor.keep.utils.PreferenceUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    /**
     * Both builders are fields that are rebuilt on each push, so only values set during the
     * current onReceive call are used.
     */
    private TaskStackBuilder stackBuilder;
    private NotificationCompat.Builder mBuilder;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every step below runs inside one try, so a missing extra, unparsable JSON or a missing
        // key ends handling with a printed stack trace and no notification.
        try {
            Bundle bundle = intent.getExtras();

            Logger.d(TAG, "[MyReceiver] 通知を受け取った");

            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

                // The registration id is sent to the server only once a non-empty login token
                // exists; both result handlers only log.
                if(PreferenceUtils.getToken()!=null && !PreferenceUtils.getToken().isEmpty()) {
                    new ApiClient(context).register(regId)
                            .subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject jsonObject) throws Exception {
                                    Logger.d(TAG,"registrationID 登録完了");
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Logger.d(TAG, "registrationID 登録失敗");
                                }
                            });
                }
            }

            //ログインしていなかったら、通知も表示しないように実装
            if(PreferenceUtils.getToken().isEmpty()) {
                return;
            }

            if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                processCustomMessage(context, bundle);

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

                // Removes the notification JPush itself posted for this push, so only the one
                // built below is shown.
                int jpushNotificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                JPushInterface.clearNotificationById(context, jpushNotificationId);

                // EXTRA_EXTRA must hold a JSON object string; otherwise the constructor throws and
                // nothing is posted.
                JSONObject extraJson = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                // only the keys are logged, the payload carries call tokens
                Logger.d(TAG, "[MyReceiver] JSON keys =  " + extraJson.names());
                Logger.d(TAG, "[MyReceiver] JSON > notificationType =  " + String.valueOf(extraJson.getInt("notificationType")));
                Logger.d(TAG, "[MyReceiver] EXTRA_ALERT =  " + bundle.getString(JPushInterface.EXTRA_ALERT));

                // Used as the notification id, its tap action's request code and the group key. For
                // call types it is also saved so it can be cancelled later.
                int notificationId = (int) System.currentTimeMillis() / 1500;

                //check notificationType exists.
                if (!extraJson.isNull("notificationType")){

                    // The alert text becomes the title and the body stays empty; with no alert the
                    // title is an empty string.
                    String text = "";
                    if (bundle.getString(JPushInterface.EXTRA_ALERT) != null){
                        Log.d(TAG, "EXTRA_ALERT is not null");
                        text = bundle.getString(JPushInterface.EXTRA_ALERT);
                    } else {
                        Log.d(TAG, "EXTRA_ALERT is null");
                    }

                    //prepare NotificationCompat
                    mBuilder = new NotificationCompat.Builder(context, "channel_1")
                            .setSmallIcon(R.drawable.icon_channel_gray)
                            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                            .setAutoCancel(true)
                            .setContentTitle(text)
                            .setContentText("")
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND
                                    | NotificationCompat.DEFAULT_LIGHTS
                                    | NotificationCompat.DEFAULT_VIBRATE);

                    // The four chat message types go to the else branch below. Every other type is
                    // checked against the call, channel, friend and update types that follow, and
                    // a type matching none of them still posts a notification, but one with no tap
                    // action.
                    if (extraJson.getInt("notificationType") != PushClient.PUSH_TYPE_MESSAGE
                            && extraJson.getInt("notificationType") != PushClient.PUSH_TYPE_MESSAGE_IMAGE
                            && extraJson.getInt("notificationType") != PushClient.PUSH_TYPE_MESSAGE_STICKER
                            && extraJson.getInt("notificationType") != PushClient.PUSH_TYPE_MESSAGE_VIDEO) {

                        //add notifications
                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_VIDEO_CALL) {
                            // Video call pushes must carry session_id, token and channel_url;
                            // getString throws if any of them is missing.
                            String sessionId = extraJson.getString("session_id");
                            String token = extraJson.getString("token");
                            String channelUrl = extraJson.getString("channel_url");

                            // The true argument marks the stored call as video, and HomeActivity
                            // receives the same values through the intent.
                            PreferenceUtils.setCallDatas(token, sessionId, channelUrl,true);

                            Intent callIntent = HomeActivity.createIntent(context, sessionId, token, channelUrl, true);

                            // The back stack puts the parent activities declared for HomeActivity
                            // under the call intent, so Back from the opened screen follows that
                            // chain.
                            stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(HomeActivity.class);
                            stackBuilder.addNextIntent(callIntent);

                            // Each tap action has the notification's id as its request code, so a
                            // later push's FLAG_UPDATE_CURRENT leaves this one's extras alone.
                            PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(contentIntent);
                            // The group key is unique per notification, so call notifications are
                            // not bundled with each other.
                            mBuilder.setGroup(String.valueOf(notificationId));

                            // Screens listening locally for CALL_RECEIVED learn of the call even
                            // if the notification is never tapped.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CALL_RECEIVED"));
                        }

                        // Same steps as the video branch, with false marking a voice call.
                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_VOICE_CALL) {
                            String sessionId = extraJson.getString("session_id");
                            String token = extraJson.getString("token");
                            String channelUrl = extraJson.getString("channel_url");

                            PreferenceUtils.setCallDatas(token, sessionId, channelUrl,false);

                            Intent callIntent = HomeActivity.createIntent(context, sessionId, token, channelUrl, false);

                            stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(HomeActivity.class);
                            stackBuilder.addNextIntent(callIntent);

                            PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(contentIntent);
                            mBuilder.setGroup(String.valueOf(notificationId));

                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CALL_RECEIVED"));
                        }

                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_CHANNEL) {
                            // A channel push without channel_url still gets a tap action, built
                            // with an empty URL.
                            String channelUrl = extraJson.has("channel_url")?extraJson.getString("channel_url") : "";
                            Intent messageIntent = HomeActivity.createToChannelIntent(context, channelUrl);

                            stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(HomeActivity.class);
                            stackBuilder.addNextIntent(messageIntent);

                            PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(contentIntent);
                        }

                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_FRIEND) {
                            // Tab 0 is stored when the push arrives, before any tap.
                            PreferenceUtils.setCurrentTabPosition(0);
                            Intent mainIntent = new Intent(context, HomeActivity.class);

                            stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(HomeActivity.class);
                            stackBuilder.addNextIntent(mainIntent);

                            PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(contentIntent);

                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("FRIEND_REFRESH"));
                        }

                        // A denied call only informs listening screens; returning here skips the
                        // notify step, so nothing is shown.
                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_CALL_DENY) {
                            Log.d(TAG, "60");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CALL_DENY"));
                            return;
                        }

                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_CALL_CANCEL) {
                            Log.d(TAG, "70");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CALL_CANCEL"));

                            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationMgr != null) {
                                // These are the ids saved after each call notification was posted
                                // further below.
                                ArrayList<String> callNotificationIds = PreferenceUtils.getCallNotificationIds();

                                // With no stored ids, the method returns before removeCallData, so
                                // the call data stays stored.
                                if (callNotificationIds == null) return;

                                for (String data : callNotificationIds){
                                    // Ids are stored as decimal strings by addCallNotificationId below.
                                    notificationMgr.cancel(Integer.parseInt(data));
                                }
                            }

                            // Clears the stored call data once every tracked call notification is
                            // cancelled.
                            PreferenceUtils.removeCallData();

                            return;
                        }

                        // Refresh-only push: listeners are told, and no notification is posted.
                        if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_FRIEND_LIST_UPDATE) {
                            Log.d(TAG, "80");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("FRIEND_REFRESH"));
                            return;
                        }
                    } else {

                        //そのメッセージのチャンネルにいたら、通知きたしないよう
                        Logger.d(TAG, "text message");

                        // Message pushes must carry channel_url; a missing key throws and nothing
                        // is posted.
                        String channelUrl = extraJson.getString("channel_url");

                        // The instanceof check avoids a failed cast when the application object is
                        // some other class, and in that case the notification is always posted.
                        if(context.getApplicationContext() instanceof BaseApplication
                                && ((BaseApplication) context.getApplicationContext()).isCurrentChannelUrl(channelUrl)) {
                            return;
                        }

                        Intent messageIntent = HomeActivity.createToChannelIntent(context, channelUrl);

                        // Tab 2 is stored when the push arrives, not when it is tapped.
                        PreferenceUtils.setCurrentTabPosition(2);

                        stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(HomeActivity.class);
                        stackBuilder.addNextIntent(messageIntent);

                        PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(contentIntent);
                    }

                }

                //deliver the Notification
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is the millisecond clock cast to int first and then divided by 1500. For
                // example, a cast value of 3,000,000 gives 2000, so the id steps by one about
                // every 1.5 seconds, and two pushes in the same step share an id, the later
                // replacing the earlier.
                notificationManager.notify(notificationId, mBuilder.build());

                // Only voice and video call notifications are tracked, so that a later CALL_CANCEL
                // push can cancel them by id.
                if (extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_VOICE_CALL || extraJson.getInt("notificationType") == PushClient.PUSH_TYPE_VIDEO_CALL){
                    PreferenceUtils.addCallNotificationId(String.valueOf(notificationId));
                }

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 用户点击打开了通知");

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

                Logger.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {

                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);

                Logger.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to "+connected);

                Log.d(TAG, "ACTION_CONNECTION_CHANGE " );

            } else {
                Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void processCustomMessage(Context context, Bundle bundle) {
    }

    // 打印所有的intent extra数据
    private static String printBundle(Bundle bundle) {
        // Builds one line per bundle key: the notification id is read as an int, the connection
        // flag as a boolean, and any other key through get.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty or absent extra JSON adds no line for that key.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    Logger.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    // Each top-level JSON key becomes its own line under the EXTRA_EXTRA key, with
                    // values read through optString. A parse error logs and skips only this key.
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it =  json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

}
