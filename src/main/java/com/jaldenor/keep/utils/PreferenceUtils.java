/*
 * Stores app settings and small pieces of session state in one private SharedPreferences file,
 * through static getters and setters that all reach it via getSharedPreferences. init must run
 * before any other call, because every access goes through the stored context. Values take four
 * shapes: plain scalars, per-channel keys made by joining a fixed prefix or suffix with a channel
 * URL, string sets of user ids, and JSON strings that Gson writes and reads for lists and maps.
 * The user profile is one JSON string, and each user getter parses a field out of it on every
 * call. Every write ends in apply, and the add and remove helpers read the current value, change
 * it and write the whole value back.
 */
package com.jaldenor.keep.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtils {

    /**
     * Used as a prefix, so channel URL "abc" is stored under "notification:abc".
     */
    private static final String PREFERENCE_PRE_KEY_NOTIF_ENABLED = "notification:";
    private static final String PREFERENCE_KEY_STAMP_PREVIEW_ON = "ConfirmStamp";
    private static final String PREFERENCE_KEY_CURRENT_TAB_POSITION = "NavigationActivity:currentTabPosition";
    private static final String PREFERENCE_KEY_GROUP_CHANNEL_LAST_READ = "last_read";
    /**
     * Used as a suffix, so channel URL "abc" is stored under "abc:background".
     */
    private static final String PREFERENCE_KEY_CHANNEL_BACKGROUND = ":background";
    private static final String PREFERENCE_KEY_LATEST_VERSION = "apiUpdateVersionCode";
    private static final String PREFERENCE_KEY_CALL_DATA_TOKEN = "call_data_token";
    private static final String PREFERENCE_KEY_CALL_DATA_SESSION_ID = "call_data_session_id";
    private static final String PREFERENCE_KEY_CALL_DATA_CHANNEL_URL = "call_data_channel_url";
    private static final String PREFERENCE_KEY_CALL_DATA_IS_VIDEO = "call_data_is_video";
    private static final String PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI = "PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI";
    /**
     * This value is also the start of the URI key above, so a prefix match on it also covers the
     * URI entries.
     */
    private static final String PREFERENCE_KEY_FAILED_FILE_MESSAGE = "PREFERENCE_KEY_FAILED_FILE_MESSAGE";
    private static final String PREFERENCE_KEY_FAILED_CANCELED_FILE_REQUEST_ID = "PREFERENCE_KEY_FAILED_CANCELED_FILE_MESSAGE";
    private static final String PREFERENCE_KEY_CHECKED_NEW_FRIEND_REQUEST_LIST = "PREFERENCE_KEY_CHECKED_NEW_FRIEND_REQUEST_LIST";

    private static final String PREFERENCE_KEY_USER = "user";
    private static final String PREFERENCE_KEY_WAITING_IDS = "waiting_ids";
    private static final String PREFERENCE_KEY_DECLINE_IDS = "decline_ids";
    private static final String PREFERENCE_KEY_DENIED_IDS = "denied_ids";
    private static final String PREFERENCE_KEY_FRIEND_IDS = "friend_ids";
    private static final String PREFERENCE_KEY_BLOCKED_IDS = "blocked_ids";
    private static final String PREFERENCE_KEY_REQUESTING_IDS = "requesting_ids";
    private static final String PREFERENCE_KEY_TOKEN = "token";
    private static final String PREFERENCE_KEY_STATUS_CODE = "put:statusCode";
    private static final String PREFERENCE_KEY_CONNECTED = "connected";
    private static final String PREFERENCE_KEY_CALL_DATA = "callData";

    /**
     * Name of the single preferences file that holds every key in this class.
     */
    private static final String PREFERENCE_KEEP_KEY = "KeepDefaults";

    /**
     * Set once by init and read on every access; until init runs, every getter and setter fails on
     * the null context.
     */
    private static Context mAppContext;

    private PreferenceUtils() {
    }

    /**
     * Must be called before any other method here, since getSharedPreferences reads this context.
     */
    public static void init(Context context) {
        PreferenceUtils.mAppContext = context;
    }

    /**
     * Opens the same private file on every call; the methods here keep no cached copy of their
     * own.
     */
    private static SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences(
                PREFERENCE_KEEP_KEY, Context.MODE_PRIVATE);
    }

    // last read
    public static void setLastRead(String groupChannel, long lastRead) {
        getSharedPreferences().edit().putLong(
                PREFERENCE_KEY_GROUP_CHANNEL_LAST_READ + groupChannel, lastRead).apply();
    }

    /**
     * A channel that was never marked read returns Long.MAX_VALUE rather than 0.
     */
    public static long getLastRead(String groupChannel) {
        return getSharedPreferences().getLong(
                PREFERENCE_KEY_GROUP_CHANNEL_LAST_READ + groupChannel, Long.MAX_VALUE);
    }

    // user
    public static void setUserJson(String user) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_USER, user).apply();
    }

    /**
     * When no user is stored, the empty default is not valid JSON, so the JSONException path
     * returns "". The "id" field is read as an int and returned as its decimal text, for example
     * 42 becomes "42".
     */
    public static String getUserId() {
        String result = "";
        String user = getSharedPreferences().getString(PREFERENCE_KEY_USER, "");
        try {
            JSONObject jsonObject = new JSONObject(user);
            return String.valueOf(jsonObject.getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" if no user is stored or the JSON has no "username" field.
     */
    public static String getUserName() {
        String result = "";
        String user = getSharedPreferences().getString(PREFERENCE_KEY_USER, "");
        try {
            JSONObject json = new JSONObject(user);
            result = json.getString("username");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prefers "login_username" and falls back to "username" when that field is absent; "" if
     * neither can be read.
     */
    public static String getLoginUserName() {
        String result = "";
        String user = getSharedPreferences().getString(PREFERENCE_KEY_USER, "");
        try {
            JSONObject json = new JSONObject(user);
            if (json.has("login_username"))
                result = json.getString("login_username");
            else
                result = json.getString("username");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" if no user is stored or the JSON has no "avatar" field.
     */
    public static String getUserAvatar() {
        String result = "";
        String user = getSharedPreferences().getString(PREFERENCE_KEY_USER, "");
        try {
            JSONObject json = new JSONObject(user);
            result = json.getString("avatar");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    // users
    public static void setWaitingUserIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_WAITING_IDS, userIds).apply();
    }

    /**
     * The set-valued getters return the set held by SharedPreferences, which Android says must not
     * be modified; the add and remove helpers below copy it first for that reason.
     */
    public static Set<String> getWaitingUserIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_WAITING_IDS, new HashSet<>());
    }

    public static void setFriendIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_FRIEND_IDS, userIds).apply();
    }

    public static Set<String> getFriendIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_FRIEND_IDS, new HashSet<>());
    }

    public static void setDeniedUserIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_DENIED_IDS, userIds).apply();
    }

    public static Set<String> getDeniedUserIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_DENIED_IDS, new HashSet<>());
    }

    public static void setDeclineUserIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_DECLINE_IDS, userIds).apply();
    }

    public static Set<String> getDeclineUserIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_DECLINE_IDS, new HashSet<>());
    }

    public static void setBlockedUserIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_BLOCKED_IDS, userIds).apply();
    }

    public static Set<String> getBlockedUserIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_BLOCKED_IDS, new HashSet<>());
    }

    /**
     * Copies the stored set, removes the id from the copy, and writes the copy back; an id that is
     * not present leaves the set unchanged.
     */
    public static void removeBlockedUserId(String userId) {
        Set<String> userIds = new HashSet<>(getBlockedUserIds());
        userIds.remove(userId);
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_BLOCKED_IDS, userIds).apply();
    }

    public static void addBlockedUserId(String userId) {
        Set<String> userIds = new HashSet<>(getBlockedUserIds());
        userIds.add(userId);
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_BLOCKED_IDS, userIds).apply();
    }

    /**
     * Merges the given ids into the stored set; ids already blocked are not stored twice, since it
     * is a set.
     */
    public static void addBlockedUserIds(Set<String> userIds) {
        Set<String> ids = new HashSet<>(getBlockedUserIds());
        ids.addAll(userIds);
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_BLOCKED_IDS, ids).apply();
    }

    public static void setRequestingUserIds(Set<String> userIds) {
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_REQUESTING_IDS, userIds).apply();
    }

    public static Set<String> getRequestingUserIds() {
        return getSharedPreferences().getStringSet(PREFERENCE_KEY_REQUESTING_IDS, new HashSet<>());
    }

    public static void setToken(String token) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_TOKEN, token).apply();
    }

    /**
     * Returns "" when no token has been stored.
     */
    public static String getToken() {
        return getSharedPreferences().getString(PREFERENCE_KEY_TOKEN, "");
    }

    /**
     * Removes the token and the stored user JSON, so afterwards getToken returns "" and the user
     * getters return "". Each remove is followed by its own apply on the same editor.
     */
    public static void logout() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(PREFERENCE_KEY_TOKEN).apply();
        editor.remove(PREFERENCE_KEY_FAILED_FILE_MESSAGE).apply();
        editor.remove(PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI).apply();
        editor.remove(PREFERENCE_KEY_USER).apply();
    }

    // status code
    public static void setStatusCode(int code) {
        getSharedPreferences().edit().putInt(PREFERENCE_KEY_STATUS_CODE, code).apply();
    }

    /**
     * Returns 0 when no status code has been stored.
     */
    public static int getStatusCode() {
        return getSharedPreferences().getInt(PREFERENCE_KEY_STATUS_CODE, 0);
    }

    // stamp preview
    public static void setStampPreviewOn(boolean isOn) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_STAMP_PREVIEW_ON, isOn).apply();
    }

    public static boolean isStampPreviewOn() {
        // Defaults to off when never set.
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_STAMP_PREVIEW_ON, false);
    }

    // position
    public static void setCurrentTabPosition(int position) {
        getSharedPreferences().edit().putInt(PREFERENCE_KEY_CURRENT_TAB_POSITION, position).apply();
    }

    public static int getCurrentTabPosition() {
        // Defaults to the first tab, 0, when never set.
        return getSharedPreferences().getInt(PREFERENCE_KEY_CURRENT_TAB_POSITION, 0);
    }

    // notification
    public static void setNotificationEnabled(String channelUrl, boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putBoolean(PREFERENCE_PRE_KEY_NOTIF_ENABLED + channelUrl, enabled).apply();
    }

    /**
     * Notifications count as enabled for any channel that has no stored value.
     */
    public static Boolean getNotificationEnabled(String channelUrl) {
        return getSharedPreferences().getBoolean(PREFERENCE_PRE_KEY_NOTIF_ENABLED + channelUrl, true);
    }

    // channel background
    public static void setGroupChannelBackground(String channelUrl, String data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(channelUrl + PREFERENCE_KEY_CHANNEL_BACKGROUND, data).apply();
    }

    public static String getGroupChannelBackground(String channelUrl) {
        // Returns "" when the channel has no stored background.
        return getSharedPreferences().getString(channelUrl + PREFERENCE_KEY_CHANNEL_BACKGROUND, "");
    }

    // latest version
    public static void setLatestVersion(String version) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_LATEST_VERSION, version).apply();
    }

    public static String getLatestVersion(String defaultVersion) {
        // Returns the caller's defaultVersion until setLatestVersion has stored a value.
        return getSharedPreferences().getString(PREFERENCE_KEY_LATEST_VERSION, defaultVersion);
    }


    // call notification ids
    public static void addCallNotificationId(String notificationId){
        // Read-modify-write: loads the stored JSON list, appends the id, and writes the whole list
        // back as JSON. Duplicates are kept, since it is a list.
        ArrayList<String> arrayList = getCallNotificationIds();
        arrayList.add(notificationId);
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        getSharedPreferences().edit().putString(PREFERENCE_KEY_CALL_DATA, json).apply();
    }
    /**
     * The ids are kept as a JSON array string under the "callData" key. An unset key gives "",
     * which Gson reads as null, so an empty list is returned; removeCallData stores "" for the
     * same effect.
     */
    public static  ArrayList<String>  getCallNotificationIds(){
        String json = getSharedPreferences().getString(PREFERENCE_KEY_CALL_DATA, "");
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        ArrayList<String> arrayList= gson.fromJson(json, type);
        if (arrayList != null){
            return arrayList;
        }else{
            return new ArrayList<>();
        }
    }

    // call data
    public static void setCallDatas(final String token, final String sessionId, final String channelUrl, final Boolean isVideo) {
        // Each value gets its own apply on the shared editor, so all four keys are written.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREFERENCE_KEY_CALL_DATA_TOKEN, token).apply();
        editor.putString(PREFERENCE_KEY_CALL_DATA_SESSION_ID, sessionId).apply();
        editor.putString(PREFERENCE_KEY_CALL_DATA_CHANNEL_URL, channelUrl).apply();
        editor.putBoolean(PREFERENCE_KEY_CALL_DATA_IS_VIDEO, isVideo).apply();
    }

    /**
     * The call-data getters return "" or false when nothing is stored or after removeCallData.
     */
    public static String getCallDataToken() {
        return getSharedPreferences().getString(PREFERENCE_KEY_CALL_DATA_TOKEN, "");
    }

    public static String getCallDataSessionId() {
        return getSharedPreferences().getString(PREFERENCE_KEY_CALL_DATA_SESSION_ID, "");
    }

    public static String getCallDataChannelUrl() {
        return getSharedPreferences().getString(PREFERENCE_KEY_CALL_DATA_CHANNEL_URL, "");
    }

    public static Boolean getCallDataIsVideo() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_CALL_DATA_IS_VIDEO, false);
    }

    /**
     * Each channel has its own JSON list under the key formed by
     * PREFERENCE_KEY_FAILED_FILE_MESSAGE plus the channel URL. A missing key gives "", which Gson
     * reads as null, so an empty list is returned.
     */
    public static ArrayList<String> getFailedMessages(String channelUrl){
        String key = PREFERENCE_KEY_FAILED_FILE_MESSAGE + channelUrl;
        String json = getSharedPreferences().getString(key, "");
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        ArrayList<String> arrayList= gson.fromJson(json, type);
        if (arrayList != null){
            return arrayList;
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * Appends the request id to that channel's list and rewrites the full JSON; the same id can be
     * stored twice.
     */
    public static void addFailedMessages(String channelUrl, String requestId){
        ArrayList<String> arrayList = getFailedMessages(channelUrl);
        arrayList.add(requestId);
        String key = PREFERENCE_KEY_FAILED_FILE_MESSAGE + channelUrl;
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        getSharedPreferences().edit().putString(key, json).apply();
    }

    /**
     * Walks every stored key and removes those starting with the failed-message prefix, across all
     * channels. That prefix also begins every failed-message URI key, so those entries are removed
     * too.
     */
    public static void removeFailedMessage(){
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        for(String key : getSharedPreferences().getAll().keySet()) {
            if(key.startsWith(PREFERENCE_KEY_FAILED_FILE_MESSAGE)) {
                editor.remove(key).apply();
            }
        }
    }

    //Failed fileMessage Uri
    public static Uri getFailedFileMessageUri(String channelUrl, final String requestId) {
        // The request id must be in that channel's stored map; if it is missing, get returns null
        // and that null is passed to Uri.parse.
        Hashtable<String, String> hashtable = getFailedFileMessageUris(channelUrl);
        return Uri.parse(hashtable.get(requestId));
    }

    /**
     * Each channel's map from request id to URI string is kept as one JSON object under the URI
     * prefix plus the channel URL; an unset key yields an empty Hashtable.
     */
    public static Hashtable<String, String> getFailedFileMessageUris(String channelUrl){
        String key = PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI + channelUrl;
        String json = getSharedPreferences().getString(key, "");
        Type type = new TypeToken<Hashtable<String, String>>(){}.getType();
        Gson gson = new Gson();
        Hashtable<String, String> uris= gson.fromJson(json, type);
        if (uris != null){
            return uris;
        }else{
            return new Hashtable<>();
        }
    }

    /**
     * Ids are kept in one JSON list for all channels, not per channel; an unset key yields an
     * empty list.
     */
    public static ArrayList<String> getFailedCanceledFileRequestIds(){
        String json = getSharedPreferences().getString(PREFERENCE_KEY_FAILED_CANCELED_FILE_REQUEST_ID, "");
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        ArrayList<String> arrayList= gson.fromJson(json, type);
        if (arrayList != null){
            return arrayList;
        }else{
            return new ArrayList<>();
        }
    }

    public static void addFailedCanceledFileRequestIds(String requestId){
        ArrayList<String> arrayList = getFailedCanceledFileRequestIds();
        arrayList.add(requestId);
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        getSharedPreferences().edit().putString(PREFERENCE_KEY_FAILED_CANCELED_FILE_REQUEST_ID, json).apply();
    }

    /**
     * Merges the given entries into the stored map, so an existing request id gets its URI
     * replaced by the new one.
     */
    public static void addFailedFileMessageUris(String channelUrl, Hashtable<String, String> uris){
        Hashtable<String, String> hashtable = getFailedFileMessageUris(channelUrl);
        hashtable.putAll(uris);

        String key = PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI + channelUrl;
        Gson gson = new Gson();
        String json = gson.toJson(hashtable);
        getSharedPreferences().edit().putString(key, json).apply();
    }

    /**
     * Removes every per-channel URI map by matching the URI prefix over all stored keys.
     */
    public static void removeFailedFileMessageUris() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        for(String key : getSharedPreferences().getAll().keySet()) {
            if(key.startsWith(PREFERENCE_KEY_FAILED_FILE_MESSAGE_URI)) {
                editor.remove(key).apply();
            }
        }
    }

    /**
     * Writes empty values instead of removing the keys, so getCallNotificationIds returns an empty
     * list and the call-data getters return "" or false afterwards.
     */
    public static void removeCallData() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREFERENCE_KEY_CALL_DATA,"").apply();
        editor.putString(PREFERENCE_KEY_CALL_DATA_TOKEN, "").apply();
        editor.putString(PREFERENCE_KEY_CALL_DATA_SESSION_ID, "").apply();
        editor.putString(PREFERENCE_KEY_CALL_DATA_CHANNEL_URL, "").apply();
        editor.putBoolean(PREFERENCE_KEY_CALL_DATA_IS_VIDEO, false).apply();
    }



    /**
     * Works on the copy returned by getCheckedNewFriendRequest, so the set held by
     * SharedPreferences is never changed in place.
     */
    public static void addCheckedNewFriendRequest(String newRequestUserId){
        Set<String> userIds = getCheckedNewFriendRequest();
        userIds.add(newRequestUserId);
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_CHECKED_NEW_FRIEND_REQUEST_LIST, userIds).apply();
    }
    /**
     * Wraps the stored set in a new HashSet so callers can add to it or remove from it.
     */
    private static Set<String> getCheckedNewFriendRequest(){
        return new HashSet<>(getSharedPreferences().getStringSet(PREFERENCE_KEY_CHECKED_NEW_FRIEND_REQUEST_LIST, new HashSet<>()));
    }

    public static Boolean isCheckedNewFriendRequest(String newRequestUserId){
        return getCheckedNewFriendRequest().contains(newRequestUserId);
    }

    public static void removeCheckedNewFriendRequest(String requestUserId){
        Set<String> userIds = getCheckedNewFriendRequest();
        userIds.remove(requestUserId);
        getSharedPreferences().edit().putStringSet(PREFERENCE_KEY_CHECKED_NEW_FRIEND_REQUEST_LIST, userIds).apply();
    }

}
