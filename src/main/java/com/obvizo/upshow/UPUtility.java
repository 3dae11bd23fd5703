/*
 * Wraps the app's calls to the backend REST API behind one shared instance. It logs in, caches the
 * bearer token in SharedPreferences, and sends authorized requests for feeds, VIP users, the
 * leaderboard, follower counts, stickers, messages, user info, coins, message-board posts,
 * realtime settings, signup codes and venue accounts. Most public methods start with
 * getAuthToken(callback), which returns the cached token or logs in with the stored credentials,
 * and then send their own request with that token and the current account id. The account id is
 * read from the "currentAccount" JSON in UserInfoPreferences. Results arrive asynchronously
 * through single-purpose callback interfaces, and the settings writers read user info, merge their
 * change into the realtime_settings JSON and post the whole string back.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvizo.upshow.Camera.UPSticker;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Volley requests go through one RequestQueue, while Retrofit requests go through
 * UPAPIService.retrofit or the nested UserInfoService. Every request URL here is built from
 * BASE_URL.
 */
public class UPUtility {

    /**
     * Created on the first getInstance call and reused afterwards, so all callers share the queues
     * and preference handles held below.
     */
    private static UPUtility mInstance;
    /**
     * The Context passed to the first getInstance call. It opens both preference files and the
     * Volley queue.
     */
    private Context mContext;
    /**
     * Read once, when the class is initialized, from the system property "upshow.base_url" if it
     * is set. The URL fields below are computed from it at the same moment, so changing BASE_URL
     * later does not change them.
     */
    static String BASE_URL = System.getProperty("upshow.base_url", "https://admin.example");
    private static String LOGIN_URL = BASE_URL + "/api/login_check";
    private static String LOG_TAG = "UPUtility";
    private static String CUSTOMER_POSTS_URL = BASE_URL + "/api/v1/realtime/content/account.json";
    private static String NEARBY_POSTS_URL = BASE_URL + "/api/v1/realtime/content/nearby.json";
    private static String VENUE_POSTS_URL = BASE_URL + "/api/v1/realtime/content/brand.json";
    /**
     * Ends with "/" so that getVIPUsers can append the type. For example, "vips" gives
     * .../api/v1/contentusers/vips.json?limit=25.
     */
    private static String VIP_BASE_URL = BASE_URL + "/api/v1/contentusers/";
    private static String LEADERBOARD_URL = BASE_URL + "/api/v1/accounts/leaderboard.json";
    /**
     * Used as the Retrofit base URL, which must end with "/". UserInfoService appends
     * "{network}.json", so network "instagram" requests
     * .../realtime/user/instagram.json?id=<userId>.
     */
    private static String FOLLOWERS_BASE_URL = BASE_URL + "/api/v1/realtime/user/";
    public static final String NUM_FOLLOWERS_PARAM = "followers";

    private static String PARAM_USERNAME = "username";
    private static String PARAM_PASSWORD = "password";
    /**
     * Header name for the Volley requests. Its value is the whole stored token, which already
     * begins with "Bearer ".
     */
    public static final String PARAM_AUTHORIZATION = "authorization";

    /**
     * The constructor points all eight of these fields at one queue. Only loginQueue is ever reset
     * to null, in the login parse-error path, and getAuthToken then builds a fresh queue for it
     * alone.
     */
    RequestQueue loginQueue = null;
    RequestQueue customerPostsQueue = null;
    RequestQueue nearbyPostsQueue = null;
    RequestQueue venuePostsQueue = null;
    RequestQueue famousQueue = null;
    RequestQueue regularsQueue = null;
    RequestQueue leaderboardQueue = null;
    RequestQueue followersQueue = null;

    /**
     * "LoginPreferences" holds authToken, lastSaved, username and password. This class writes only
     * the first two and reads the credentials for automatic re-login.
     */
    SharedPreferences preferences = null;
    /**
     * "UserInfoPreferences" holds follower counts keyed by media user id, plus the
     * "currentAccount" JSON that supplies the account id sent with requests.
     */
    SharedPreferences userInfoPreferences = null;

