/*
 * Checks the leaderboard screen after a coin upload, comparing each row as one joined string of
 * its five text views, and checks that a failed load shows error text and leaves the list empty.
 */
package com.obvizo.upshow.Leaderboard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvizo.upshow.AppTestBase;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPCoinManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The leaderboard, computed by the server from the coins the app sends. */
public class LeaderboardActivityTest extends AppTestBase {

    private static String row(View row) {
        // Each view's text is followed by '|', so one string compares the whole row, trailing bar
        // included.
        int[] ids = {R.id.leaderboard_name, R.id.leaderboard_points, R.id.leaderboard_last_week, R.id.leaderboard_all_time, R.id.leaderboard_winner};
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void coinsReachServerAndLeaderboardListsWinners() {
        login();
        // Waiting for exactly one coins.json upload makes sure the added coins reached the server
        // before the board is requested.
        UPCoinManager.getInstance(RuntimeEnvironment.getApplication()).addCoins(1000);
        waitFor(() -> server.hits("/api/v1/users/coins.json") == 1);

        LeaderboardActivity leaderboard = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        LinearLayout list = (LinearLayout) leaderboard.findViewById(R.id.leaderboard_list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Sam Rivera|1120|Last week: 300|All time: 3520|All-time winner|", row(list.getChildAt(0)));
        assertEquals("Alex Chen|340|Last week: 450|All time: 2940|Last week's winner|", row(list.getChildAt(1)));
    }

    @Test
    public void errorIsShown() {
        // This test makes no login() call, and the load is expected to end in error text with no
        // rows added.
        LeaderboardActivity leaderboard = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        TextView error = (TextView) leaderboard.findViewById(R.id.leaderboard_error);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(0, ((ViewGroup) leaderboard.findViewById(R.id.leaderboard_list)).getChildCount());
    }
}
