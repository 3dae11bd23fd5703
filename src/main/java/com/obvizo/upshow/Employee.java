/*
 * Builds a person record from a JSON object by reading the name and points. The totals and winner
 * flags keep their defaults for other code to fill in.
 */
package com.obvizo.upshow;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee {

    private final String LOG_TAG = Employee.class.getSimpleName();

    private final String NAME_PARAM = "username";
    private final String POINTS_PARAM = "coins";

    public String fullName;
    public int points = 0;
    public int totalPoints = 0;
    public int lastWeekPoints = 0;
    public Boolean isLastWeekWinner = false;
    public Boolean isAllTimeWinner = false;

    public Employee(JSONObject employee) {
        try {
            // A missing or non-string name throws before points is read, so the catch leaves
            // fullName null and points at 0.
            fullName = employee.getString(NAME_PARAM);
            if (employee.has(POINTS_PARAM)) {
                // A non-numeric coins value also lands in the catch.
                points = employee.getInt(POINTS_PARAM);
            } else {
                Log.v(LOG_TAG, "no points?");
                points = 0;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }
}