    /**
     * The token passed to onResponse is the full "Bearer ..." string. onError can receive null
     * when the login response has no "token" field.
     */
    public interface UPAuthCallback {
        public void onResponse(String token);
        public void onError(VolleyError error);
    }

    public interface UPFeedCallback {
        public void onResponse(ArrayList<UPMedia> mediasArray);
        public void onError(VolleyError error);
    }

    public interface UPVIPCallback {
        public void onResponse(ArrayList<UPUser> usersArray);
        public void onError(VolleyError error);
    }

    public interface UPLeaderboardCallback {
        public void onResponse(ArrayList<Employee> employees);
        public void onError(VolleyError error);
    }

    /**
     * There is no error method here: every failure path reports 0, so a failure cannot be told
     * apart from an account with no followers.
     */
    public interface UPNumberOfFollowersCallback {
        public void onResponse(int numberOfFollowers);
    }

    /**
     * getStickers passes null here on a network failure, on a login failure, or when the response
     * has no body.
     */
    public interface UPStickersCallback {
        public void onResponse(ArrayList<UPSticker> stickers);
    }

    public interface UPMessageboardCallback {
        public void onResponse(ArrayList<UPMessage> messages);
        public void onError(VolleyError error);
    }

    public interface UPUserInfoCallback {
        public void onResponse(UPUserInfo info);
        public void onError(VolleyError error);
    }

    /**
     * Both message-board posts report true only when the HTTP reason phrase is exactly "OK".
     */
    public interface UPSaveMessageBoardCallback{
        public void OnResponse(Boolean success);
    }

    public interface UPSaveCoinsCallback {
        public void OnResponse(Boolean success);
    }

    public interface UPSignupCodeCallback{
        public void OnResponse(int signupCode);
    }

    public interface UPSignupCallback{
        public void OnResponse(Boolean success);
    }

    /**
     * Filled from UPUserInfo.accounts. It receives an empty list when user info cannot be loaded.
     */
    public interface UPAccountsCallback {
        public void OnResponse(ArrayList<UPAccount> accounts);
    }

    /**
     * OnError carries no cause. It is used for a login failure, a network failure, a response with
     * no body, or a stored account that parses to null.
     */
    public interface UPAccountInfoCallback {
        public void OnResponse(UPAccount account);
        public void OnError();
    }

    public interface UPSocialHandlesCallback {
        public void OnResponse(String instagramHandle, String twitterHandle);
    }

    /**
     * Retrofit interface for the follower-count endpoint. The authorization value is passed on
     * each call rather than added by an interceptor.
     */
    interface UserInfoService {
        @GET("{network}.json")
        Call<UserInfo> userInfo(@Path("network") String network, @Query("id") String id, @Header("authorization") String authorization);

        /**
         * A field in an interface is static, so this Retrofit instance is built once, when the
         * interface is first used, and is then shared by every follower-count call.
         */
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(FOLLOWERS_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Gson target for the follower-count response. Only "followers" is mapped, and it stays 0 when
     * the field is absent.
     */
    public class UserInfo {
        int followers;
    }

    /**
     * Gson target for the invite-code response. getSignupCode reports its code, or 0 when there is
     * no body.
     */
    public class CodeInfo {
        int code;
    }


    /**
     * Private, so instances come only from getInstance. It opens both preference files in
     * MODE_PRIVATE before any request can read them.
     */
    private UPUtility(Context context) {
        mContext = context;
        preferences = mContext.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
        userInfoPreferences = mContext.getSharedPreferences("UserInfoPreferences", Context.MODE_PRIVATE);
        // One queue serves every request, so no call starts dispatcher threads of its own.
        loginQueue = customerPostsQueue = nearbyPostsQueue = venuePostsQueue = famousQueue = regularsQueue =
                leaderboardQueue = followersQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static UPUtility getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new UPUtility(context);
        }
        return mInstance;
    }

