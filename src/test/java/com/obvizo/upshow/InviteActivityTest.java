/*
 * Creates an invite code, checks that sharing first shows a warning dialog and only after its
 * negative button sends the code as plain text, then confirms that the server accepts the same
 * code for a sign-up.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InviteActivityTest extends AppTestBase {

    @Test
    public void createCodeShowsServerCodeAndShareWarnsThenSharesIt() throws Exception {
        login();
        // A text/plain share target lets the ACTION_SEND intent resolve.
        FullscreenImageActivityTest.installShareApp("text/plain");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        TextView codeView = (TextView) invite.findViewById(R.id.codeTextView);
        invite.findViewById(R.id.create_code_button).performClick();
        // Polling until the view holds digits only waits for the server's code to replace any
        // earlier text.
        waitFor(() -> codeView.getText().toString().matches("\\d+"));
        String code = codeView.getText().toString();

        invite.findViewById(R.id.share_code_button).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNull(shadowOf(invite).getNextStartedActivity());
        // Here the negative button is the one that goes on to share.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with a blank line and the exact code shown on screen.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nCode: " + code));

        // The code is one the server issued: a sign-up with it is accepted.
        final Boolean[] signedUp = {null};
        UPUtility.getInstance(invite).signupUserWith("new@venue.test", "pw", "New Hire", code, new UPUtility.UPSignupCallback() {
            public void OnResponse(Boolean success) { signedUp[0] = success; }
        });
        // A null entry means "no answer yet", apart from false, so waitFor can tell a refusal from
        // a pending call.
        waitFor(() -> signedUp[0] != null);
        assertTrue(signedUp[0]);
    }
}
