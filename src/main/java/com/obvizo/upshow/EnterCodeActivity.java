/*
 * Activity that only shows the activity_enter_code layout when created.
 */
package com.obvizo.upshow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EnterCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code);
    }
}
