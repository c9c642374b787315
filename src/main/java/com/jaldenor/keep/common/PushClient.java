/*
 * Builds push notifications for calls, messages, channels and friend events and sends them through
 * ApiClient.sendNotification. Each public method writes a notification type code, and usually a
 * channel_url, into a small map, serializes it to a JSON string, and turns each recipient id into
 * an alias by prefixing the R.string.alias_prefix resource. The numeric type code is sent twice:
 * as the "alert" field of the /push request and inside the JSON payload under "notificationType".
 * The returned Single comes from ApiClient, so nothing is sent until it is subscribed. Each call
 * creates a new ApiClient, and with it a new Volley queue.
 */
package com.jaldenor.keep.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaldenor.keep.R;
import com.jaldenor.keep.utils.PreferenceUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClient {
    /**
     * JSON key that carries the type code inside every payload, so a receiver can tell the
     * notifications apart.
     */
    private static final String PUSH_MESSAGE_NOTIFICATION_TYPE = "notificationType";
    /**
     * Type codes, one for each public sender below; each method writes its code both in the
     * payload and as the alert value.
     */
    public static final int PUSH_TYPE_VOICE_CALL = 10;
    public static final int PUSH_TYPE_VIDEO_CALL = 20;
    public static final int PUSH_TYPE_MESSAGE = 30;
    public static final int PUSH_TYPE_MESSAGE_IMAGE = 31;
    public static final int PUSH_TYPE_MESSAGE_STICKER = 32;
    public static final int PUSH_TYPE_MESSAGE_VIDEO = 33;
    public static final int PUSH_TYPE_CHANNEL = 40;
    public static final int PUSH_TYPE_FRIEND = 50;
    public static final int PUSH_TYPE_CALL_DENY = 60;
    public static final int PUSH_TYPE_CALL_CANCEL = 70;
    public static final int PUSH_TYPE_FRIEND_LIST_UPDATE = 80;

    private String TAG = "PushClient";
    private RequestQueue requestQueue;

    private Context context;

    /**
     * Only stores the context; it is needed later for the alias prefix resource and for each new
     * ApiClient.
     */
    public PushClient(Context context) {
        this.context = context;
    }

    private Single<JSONObject> send(final String url, HashMap<String, Object> params, final Boolean auth) {
        return Single.create((SingleEmitter<JSONObject> emitter) -> {
            JSONObject parameters = null;

            if (params != null) {
                parameters = new JSONObject(params);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getApiUrl() + url, parameters, response -> {
                try {
                    if (response.get("data") instanceof JSONObject) {
                        emitter.onSuccess(response.getJSONObject("data"));
                    } else {
                        emitter.onSuccess(response);
                    }
                } catch (JSONException e) {
                    emitter.onError(e);
                }
            }, emitter::onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                    if (auth) {
                        headers.put("Authorization","Bearer " + PreferenceUtils.getToken());
                        headers.put("Accept","application/json");
                        headers.put("Content-Type", "application/json, charset=utf8");
                    }
                    return headers;
                }
            };

            requestQueue.add(request);
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Sends {"notificationType":10,"channel_url":…,"session_id":…,"token":…} to every opponent, so
     * the callee gets what it needs to join the call session.
     */
    public Single<JSONObject> voiceCall(ArrayList<String> opponentIds, String channelId, String sessionId, String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_VOICE_CALL);
        params.put("channel_url", channelId);
        params.put("session_id", sessionId);
        params.put("token", token);
        // The payload is sent as a string; ApiClient puts it in "extras" unchanged.
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            // With a prefix of "u_" and id "42", the alias would be "u_42". An empty opponentIds
            // list still sends a request with an empty alias array.
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        // A fresh ApiClient, and so a fresh request queue, is built for each notification.
        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_VOICE_CALL, aliases, message);
    }

    /**
     * Same payload shape as voiceCall, tagged 20 instead of 10.
     */
    public Single<JSONObject> videoCall(ArrayList<String> opponentIds, String channelId, String sessionId, String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_VIDEO_CALL);
        params.put("channel_url", channelId);
        params.put("session_id", sessionId);
        params.put("token", token);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_VIDEO_CALL, aliases, message);
    }

    /**
     * The payload carries only the type code and channel_url; the message text itself is not
     * included.
     */
    public Single<JSONObject> message(ArrayList<String> opponentIds, String channelId) {
        Log.d("kt > PushClient", "message notifiction " + opponentIds.toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_MESSAGE);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_MESSAGE, aliases, message);
    }

    /**
     * Same as message, tagged with the image code so the receiver can show an image notification.
     */
    public Single<JSONObject> messageImage(ArrayList<String> opponentIds, String channelId) {
        Log.d("kt > PushClient", "message notifiction " + opponentIds.toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_MESSAGE_IMAGE);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_MESSAGE_IMAGE, aliases, message);
    }

    /**
     * Same as message, tagged with the sticker code.
     */
    public Single<JSONObject> messageSticker(ArrayList<String> opponentIds, String channelId) {
        Log.d("kt > PushClient", "message notifiction " + opponentIds.toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_MESSAGE_STICKER);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_MESSAGE_STICKER, aliases, message);
    }

    /**
     * Same as message, tagged with the video code.
     */
    public Single<JSONObject> messageVideo(ArrayList<String> opponentIds, String channelId) {
        Log.d("kt > PushClient", "message notifiction " + opponentIds.toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_MESSAGE_VIDEO);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_MESSAGE_VIDEO, aliases, message);
    }


    /**
     * Unlike the other senders, this skips the current user, so a list of all channel members can
     * be passed directly.
     */
    public Single<JSONObject> channel(ArrayList<String> opponentIds, String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_CHANNEL);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        // Compared with equals, so an id must match the stored user id exactly to be left out.
        String myId = PreferenceUtils.getUserId();
        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);

            // 自身には飛ばさない
            if (!opponentId.equals(myId)) {
                aliases.add(context.getString(R.string.alias_prefix) + opponentId);
            }
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_CHANNEL, aliases, message);
    }

    /**
     * The payload holds only notificationType; channelId is not added.
     */
    public Single<JSONObject> friendRequest(ArrayList<String> opponentIds, String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_FRIEND);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_FRIEND, aliases, message);
    }

    /**
     * Tells the other side that the call was denied; the payload holds the code and channel_url.
     */
    public Single<JSONObject> callDeny(ArrayList<String> opponentIds, String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_CALL_DENY);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_CALL_DENY, aliases, message);
    }

    /**
     * Tells the other side that the call was canceled, with the same payload shape as callDeny.
     */
    public Single<JSONObject> callCancel(ArrayList<String> opponentIds, String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_CALL_CANCEL);
        params.put("channel_url", channelId);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_CALL_CANCEL, aliases, message);
    }

    /**
     * Takes no channel; the payload holds only the friend-list-update code.
     */
    public Single<JSONObject> updateFriend(ArrayList<String> opponentIds){
        Log.d("kt > PushClient", "message notifiction " + opponentIds.toString());
        HashMap<String, Object> params = new HashMap<>();
        params.put(PUSH_MESSAGE_NOTIFICATION_TYPE, PUSH_TYPE_FRIEND_LIST_UPDATE);
        String message = (new JSONObject(params)).toString();

        ArrayList<String> aliases = new ArrayList<String>();
        for(int i = 0; i < opponentIds.size(); i++) {
            String opponentId = opponentIds.get(i);
            aliases.add(context.getString(R.string.alias_prefix) + opponentId);
        }

        ApiClient apiClient = new ApiClient(context);
        return apiClient.sendNotification(PUSH_TYPE_FRIEND_LIST_UPDATE, aliases, message);
    }

    private String getApiUrl() {
        return "https://dev.push-service.example/api";
    }
}