    /**
     * The cached path calls back synchronously on the caller's thread. The login path calls back
     * later, from Volley's response delivery, so callers must not rely on either timing.
     */
    public void getAuthToken(final UPAuthCallback callback) {
        String token = preferences.getString("authToken", null);
        // The default equals the reuse window, so with no saved time the age is current epoch
        // millis minus 85,000,000, which is far above the limit. For example, a token saved one
        // hour ago (3,600,000 ms) is reused, while one saved 24 hours ago (86,400,000 ms) forces a
        // new login.
        long lastSaved = preferences.getLong("lastSaved", 85000000L);
        // A token is reused for 85,000,000 ms (about 23.6 hours) after it was saved.
        if ( (System.currentTimeMillis() - lastSaved < 85000000L) && (token != null))
            callback.onResponse(token);
        else{
            // These are read fresh on each expiry, so credentials stored by other code since the
            // last login are picked up. Absent keys come back as null.
            final String username = preferences.getString("username", null);
            final String password = preferences.getString("password", null);
            // The analytics user id is set to the stored username before each fresh login, and not
            // on the cached path.
            Amplitude.getInstance().setUserId(username);
            getAuthToken(username, password, callback);
        }
    }

    /**
     * Posts {"username","password"} as JSON to LOGIN_URL. On success it stores the token and the
     * save time, so the no-argument overload can reuse it within the window.
     */
    public void getAuthToken(String username, String password, final UPAuthCallback callback) {
        // Rebuilds the queue after the parse-error path below has cleared it. In the normal case
        // this is the shared queue from the constructor.
        if (loginQueue == null)
            loginQueue = Volley.newRequestQueue(mContext);
        Map<String, String> parameters = new HashMap<>();
        parameters.put(PARAM_USERNAME, username);
        parameters.put(PARAM_PASSWORD, password);

        JSONObject json = new JSONObject(parameters);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, LOGIN_URL, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The "Bearer " prefix is added once here and stored with it. Cached and fresh
                    // tokens therefore have the same form, and callers send them unchanged.
                    String authToken = "Bearer " + response.getString("token");
                    Log.v(LOG_TAG, "received auth token");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("authToken", authToken);
                    // The timestamp written with the token is what the 85,000,000 ms window in
                    // getAuthToken(callback) measures from.
                    editor.putLong("lastSaved", System.currentTimeMillis());
                    // commit writes synchronously, so a getAuthToken call made from the callback
                    // below already sees the new token and timestamp.
                    editor.commit();
                    callback.onResponse(authToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A successful HTTP response without a "token" field ends up here. Dropping
                    // the queue makes the next login build a new one.
                    loginQueue = null;
                    // Passes null rather than a VolleyError, so every onError chained from
                    // getAuthToken can receive null.
                    callback.onError(null);
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    callback.onError(error);
                    Log.e(LOG_TAG, error.toString());
                }
            }
        });

        loginQueue.add(request);
    }

    /**
     * Chains login and fetch: a token success runs the account feed request, and a login failure
     * goes straight to the feed callback's onError.
     */
    public void getCustomerPosts(final UPFeedCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                getFeedObjects(token, CUSTOMER_POSTS_URL, customerPostsQueue, callback);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same chain as getCustomerPosts, for the nearby content URL.
     */
    public void getNearbyPosts(final UPFeedCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                getFeedObjects(token, NEARBY_POSTS_URL, nearbyPostsQueue, callback);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Same chain as getCustomerPosts, for the brand content URL.
     */
    public void getVenuePosts(final UPFeedCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                getFeedObjects(token, VENUE_POSTS_URL, venuePostsQueue, callback);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * GETs a JSON array and builds one UPMedia per element. An empty array yields an empty list,
     * and elements that fail to read are skipped, so the list can be shorter than the array.
     */
    private void getFeedObjects(final String authToken, String url, RequestQueue queue, final UPFeedCallback callback) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<UPMedia> medias = new ArrayList<UPMedia>();
                for (int i = 0; i < response.length(); i++){
                    try {
                        JSONObject mediaObject = response.getJSONObject(i);
                        medias.add(new UPMedia(mediaObject));
                    } catch (JSONException e) {
                        // Only this element is lost. The loop continues, and onResponse still
                        // receives whatever was parsed.
                        e.printStackTrace();
                    }
                }

                callback.onResponse(medias);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            // Volley calls this while sending, so the account id is read at send time. An account
            // change that is stored before then applies to a request that is already queued.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(PARAM_AUTHORIZATION, authToken);
                String accountId = getCurrentAccountId();
                // With no stored account, the request goes out with only the authorization header.
                if (accountId != null)
                    headers.put("x-account", accountId);
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * A null type fails at once with onError(null), before any login is attempted.
     */
    public void getVIPUsers(final String type, final UPVIPCallback callback) {
        if (type == null) {
            callback.onError(null);
            return;
        }
        // Built before the login so the inner callback can use it, e.g. type "influencers" gives
        // .../contentusers/influencers.json?limit=25.
        final String queryUrl = VIP_BASE_URL + type + ".json?limit=25";
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                // Only "influencers" and "vips" send a request. For any other type the token is
                // fetched, but no request is sent and no callback method is invoked.
                if (type.equals("influencers")) {
                    getVIPUsers(queryUrl, token, famousQueue, callback);
                }
                else if (type.equals("vips")) {
                    getVIPUsers(queryUrl, token, regularsQueue, callback);
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Private overload that does the request itself. It logs the raw array, builds a UPUser per
     * element, and skips elements that cannot be read.
     */
    private void getVIPUsers(String url, final String authToken, RequestQueue queue, final UPVIPCallback callback) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(LOG_TAG, response.toString());
                VolleyLog.v(LOG_TAG, response);
                ArrayList<UPUser> users = new ArrayList<UPUser>();
                for (int i = 0; i < response.length(); i++){
                    try {
                        JSONObject userObject = response.getJSONObject(i);
                        users.add(new UPUser(userObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                callback.onResponse(users);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(PARAM_AUTHORIZATION, authToken);
                String accountId = getCurrentAccountId();
                if (accountId != null)
                    headers.put("x-account", accountId);
                return headers;
            }
        };
        queue.add(request);

    }

    /**
     * Expects an object with "current", "last_week" and "alltime" arrays, each entry carrying
     * "username" and "coins". It returns one Employee per "current" entry, with last-week and
     * all-time points and winner flags added.
     */
    public void getLeaderboardUsers(final UPLeaderboardCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(final String authToken) {
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, LEADERBOARD_URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<Employee> employees = new ArrayList<Employee>();
                        try {
                            JSONArray currentArray = response.getJSONArray("current");
                            JSONArray lastWeekArray = response.getJSONArray("last_week");
                            JSONArray totalArray = response.getJSONArray("alltime");

                            // Both maxima start at 0 and optInt yields 0 for missing coins, so
                            // neither maximum can be negative.
                            int totalMaxPoints = 0;
                            for (int i = 0; i < totalArray.length(); i++) {
                                JSONObject totalObj = totalArray.getJSONObject(i);
                                int coins = totalObj.optInt("coins");
                                if (coins > totalMaxPoints)
                                    totalMaxPoints = coins;
                            }

                            int lastWeekMaxPoints = 0;
                            for (int i = 0; i < lastWeekArray.length(); i++) {
                                JSONObject lastWeekObj = lastWeekArray.getJSONObject(i);
                                int coins = lastWeekObj.optInt("coins");
                                if (coins > lastWeekMaxPoints)
                                    lastWeekMaxPoints = coins;
                            }

                            // Each current entry is matched by username against Employee.fullName.
                            // The nested scans cost current × (last_week + alltime) comparisons.
                            for (int i = 0; i< currentArray.length(); i++) {
                                JSONObject current = currentArray.getJSONObject(i);
                                Employee employee = new Employee(current);

                                for (int j = 0; j < lastWeekArray.length(); j++) {
                                    JSONObject lastWeek = lastWeekArray.getJSONObject(j);
                                    // The first entry with a matching name wins and the scan
                                    // stops. An entry with no match leaves the Employee's own
                                    // value for these points.
                                    if (lastWeek.optString("username").equals(employee.fullName)) {
                                        employee.lastWeekPoints = lastWeek.optInt("coins");
                                        break;
                                    }
                                }

                                for (int j = 0; j < totalArray.length(); j++) {
                                    JSONObject total = totalArray.getJSONObject(j);
                                    if (total.optString("username").equals(employee.fullName)) {
                                        employee.totalPoints = total.optInt("coins");
                                        break;
                                    }
                                }

                                // Ties give several winners. For example, last-week coins 40, 90
                                // and 90 make the max 90, and both 90-point employees are flagged.
                                // When the max stays 0, anyone with 0 points is flagged.
                                if (employee.lastWeekPoints == lastWeekMaxPoints)
                                    employee.isLastWeekWinner = true;

                                if (employee.totalPoints == totalMaxPoints)
                                    employee.isAllTimeWinner = true;

                                employees.add(employee);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.onResponse(employees);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put(PARAM_AUTHORIZATION, authToken);
                        String accountId = getCurrentAccountId();
                        if (accountId != null)
                            headers.put("x-account", accountId);
                        return headers;
                    }
                };

                // Sent on leaderboardQueue, which is the shared queue set up in the constructor.
                leaderboardQueue.add(request);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Answers from the preference cache when the media's userId has a stored count, synchronously
     * and without any network call. Otherwise it logs in and asks UserInfoService.
     */
    public void getNumberOfFollowers(final UPMedia media, final UPNumberOfFollowersCallback callback) {
        if (userInfoPreferences.contains(media.userId)) {
            callback.onResponse(userInfoPreferences.getInt(media.userId, 0));
        }
        else {
            getAuthToken(new UPAuthCallback() {
                @Override
                public void onResponse(final String authToken) {
                    // The service proxy is created on each call, but it reuses the single Retrofit
                    // instance held by the interface.
                    UserInfoService service = UserInfoService.retrofit.create(UserInfoService.class);

                    Call<UserInfo> call = service.userInfo(media.network, media.userId, authToken);
                    call.enqueue(new Callback<UserInfo>() {
                        @Override
                        public void onResponse(Call<UserInfo> call, retrofit2.Response<UserInfo> response) {
                            // An error status has no body: the count is then 0, as on a failure.
                            int value = response.body() != null ? response.body().followers : 0;
                            // Only positive counts are cached. A zero, an error or a missing body
                            // is fetched again on the next call for the same user.
                            if (value > 0) {
                                SharedPreferences.Editor editor = userInfoPreferences.edit();
                                editor.putInt(media.userId, value);
                                editor.commit();
                            }
                            callback.onResponse(value);
                        }

                        @Override
                        public void onFailure(Call<UserInfo> call, Throwable t) {
                            callback.onResponse(0);
                        }
                    });


                }

                @Override
                public void onError(VolleyError error) {
                    callback.onResponse(0);
                }
            });
        }
    }

    /**
     * Sends the token and current account id through UPAPIService. The body is passed on as is, so
     * a response with no body reaches the callback as null.
     */
    public void getStickers(final UPStickersCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<ArrayList<UPSticker>> call = apiService.stickers(token, getCurrentAccountId());
                call.enqueue(new Callback<ArrayList<UPSticker>>() {
                    @Override
                    public void onResponse(Call<ArrayList<UPSticker>> call, retrofit2.Response<ArrayList<UPSticker>> response) {
                        callback.onResponse(response.body());
                    }

                    @Override
                    public void onFailure(Call<ArrayList<UPSticker>> call, Throwable t) {
                        callback.onResponse(null);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.onResponse(null);
            }
        });
    }

    /**
     * A missing body or a network failure is reported as a new, non-null VolleyError. A login
     * failure passes on the login's error, which may be null.
     */
    public void getMessages(final UPMessageboardCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<ArrayList<UPMessage>> call = apiService.messages(token, getCurrentAccountId());
                call.enqueue(new Callback<ArrayList<UPMessage>>() {
                    @Override
                    public void onResponse(Call<ArrayList<UPMessage>> call, retrofit2.Response<ArrayList<UPMessage>> response) {
                        if (response.body() != null)
                            callback.onResponse(response.body());
                        else
                            callback.onError(new VolleyError());
                    }

                    @Override
                    public void onFailure(Call<ArrayList<UPMessage>> call, Throwable t) {
                        callback.onError(new VolleyError());
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * onResponse is invoked only with a non-null body. Both Retrofit failure paths report
     * onError(null), so callers cannot tell them apart.
     */
    public void getUserInfo(final UPUserInfoCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<UPUserInfo> call = apiService.userInfo(token, getCurrentAccountId());
                call.enqueue(new Callback<UPUserInfo>() {
                    @Override
                    public void onResponse(Call<UPUserInfo> call, retrofit2.Response<UPUserInfo> response) {
                        if (response.body() != null)
                            callback.onResponse(response.body());
                        else
                            callback.onError(null);
                    }

                    @Override
                    public void onFailure(Call<UPUserInfo> call, Throwable t) {
                        callback.onError(null);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Sends the coins as the string form field "coins", e.g. 5 becomes "5". callback may be null,
     * and every path checks it before calling.
     */
    public void saveCoins(final int coins, final UPSaveCoinsCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Map<String, String> params = new HashMap<String, String>() {{
                    put("coins", ""+coins);
                }};
                Call<UPUserInfo> call = apiService.saveCoins(params, token, getCurrentAccountId());
                call.enqueue(new Callback<UPUserInfo>() {
                    @Override
                    public void onResponse(Call<UPUserInfo> call, retrofit2.Response<UPUserInfo> response) {
                        if (callback != null) {
                            // Success means the returned user info has nonzero coins. A request
                            // that leaves the balance at 0 is reported as false even if the server
                            // accepted it.
                            callback.OnResponse(response.body() != null && response.body().coins != 0);
                        }
                    }

                    @Override
                    public void onFailure(Call<UPUserInfo> call, Throwable t) {
                        if (callback != null)
                            callback.OnResponse(false);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (callback != null)
                    callback.OnResponse(false);
            }
        });
    }

    public void saveImageToMessageBoard(final File imageFile, final UPSaveMessageBoardCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
                MultipartBody.Part body = MultipartBody.Part.createFormData("image", imageFile.getName(), reqFile);
                Call<ResponseBody> call = apiService.postImage(body, token, getCurrentAccountId());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        // Compares the HTTP reason phrase, not the status code. A 201 answered
                        // with the reason "Created" is reported as false.
                        callback.OnResponse(response.message().equals("OK"));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.OnResponse(false);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.OnResponse(false);
            }
        });
    }

    /**
     * Posts the text as the form field "message". Success is judged by the same reason-phrase test
     * as the image upload.
     */
    public void saveTextToMessageBoard(final String message, final UPSaveMessageBoardCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<ResponseBody> call = apiService.saveMessageBoardText(new HashMap<String, String>() {{
                    put("message", message);
                }}, token, getCurrentAccountId());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        callback.OnResponse(response.message().equals("OK"));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.OnResponse(false);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.OnResponse(false);
            }
        });
    }

    /**
     * Parses realtime_settings, a JSON string, and reports its "instagramHandle" and
     * "twitterHandle". Missing keys, missing settings, bad JSON and user-info errors all yield
     * nulls.
     */
    public void getSocialHandles(final UPSocialHandlesCallback callback) {
        getUserInfo(new UPUserInfoCallback() {
            @Override
            public void onResponse(UPUserInfo info) {
                // info is never null here, because getUserInfo calls onResponse only with a
                // non-null body.
                if (info.realtime_settings != null) {
                    try {
                        JSONObject json = new JSONObject(info.realtime_settings);
                        String instagramHandle = json.optString("instagramHandle", null);
                        String twitterHandle = json.optString("twitterHandle", null);

                        callback.OnResponse(instagramHandle, twitterHandle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.OnResponse(null, null);
                    }
                }
                else {
                    callback.OnResponse(null, null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(LOG_TAG, "there is error accessing user info");
                callback.OnResponse(null, null);
            }
        });
    }

    /**
     * Read-modify-write: it fetches the current settings, overwrites the two handle keys and posts
     * the whole string back. The caller gets no result, and a failed read saves nothing.
     */
    public void saveUserHandles(final String instagramHandle, final String twitterHandle) {
        getUserInfo(new UPUserInfoCallback() {
            @Override
            public void onResponse(UPUserInfo info) {
                JSONObject json = null;
                if (info.realtime_settings != null) {
                    try {
                        // If the stored settings cannot be parsed, json stays null and a new empty
                        // object replaces them. Every other key is then lost on save.
                        json = new JSONObject(info.realtime_settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (json == null)
                    json = new JSONObject();

                try {
                    // putOpt ignores a null value, so passing null for one handle leaves its
                    // existing value unchanged.
                    json.putOpt("instagramHandle", instagramHandle);
                    json.putOpt("twitterHandle", twitterHandle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                saveRealtimeInfo(json.toString());
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(LOG_TAG, "there is error accessing user info");
            }
        });
    }

    /**
     * Stores a single handle under the key network + "Handle", e.g. network "twitter" gives
     * "twitterHandle". That is the key getSocialHandles reads.
     */
    public void saveUserHandle(final String username, final String network) {
        getUserInfo(new UPUserInfoCallback() {
            @Override
            public void onResponse(UPUserInfo info) {
                JSONObject json = null;
                if (info.realtime_settings != null) {
                    try {
                        json = new JSONObject(info.realtime_settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (json == null)
                    json = new JSONObject();

                try {
                    json.putOpt(network + "Handle", username);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posts the full merged settings string, so any keys that were parsed above are
                // kept unchanged.
                saveRealtimeInfo(json.toString());
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(LOG_TAG, "there is error accessing user info");
            }
        });
    }


    /**
     * Appends the token to the "androidDeviceTokens" array inside realtime_settings and saves the
     * result. Tokens already present are not checked, so saving the same token twice stores it
     * twice.
     */
    public void saveDeviceToken(final String token) {
        getUserInfo(new UPUserInfoCallback() {
            @Override
            public void onResponse(UPUserInfo info) {
                JSONObject json = null;
                if (info.realtime_settings != null) {
                    try {
                        json = new JSONObject(info.realtime_settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Missing or unparseable settings start over as an object holding only a
                // one-element token array.
                if (json == null) {
                    json = new JSONObject();
                    JSONArray array = new JSONArray();
                    array.put(token);
                    try {
                        json.putOpt("androidDeviceTokens", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // optJSONArray returns null when the key is absent or holds something other
                    // than an array. Either case starts a new array.
                    JSONArray array = json.optJSONArray("androidDeviceTokens");
                    if (array == null) {
                        array = new JSONArray();
                        array.put(token);
                    }
                    else {
                        // The array is the one inside json, so appending already updates it. The
                        // putOpt below stores the same array again.
                        array.put(token);
                    }
                    try {
                        json.putOpt("androidDeviceTokens", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                saveRealtimeInfo(json.toString());
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(LOG_TAG, "there is error accessing user info");
            }
        });
    }

    /**
     * Posts the settings string as the form field "realtime_settings". The outcome is only logged,
     * and a login failure is ignored, so callers of the save methods never learn whether it
     * worked.
     */
    private void saveRealtimeInfo(final String realtimeInfo) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<ResponseBody> call = apiService.saveRealtimeSettings(new HashMap<String, String>() {{
                    put("realtime_settings", realtimeInfo);
                }}, token, getCurrentAccountId());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        Log.d(LOG_TAG, response.toString());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(LOG_TAG, "there is an error");
                    }
                });

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Reports the invite code from the server. A login failure, a network failure or an empty body
     * all report 0.
     */
    public void getSignupCode(final UPSignupCodeCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<CodeInfo> call = apiService.getInviteCode(token, getCurrentAccountId());
                call.enqueue(new Callback<CodeInfo>() {
                    @Override
                    public void onResponse(Call<CodeInfo> call, retrofit2.Response<CodeInfo> response) {
                        callback.OnResponse(response.body() != null ? response.body().code : 0);
                    }

                    @Override
                    public void onFailure(Call<CodeInfo> call, Throwable t) {
                        callback.OnResponse(0);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.OnResponse(0);
            }
        });
    }

    /**
     * The only network method that sends no auth token, since it creates the user. The username is
     * sent as both "username" and "email", and success means the response had a body.
     */
    public void signupUserWith(final String username, final String password, final String name, final String code, final UPSignupCallback callback) {
        UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("email", username);
        params.put("password", password);
        params.put("full_name", name);
        params.put("code", code);

        Call<UPUserInfo> call = apiService.signUp(params);
        call.enqueue(new Callback<UPUserInfo>() {
            @Override
            public void onResponse(Call<UPUserInfo> call, retrofit2.Response<UPUserInfo> response) {
                callback.OnResponse(response.body() != null);
            }

            @Override
            public void onFailure(Call<UPUserInfo> call, Throwable t) {
                callback.OnResponse(false);
            }
        });
    }

    /**
     * Returns the accounts listed in the user info. It falls back to an empty list when the user
     * info cannot be loaded.
     */
    public void getUserAccounts(final UPAccountsCallback callback) {
        getUserInfo(new UPUserInfoCallback() {
            @Override
            public void onResponse(UPUserInfo info) {
                callback.OnResponse(info.accounts);
            }

            @Override
            public void onError(VolleyError error) {
                callback.OnResponse(new ArrayList<UPAccount>());
            }
        });
    }

    /**
     * Uses the cached "currentAccount" JSON when it parses and has a venue_name. If nothing is
     * stored, or the name is missing, it fetches fresh info for the current account, and that
     * fetch also refreshes the cache.
     */
    public void getCurrentAccount(final UPAccountInfoCallback callback) {
        Gson gson = new Gson();
        String account = userInfoPreferences.getString("currentAccount", "");
        if (!account.isEmpty()) {
            UPAccount _account = gson.fromJson(account, UPAccount.class);
            if (_account != null) {
                if (_account.venue_name == null) {
                    // -1 tells getVenueAccountInfo to query the id from the stored account.
                    getVenueAccountInfo(-1, callback);
                }
                else {
                    callback.OnResponse(_account);
                }
            }
            else {
                callback.OnError();
            }
        }
        else {
            // With nothing stored, getCurrentAccountId returns null, so this fetch sends a null
            // account id.
            getVenueAccountInfo(-1, callback);
        }
    }

    /**
     * Parses the stored account on every call and returns its id as a decimal string, e.g. id 42
     * gives "42". It returns null when nothing is stored or the JSON parses to null.
     */
    public String getCurrentAccountId() {
        Gson gson = new Gson();
        String account = userInfoPreferences.getString("currentAccount", "");
        if (!account.isEmpty()) {
            UPAccount _account = gson.fromJson(account, UPAccount.class);
            if (_account != null) {
                return Integer.toString(_account.id);
            }
        }
        return null;
    }

    /**
     * The switch takes effect only when the new account's info loads. It is then stored as
     * "currentAccount", which changes the account id on all later requests. On any error the old
     * account stays.
     */
    public void changeAccount(UPAccount newAccount, final UPAccountInfoCallback callback) {
        getVenueAccountInfo(newAccount.id, callback);
    }

    /**
     * venueId -1 means the account currently stored; any other value is sent as that account's id.
     */
    private void getVenueAccountInfo(final int venueId, final UPAccountInfoCallback callback) {
        getAuthToken(new UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                UPAPIService apiService = UPAPIService.retrofit.create(UPAPIService.class);
                Call<UPAccount> call;
                if (venueId == -1) {
                    call = apiService.venueInfo(token, getCurrentAccountId());
                }
                else {
                    call = apiService.venueInfo(token, Integer.toString(venueId));
                }
                call.enqueue(new Callback<UPAccount>() {
                    @Override
                    public void onResponse(Call<UPAccount> call, retrofit2.Response<UPAccount> response) {
                        // An error status has no body, and the stored account stays.
                        if (response.body() == null) {
                            callback.OnError();
                            return;
                        }
                        // The callback runs before the new account is saved, so
                        // getCurrentAccountId still returns the previous id inside OnResponse.
                        callback.OnResponse(response.body());
                        SharedPreferences.Editor editor = userInfoPreferences.edit();
                        Gson gson = new Gson();
                        String account = gson.toJson(response.body());
                        // Saved as Gson JSON, which getCurrentAccount and getCurrentAccountId
                        // parse back with the same UPAccount class.
                        editor.putString("currentAccount", account);
                        editor.commit();
                    }

                    @Override
                    public void onFailure(Call<UPAccount> call, Throwable t) {
                        callback.OnError();
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                callback.OnError();
            }
        });
    }
}
