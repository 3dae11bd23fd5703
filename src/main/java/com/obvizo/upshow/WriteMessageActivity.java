/*
 * Screen where the user types a message and sends it from the action bar. The send item saves
 * non-empty text through UPUtility, and when the callback reports success it returns RESULT_OK to
 * the caller and closes. The up arrow acts as back. The soft keyboard is shown each time the
 * screen resumes and hidden from the EditText's window on pause.
 */
package com.obvizo.upshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.amplitude.api.Amplitude;

public class WriteMessageActivity extends AppCompatActivity {

    EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);

        textView = (EditText)findViewById(R.id.createMessageTextView);

        // Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_navigation_write_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.nav_bar_send_button) {
            // Empty text sends nothing, but the click still counts as handled.
            if (!textView.getText().toString().isEmpty()) {
                // The event is logged before the save result is known, so it fires whether or not
                // the save succeeds.
                Amplitude.getInstance().logEvent("Added text on message board");
                UPUtility.getInstance(this).saveTextToMessageBoard(textView.getText().toString(), new UPUtility.UPSaveMessageBoardCallback() {
                    @Override
                    public void OnResponse(Boolean response) {
                        // On a false response the screen stays open with the text kept, so the
                        // user can press send again.
                        if (response) {
                            Intent returnIntent = new Intent();
                            Bundle mBundle = new Bundle();
                            // The result carries an empty Bundle under "login_details"; the caller
                            // learns of success from RESULT_OK.
                            returnIntent.putExtra("login_details", mBundle);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                            finish();
                        }

                    }
                });
            }

            return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after the activity has fully resumed, so the window can take the
        // keyboard. SHOW_FORCED keeps it up until it is hidden explicitly, which onPause does.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The EditText's window token identifies the window whose keyboard is hidden, so it does
        // not stay over the next screen.
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }
}
