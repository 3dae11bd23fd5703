/*
 * Tests UPUtility's network calls against the base class's test server. Most tests call the base's
 * login() first. Each call reports back asynchronously, so its result is caught in an Answer or an
 * AtomicReference, and the test waits for a non-null value before asserting. Tests also write the
 * "LoginPreferences" and "UserInfoPreferences" SharedPreferences directly to set the stored
 * credentials or current account. Calls whose result the test cannot see are checked by counting
 * the server's hits on a path.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.obvizo.upshow.Camera.UPSticker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UPUtilityTest extends AppTestBase {

    private UPUtility api;

    /** After the base's reset, so that it holds this test's application and none of its stored state. */
    @Before
    public void createApi() {
        api = UPUtility.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Answers of one call: the value handed back, or the error. */
    private static class Answer<T> implements UPUtility.UPFeedCallback, UPUtility.UPVIPCallback,
            UPUtility.UPLeaderboardCallback, UPUtility.UPMessageboardCallback, UPUtility.UPAuthCallback,
            UPUtility.UPAccountInfoCallback, UPUtility.UPUserInfoCallback {
        /**
         * Set by whichever callback method fires, so one Answer serves every callback interface; a
         * second callback on the same Answer would replace the first value.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void onResponse(ArrayList mediasArray) { value.set(mediasArray); }
        public void onResponse(String token) { value.set(token); }
        public void onResponse(UPUserInfo info) { value.set(info); }
        /**
         * OnResponse and OnError are capitalised as the account callback requires; they are
         * separate methods from onResponse and onError.
         */
        public void OnResponse(UPAccount account) { value.set(account); }
        public void onError(VolleyError error) { value.set(error); }
        /**
         * OnError hands back no error object, so the string "error" is stored instead; the refused
         * changeAccount case compares against it.
         */
        public void OnError() { value.set("error"); }

        /**
         * The cast is unchecked, so a wrong T fails only where the caller uses the value. For
         * example, an Answer<VolleyError> that gets a success string throws ClassCastException
         * when networkResponse is read.
         */
        @SuppressWarnings("unchecked")
        T get() {
            waitFor(() -> value.get() != null);
            return (T) value.get();
        }
    }

    /**
     * Same wait as Answer.get for callbacks that take a single value; a callback given null never
     * counts as an answer.
     */
    private static <T> T await(AtomicReference<T> ref) {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    @Test
    public void logsInWithRightPasswordOnly() {
        Answer<String> right = new Answer<>();
        api.getAuthToken("staff@venue.test", "upshow123", right);
        // A success returns the token with its "Bearer " prefix. The next assertion expects the
        // same string to be stored under "authToken".
        assertTrue(right.get().startsWith("Bearer "));
        assertEquals(right.get(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).getString("authToken", null));

        Answer<VolleyError> wrong = new Answer<>();
        api.getAuthToken("staff@venue.test", "nope", wrong);
        // A wrong password arrives through onError, with the server's 401 in networkResponse.
        assertEquals(401, wrong.get().networkResponse.statusCode);
    }

    @Test
    public void feedsAndVipListsParse() {
        login();
        // All three requests are started before any result is read, so they run at the same time;
        // each get() waits only for its own answer.
        Answer<List<UPMedia>> customer = new Answer<>(), venue = new Answer<>(), nearby = new Answer<>();
        api.getCustomerPosts(customer);
        api.getVenuePosts(venue);
        api.getNearbyPosts(nearby);
        UPMedia first = customer.get().get(0);
        assertEquals(4, customer.get().size());
        assertEquals("sunsetsam_", first.username);
        assertEquals("instagram", first.network);
        long age = System.currentTimeMillis() - first.createdAt.getTime();
        // The window expects the first post to be about five minutes old, with a minute either
        // side. For example, 300000 ms passes, and 240000 ms or less fails.
        assertTrue(age > 4 * 60000 && age < 6 * 60000);
        assertTrue(first.thumbnailURL.endsWith("/images/post_1.jpg"));
        assertEquals("therooftop", venue.get().get(0).username);
        assertEquals(3, nearby.get().size());

        AtomicReference<Integer> followers = new AtomicReference<>();
        api.getNumberOfFollowers(first, followers::set);
        // Same user and count as the influencer entry checked below, read through a different
        // endpoint.
        assertEquals(15200, (int) await(followers));

        Answer<List<UPUser>> influencers = new Answer<>(), vips = new Answer<>();
        // The list name alone chooses which VIP list the server returns.
        api.getVIPUsers("influencers", influencers);
        api.getVIPUsers("vips", vips);
        assertEquals("sunsetsam_", influencers.get().get(0).username);
        assertEquals(15200, influencers.get().get(0).followers);
        assertEquals("rooftopregular", vips.get().get(0).username);
        assertEquals(2, vips.get().get(0).posts);
        assertEquals("twitter", vips.get().get(0).network);
    }

    @Test
    public void leaderboardWinnersFollowSavedCoins() {
        login();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        api.saveCoins(500, saved::set);
        // The leaderboard is read only after the save has been confirmed, so the points below
        // include it.
        assertTrue(await(saved));

        Answer<List<Employee>> board = new Answer<>();
        api.getLeaderboardUsers(board);
        Employee sam = board.get().get(0), alex = board.get().get(1);
        assertEquals("Sam Rivera", sam.fullName);
        assertEquals(620, sam.points);
        assertEquals(3020, sam.totalPoints);
        // All-time and last-week winner are separate flags, each held here by a different
        // employee.
        assertTrue(sam.isAllTimeWinner);
        assertFalse(sam.isLastWeekWinner);
        assertTrue(alex.isLastWeekWinner);
        assertFalse(alex.isAllTimeWinner);
    }

    @Test
    public void socialHandlesAndDeviceTokenRoundTrip() throws Exception {
        login();
        api.saveUserHandles("sam_ig", "sam_tw");
        // These save calls take no callback, so the test waits for each request to reach
        // realtime_settings.json before starting the next. The count rises by one per call.
        waitFor(() -> server.hits("/api/v1/users/realtime_settings.json") == 1);
        // Only the twitter handle changes: the expected result keeps "sam_ig" and has "sam_tw2".
        api.saveUserHandle("sam_tw2", "twitter");
        waitFor(() -> server.hits("/api/v1/users/realtime_settings.json") == 2);
        api.saveDeviceToken("device-1");
        waitFor(() -> server.hits("/api/v1/users/realtime_settings.json") == 3);

        AtomicReference<String[]> handles = new AtomicReference<>();
        api.getSocialHandles((instagram, twitter) -> handles.set(new String[]{instagram, twitter}));
        assertArrayEquals(new String[]{"sam_ig", "sam_tw2"}, await(handles));

        Answer<UPUserInfo> info = new Answer<>();
        api.getUserInfo(info);
        assertEquals(120, info.get().coins);
        // realtime_settings is a JSON string, and the saved device token is expected first in its
        // androidDeviceTokens array.
        assertEquals("device-1", new JSONObject(info.get().realtime_settings).getJSONArray("androidDeviceTokens").get(0));
    }

    @Test
    public void inviteCodeLetsANewUserSignUpAndLogIn() {
        login();
        AtomicReference<Integer> code = new AtomicReference<>();
        api.getSignupCode(code::set);
        assertTrue(await(code) > 0);

        AtomicReference<Boolean> unknown = new AtomicReference<>(), known = new AtomicReference<>();
        // Code plus one is a code that was not issued, so the signup is refused with false. The
        // exact code then succeeds.
        api.signupUserWith("new@venue.test", "pw1", "New Person", String.valueOf(code.get() + 1), unknown::set);
        assertFalse(await(unknown));
        api.signupUserWith("new@venue.test", "pw1", "New Person", String.valueOf(code.get()), known::set);
        assertTrue(await(known));

        Answer<String> token = new Answer<>();
        // The new user's own credentials give a token, so the signup created a working login.
        api.getAuthToken("new@venue.test", "pw1", token);
        assertTrue(token.get().startsWith("Bearer "));
    }

    @Test
    public void messageTextAndImageAreStoredAndListed() throws Exception {
        login();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        // The relative path is read from the working directory the tests run in.
        Files.copy(new File("stubs/server/images/post_2.jpg").toPath(), image.toPath());
        AtomicReference<Boolean> text = new AtomicReference<>(), upload = new AtomicReference<>();
        api.saveTextToMessageBoard("Hello board", text::set);
        assertTrue(await(text));
        api.saveImageToMessageBoard(image, upload::set);
        assertTrue(await(upload));

        Answer<List<UPMessage>> messages = new Answer<>();
        api.getMessages(messages);
        // Both messages are listed in the order they were saved: the text first, then the image.
        assertEquals(2, messages.get().size());
        assertEquals("Hello board", messages.get().get(0).message);
        try (InputStream in = new URL(messages.get().get(1).image_url).openStream()) {
            // The listed image URL is downloaded and compared byte for byte with the uploaded
            // file.
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void currentAccountAndChangeAccountSelectFeedsAndStickers() {
        login();
        Answer<UPAccount> current = new Answer<>();
        api.getCurrentAccount(current);
        assertEquals("The Rooftop", current.get().venue_name);
        assertTrue(current.get().hasCustomerRow() && current.get().hasVenueRow());

        AtomicReference<ArrayList<UPAccount>> accounts = new AtomicReference<>();
        api.getUserAccounts(accounts::set);
        assertEquals(2, await(accounts).size());
        Answer<UPAccount> changed = new Answer<>();
        // The second account is chosen. Later calls are expected to use it: its posts, its
        // stickers and the id "2".
        api.changeAccount(accounts.get().get(1), changed);
        assertEquals("Harbor Hall", changed.get().venue_name);
        assertFalse(changed.get().hasVenueRow());
        assertEquals("2", api.getCurrentAccountId());

        Answer<List<UPMedia>> customer = new Answer<>();
        api.getCustomerPosts(customer);
        assertEquals("harborfan", customer.get().get(0).username);
        AtomicReference<ArrayList<UPSticker>> stickers = new AtomicReference<>();
        api.getStickers(stickers::set);
        assertEquals(2, await(stickers).size());
    }

    private static long networkThreads() {
        // Counts live Volley dispatcher threads; a second request queue would add its own and
        // raise the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void laterCallsReuseTheTokenAndTheRequestQueue() {
        login();
        Answer<List<UPMedia>> customer = new Answer<>(), venue = new Answer<>();
        api.getCustomerPosts(customer);
        // Waiting here makes the queue exist before threads are counted.
        customer.get();
        long threads = networkThreads();
        Answer<List<UPUser>> vips = new Answer<>();
        Answer<List<Employee>> board = new Answer<>();
        api.getVenuePosts(venue);
        api.getVIPUsers("vips", vips);
        api.getLeaderboardUsers(board);
        venue.get();
        vips.get();
        board.get();
        // A single login_check hit across four calls shows the token was reused, not fetched
        // again.
        assertEquals(1, server.hits("/api/login_check"));
        assertEquals(threads, networkThreads());
    }

    @Test
    public void refusedCallsHandBackFailures() throws Exception {
        // These credentials are stored with a wrong password and no login is done first, so the
        // call that needs a token can only fail, and it hands back false.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit()
                .putString("username", "staff@venue.test").putString("password", "nope").commit();
        AtomicReference<Boolean> text = new AtomicReference<>();
        api.saveTextToMessageBoard("Hello board", text::set);
        assertFalse(await(text));

        login();
        // The stored account (3) is not one of this user's: the server answers 403.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfoPreferences", Context.MODE_PRIVATE).edit()
                .putString("currentAccount", "{\"id\":3}").commit();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        api.saveCoins(5, saved::set);
        // The 403 comes back as each call's own failure value: false, 0, an empty list, a
        // VolleyError, then "error".
        assertFalse(await(saved));
        AtomicReference<Integer> code = new AtomicReference<>();
        api.getSignupCode(code::set);
        assertEquals(0, (int) await(code));
        AtomicReference<ArrayList<UPAccount>> accounts = new AtomicReference<>();
        api.getUserAccounts(accounts::set);
        assertTrue(await(accounts).isEmpty());
        Answer<VolleyError> messages = new Answer<>();
        api.getMessages(messages);
        assertTrue(messages.get() instanceof VolleyError);
        UPAccount other = new UPAccount();
        other.id = 3;
        Answer<Object> changed = new Answer<>();
        api.changeAccount(other, changed);
        assertEquals("error", changed.get());
        // After a refused change, the stored account id stays "3".
        assertEquals("3", api.getCurrentAccountId());

        // The server knows no such user: 404.
        UPMedia unknown = new UPMedia(new JSONObject("{\"user_id\":\"nobody\",\"network\":\"instagram\"}"));
        AtomicReference<Integer> followers = new AtomicReference<>();
        api.getNumberOfFollowers(unknown, followers::set);
        // The 404 for an unknown user comes back as 0 followers.
        assertEquals(0, (int) await(followers));
    }
}
