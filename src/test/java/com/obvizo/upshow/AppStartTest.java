/*
 * Launches the main screen with no stored credentials and checks that it forwards to the login
 * screen. It then prints the visible text of that screen and expects a "Log in" label among it.
 * The base class clears the stored preferences before each test, which is what leaves no user. A
 * recursive helper walks the view tree and lists each visible text view's text, or its hint when
 * the text is empty.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command: the launcher without a stored user shows the login screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startWithoutUserShowsLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records the intents the activity started; the first one must name
        // LoginActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder("First screen: " + login.getClass().getName() + "\n");
        describe(login.findViewById(android.R.id.content), screen);
        System.out.println(screen);
        assertTrue(screen.toString().contains("Log in"));
    }

    /**
     * A view that is not VISIBLE is skipped together with all of its children.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint on screen, so the hint is listed in its place; a view
            // with neither text nor hint adds no line.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
