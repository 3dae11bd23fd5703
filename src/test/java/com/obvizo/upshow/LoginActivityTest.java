/*
 * Covers the login screen that MainActivity opens when no credentials are stored. A correct
 * password finishes with RESULT_OK and saves the username and password in LoginPreferences, and
 * once MainActivity receives that result the feed and VIP list load. A wrong password shows an
 * error, keeps the screen open and saves nothing.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging in. */
public class LoginActivityTest extends AppTestBase {

    private static void enter(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void rightPasswordKeepsCredentialsAndLoadsFeeds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is kept both to drive logInOnScreen and to hand the result back to
        // MainActivity later.
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        LoginActivity login = logInOnScreen(loginIntent);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SharedPreferences preferences = login.getSharedPreferences("LoginPreferences", 0);
        assertEquals("staff@venue.test", preferences.getString("username", null));
        assertEquals("upshow123", preferences.getString("password", null));

        // Robolectric does not route results between activities, so the test delivers RESULT_OK to
        // MainActivity itself.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        ListView vips = (ListView) main.vipsFragment.getView().findViewById(R.id.listview_famous);
        // 5 customer pages and 4 VIP rows show that both loads ran after the result arrived.
        waitFor(() -> main.homeFragment.customerAdapter.getCount() == 5 && vips.getAdapter().getCount() == 4);
        assertEquals("sunsetsam_", main.homeFragment.customerAdapter.getMediaAt(1).username);
    }

    @Test
    public void wrongPasswordSaysSoAndStays() {
        // The username extra prefills the field, so only the password is typed.
        Intent intent = new Intent().putExtra("username", "staff@venue.test");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("staff@venue.test", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        enter(login, "nope");
        TextView error = (TextView) login.findViewById(R.id.login_error);
        waitFor(() -> error.getText().length() > 0);
        assertFalse(login.isFinishing());
        // A null username shows the credentials are written only after a successful login.
        assertNull(login.getSharedPreferences("LoginPreferences", 0).getString("username", null));
    }
}
