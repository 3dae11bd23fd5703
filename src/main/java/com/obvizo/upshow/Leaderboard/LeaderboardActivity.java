package com.obvizo.upshow.Leaderboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obvizo.upshow.Employee;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPUtility;

import java.util.ArrayList;

/**
 * Lists the players of the leaderboard with their points, last-week and all-time points and the
 * winner marks.
 */
public class LeaderboardActivity extends AppCompatActivity {

    LinearLayout listView;
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        listView = (LinearLayout) findViewById(R.id.leaderboard_list);
        errorView = (TextView) findViewById(R.id.leaderboard_error);

        UPUtility.getInstance(this).getLeaderboardUsers(new UPUtility.UPLeaderboardCallback() {
            @Override
            public void onResponse(ArrayList<Employee> employees) {
                for (Employee employee : employees) {
                    View row = getLayoutInflater().inflate(R.layout.leaderboard_item, listView, false);
                    ((TextView) row.findViewById(R.id.leaderboard_name)).setText(employee.fullName);
                    ((TextView) row.findViewById(R.id.leaderboard_points)).setText(String.valueOf(employee.points));
                    ((TextView) row.findViewById(R.id.leaderboard_last_week)).setText("Last week: " + employee.lastWeekPoints);
                    ((TextView) row.findViewById(R.id.leaderboard_all_time)).setText("All time: " + employee.totalPoints);
                    String winner = "";
                    if (employee.isLastWeekWinner) {
                        winner = "Last week's winner ";
                    }
                    if (employee.isAllTimeWinner) {
                        winner += "All-time winner";
                    }
                    ((TextView) row.findViewById(R.id.leaderboard_winner)).setText(winner.trim());
                    listView.addView(row);
                }
            }

            @Override
            public void onError(VolleyError error) {
                errorView.setText("The leaderboard could not be loaded");
            }
        });
    }
}
