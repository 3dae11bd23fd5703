/*
 * Lets a user request a sign-up code and share it as plain text. The create button asks the
 * network helper for a code, stores any non-zero reply in signupCode and shows it on screen. The
 * share button first shows a notice dialog, and only after OK does it send the stored code through
 * a share intent. Zero means no code yet, so sharing sends nothing until a code has arrived.
 */
package com.obvizo.upshow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amplitude.api.Amplitude;

public class InviteActivity extends AppCompatActivity {

    TextView codeTextView;
    Button shareCodeButton;
    /**
     * Holds the latest code; each accepted reply replaces it.
     */
    int signupCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        codeTextView = (TextView) findViewById(R.id.codeTextView);
        // Shows the up arrow, which onOptionsItemSelected handles by going back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shareCodeButton = (Button) findViewById(R.id.share_code_button);
        shareCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("Share code button pressed");
                AlertDialog.Builder alert = new AlertDialog.Builder(InviteActivity.this, R.style.DialogeTheme)
                        .setIcon(R.drawable.info_icon)
                        .setTitle("Important!")
                        .setMessage("This unique code can only be used by one employee.\n\n" +
                                "Please create a separate code for each employee.")
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                // With no code yet, OK only closes the dialog.
                                if (signupCode != 0) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Download HeadsUP here: http://app.example/download\n\nUse this code to join our team!  This code will only work for the next 24 hours.\n\nCode: " + signupCode);
                                    // Starts the share only if some app can take a plain-text
                                    // send, so no activity-not-found exception is thrown when none
                                    // exists.
                                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(shareIntent);
                                    }
                                }

                            }
                        });
                alert.show();


            }
        });

        Button createCodeButton = (Button) findViewById(R.id.create_code_button);
        createCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewCode();
            }
        });
    }

    private void getNewCode() {
        UPUtility.getInstance(this).getSignupCode(new UPUtility.UPSignupCodeCallback() {
            @Override
            public void OnResponse(int code) {
                // A zero reply is ignored, keeping any earlier code.
                if (code != 0) {
                    Amplitude.getInstance().logEvent("Generated a code");
                    signupCode = code;
                    // Concatenating with a string keeps setText from treating the int as a
                    // resource id.
                    codeTextView.setText(""+signupCode);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, acts as back.
        onBackPressed();
        return true;
    }
}
