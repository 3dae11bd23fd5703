/*
 * Drives WriteMessageActivity under Robolectric: it types text into the message field and presses
 * the send menu item. After a stored send, it checks that the screen closes with RESULT_OK and
 * that the message is listed through UPUtility. When the server refuses the send, it checks that
 * the screen stays open with the text kept.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class WriteMessageActivityTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views and menu exist.
     * assertTrue fails if the send item is missing or the click is not handled.
     */
    static WriteMessageActivity send(String text) {
        WriteMessageActivity write = Robolectric.buildActivity(WriteMessageActivity.class).setup().get();
        ((EditText) write.findViewById(R.id.createMessageTextView)).setText(text);
        assertTrue(shadowOf(write).clickMenuItem(R.id.nav_bar_send_button));
        return write;
    }

    @Test
    public void sendStoresTextAndClosesWithOk() {
        login();
        WriteMessageActivity write = send("Happy hour at six");
        // The send completes asynchronously, so finishing is waited for rather than checked at
        // once.
        waitFor(write::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        final ArrayList<UPMessage> board = new ArrayList<>();
        UPUtility.getInstance(write).getMessages(new UPUtility.UPMessageboardCallback() {
            public void onResponse(ArrayList<UPMessage> messages) { board.addAll(messages); }
            public void onError(com.android.volley.VolleyError error) { }
        });
        waitFor(() -> !board.isEmpty());
        assertEquals("Happy hour at six", board.get(0).message);
    }

    @Test
    public void refusedSendKeepsScreenAndText() {
        login();
        // The stored account (3) is not one of this user's: the server answers 403.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfoPreferences", 0).edit().putString("currentAccount", "{\"id\":3}").commit();
        WriteMessageActivity write = send("Not for this venue");
        // A close that never happens cannot be waited for. So the test waits until the request
        // reaches the server, then allows half a second for the refusal to be handled before
        // checking.
        waitFor(() -> server.hits("/api/v1/messageboard/messages.json") == 1);
        final long settle = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertFalse(write.isFinishing());
        assertEquals("Not for this venue", ((EditText) write.findViewById(R.id.createMessageTextView)).getText().toString());
    }
}
