/*
 * Sends JSON requests to the app's REST API with Volley and returns each result as an RxJava
 * Single, from login and search through push notifications, sticker lists and token checks. The
 * private post, get and put helpers build the request, attach a bearer token from PreferenceUtils
 * when asked, record each HTTP status code, and unwrap a top-level "data" object. The public
 * endpoint methods only fill a parameter map or query string and pick a helper. Nothing is sent
 * until the Single is subscribed, and each subscription enqueues a new request. An HTTP 401 clears
 * the session and opens LoginActivity through logoutIfUnauthorized.
 */
package com.jaldenor.keep.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jaldenor.keep.login.interfaces.LoginActivity;
import com.jaldenor.keep.utils.PreferenceUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    String TAG = "ApiClient";
    /**
     * Created and started in the constructor and shared by every request this instance sends, so
     * each new ApiClient also brings its own queue.
     */
    private RequestQueue requestQueue;

    /**
     * Used to create the queue, to remove the JPush alias and to start LoginActivity after a 401.
     */
    private Context context;

    public ApiClient(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Builds a Volley POST whose callbacks complete the Single: a parsed response goes to
     * onSuccess, a Volley error goes to onError. With auth true it adds the bearer, Accept and
     * Content-Type headers, and a 401 triggers logoutIfUnauthorized.
     */
    private Single<JSONObject> post(final String url, HashMap<String, Object> params, final Boolean auth) {
        // Single.create is cold, so this block runs once per subscription and a Single that is
        // never subscribed sends nothing.
        return Single.create((SingleEmitter<JSONObject> emitter) -> {

            JSONObject parameters = null;
            // A null map leaves the body null, so the request carries no JSON body.
            if (params != null) {
                parameters = new JSONObject(params);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getApiUrl() + url, parameters, response -> {
                try {
                    // {"data":{"id":1}} emits {"id":1}, while {"data":[1,2]} or a body without
                    // "data" emits the whole response unchanged.
                    if (response.has("data") && response.get("data") instanceof JSONObject) {
                        emitter.onSuccess(response.getJSONObject("data"));
                    } else {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }, emitter::onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley's default header map may be unmodifiable, so entries are added to a
                    // copy.
                    Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                    if (auth) {
                        // The token is read each time Volley builds the headers, so the value
                        // saved last before sending is the one used.
                        headers.put("Authorization","Bearer " + PreferenceUtils.getToken());
                        headers.put("Accept","application/json");
                        headers.put("Content-Type", "application/json; charset=utf8");
                    }
                    return headers;
                }

                @Override
                protected void deliverResponse(JSONObject response) {
                    Log.d(TAG, "deliverResponse " + response.toString());
                    super.deliverResponse(response);
                }

                @Override
                public void deliverError(VolleyError error) {
                    try {
                        PreferenceUtils.setStatusCode(error.networkResponse.statusCode);

                        // 401 Unauthorized
                        if (error.networkResponse.statusCode == 401 && auth) {
                            // Only authenticated calls log out on 401, so a rejected login does
                            // not reset the session.
                            logoutIfUnauthorized();
                        }
                    }catch (Exception e){e.printStackTrace();}

                    // Passes the error on to emitter::onError, so subscribers see the failure even
                    // after a logout.
                    super.deliverError(error);
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d(TAG, "Response " + response.headers.toString());
                    try {
                        PreferenceUtils.setStatusCode(response.statusCode);
                    }catch (Exception e){e.printStackTrace();}

                    return super.parseNetworkResponse(response);
                }

            };

            requestQueue.add(request);
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Same flow as post, but auth adds only the Authorization header, and no status code is
     * recorded for successful responses.
     */
    private Single<JSONObject> get(final String url, HashMap<String, Object> params, final Boolean auth) {
        return Single.create((SingleEmitter<JSONObject> emitter) -> {

            JSONObject parameters = null;
            if (params != null) {
                parameters = new JSONObject(params);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getApiUrl() + url, parameters, response -> {
                try {
                    if (response.has("data") && response.get("data") instanceof JSONObject) {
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
                    }
                    return headers;
                }

                @Override
                public void deliverError(VolleyError error) {
                    try {
                        PreferenceUtils.setStatusCode(error.networkResponse.statusCode);

                        // 401 Unauthorized
                        if (error.networkResponse.statusCode == 401) {
                            logoutIfUnauthorized();
                        }
                    }catch (Exception e){e.printStackTrace();}

                    super.deliverError(error);
                }
            };

            requestQueue.add(request);
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Same flow as post; auth adds Authorization and Accept, and a 401 is only reported as an
     * error, with no logout.
     */
    private Single<JSONObject> put(final String url, HashMap<String, Object> params, final Boolean auth) {
        return Single.create((SingleEmitter<JSONObject> emitter) -> {

            JSONObject parameters = null;
            if (params != null) {
                parameters = new JSONObject(params);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, getApiUrl() + url, parameters, response -> {
                Log.d(TAG, "try文の前");
                try {
                    if (response.has("data") && response.get("data") instanceof JSONObject) {
                        emitter.onSuccess(response.getJSONObject("data"));
                    } else {
                        emitter.onSuccess(response);
                    }
                    Log.d(TAG,  "json.getClass: " + response.getClass());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }, emitter::onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                    if (auth) {
                        headers.put("Authorization","Bearer " + PreferenceUtils.getToken());
                        headers.put("Accept","application/json");
                    }
                    return headers;
                }

                @Override
                protected void deliverResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    super.deliverResponse(response);
                }
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response){
                    Log.d(TAG, "Response " + response.statusCode);
                    // This call has no try block around it, unlike the one in post.
                    PreferenceUtils.setStatusCode(response.statusCode);
                    return super.parseNetworkResponse(response);
                }
            };

            requestQueue.add(request);
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Credentials go in the JSON body as {"username":…,"password":…}.
     */
    public Single<JSONObject> login(String username, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);

        Log.d(TAG, "FLAVOR: SPGK");
        // auth is false, so no bearer header is sent and a 401 here only fails the Single.
        return post("/login",  params, false);
    }

    public Single<JSONObject> fetchStickers() {
        return get("/stickers", null, true);
    }

    /**
     * Posts {"channel_id": channelId} to /call with the bearer token.
     */
    public Single<JSONObject> createCall(String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel_id", channelId);

        return post("/call", params, true);
    }

    /**
     * An empty url fetches the first page. Otherwise the text after the last '/' of a next-page
     * URL is kept: ".../search?page=2" with keyword "ab" becomes "/search?page=2&term=ab". The
     * keyword is percent-encoded, so "a b&c" is sent as "a%20b%26c".
     */
    public Single<JSONObject> searchUser(String keyword, String url) {
        // url must not be null, because isEmpty is called on it.
        if(url.isEmpty()){
            return get("/search?term=" + Uri.encode(keyword), null, true);
        }
        else{
            Log.d("FriendRequest","searchUser 次のページ");
            // If url contains no '/', lastIndexOf returns -1, so the whole string is kept, as in
            // "page=2" becoming "/page=2&term=ab".
            return get("/" + url.substring(url.lastIndexOf('/')+1) + "&term=" + Uri.encode(keyword), null, true);
        }
    }

    /**
     * notificationType is sent as "alert". The aliases list becomes a JSON array, and message,
     * already a JSON string, is sent as "extras" as a string, not a nested object.
     */
    public Single<JSONObject> sendNotification(Integer notificationType, ArrayList<String> aliases, String message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("alert", notificationType);
        params.put("aliases", aliases);
        params.put("extras", message);

        return post("/push", params, true);
    }

    public Single<JSONObject> updateNotificationSetting(String channelId, boolean setting) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel_id", channelId);
        // The flag travels as a number: true sends 1 and false sends 0.
        params.put("enable_flg", setting ? 1:0);

        return post("/notification", params, true);
    }

    public Single<JSONObject> getNotificationSettings(String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel_id", channelId);

        // Same path as updateNotificationSetting, but the body carries only channel_id.
        return post("/notification", params, true);
    }

    public Single<JSONObject> report(Integer reportedId, String channelId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("reported_id", reportedId);
        params.put("channel_id", channelId);

        return post("/report", params, true);
    }

    public Single<JSONObject> updateAlias(String alias) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("alias", alias);

        return post("/alias", params, true);
    }

    /**
     * Being an authenticated GET, a 401 from /check also runs logoutIfUnauthorized.
     */
    public Single<JSONObject> checkTokenStatus() {
        return get("/check", null, true);
    }

    public Single<JSONObject> register(String registrationId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("registration_id", registrationId);

        return post("/register", params, true);
    }

    /**
     * The server-side logout does not clear local state; only logoutIfUnauthorized does that.
     */
    public Single<JSONObject> logout() {
        return get("/logout", null, true);
    }

    public Single<JSONObject> versions(String type, String platform) {
        // A GET sends no body, so both values go in the query string, as in searchUser.
        return get("/versions?type=" + Uri.encode(type) + "&platform=" + Uri.encode(platform), null, true);
    }

    public Single<JSONObject> refresh() {
        return get("/refresh", null, true);
    }

    /**
     * Order matters: the push alias and the stored session are cleared before the login screen
     * opens, so it starts with no saved token.
     */
    public void logoutIfUnauthorized() {
        // 0 is passed as the JPush sequence number for this alias operation.
        JPushInterface.deleteAlias(context, 0);
        PreferenceUtils.logout();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isUnauthorizedLogout", true);
        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK with it removes
        // the existing task so Back cannot return to screens that need a login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }

    /**
     * Read on every request, so setting the keep.api.url system property redirects later calls;
     * without it, the fixed default is used.
     */
    private String getApiUrl() {
        return System.getProperty("keep.api.url", "https://api.service.example/api");
    }
}
