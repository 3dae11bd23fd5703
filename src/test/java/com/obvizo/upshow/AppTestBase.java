package com.obvizo.upshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Base of the tests that need the API stand-in server: starts it once per JVM and points the app
 * at it before any app class loads; each test starts from the seed state with no singletons left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    static {
        server = ApiServer.start(0);
        System.setProperty("upshow.base_url", "http://127.0.0.1:" + server.port());
    }

    @Before
    public void resetAppState() throws Exception {
        server.reset();
        // As on a device, the public folders (Pictures) lie under the external storage root, where
        // the FileProvider's external paths look; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // FileProvider keeps the roots of the last test's folders in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Robolectric's clock starts in 1970: the device shows today's date, as the server does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        clearSingleton("com.obvizo.upshow.UPUtility");
        clearSingleton("com.obvizo.upshow.UPCoinManager");
        clearSingleton("com.obvizo.upshow.Camera.UPFilterManager");
        // Its receivers of earlier tests' screens would hear this test's broadcasts.
        clearSingleton("android.support.v4.content.LocalBroadcastManager");
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"LoginPreferences", "UserInfoPreferences", "CoinPreferences"}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Lets the test's last requests finish and their answers arrive while their token is still
     * valid, so that none reaches the next test after the server's reset.
     */
    @After
    public void letRequestsFinish() {
        long end = System.currentTimeMillis() + 5000;
        int seen = -1;
        long quietSince = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (server.requests() != seen) {
                seen = server.requests();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void clearSingleton(String className) throws Exception {
        Field field = Class.forName(className).getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stores the seed user's credentials the way the app keeps them. */
    protected void login() {
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit()
                .putString("username", "staff@venue.test")
                .putString("password", "upshow123")
                .commit();
    }

    /** Logs the seed user in on the LoginActivity that the given intent starts; returns it finished. */
    protected static LoginActivity logInOnScreen(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("staff@venue.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("upshow123");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /**
     * Runs the main looper with its clock moving (Picasso delivers in delayed batches) until cond
     * holds; fails after 15 s.
     */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 15 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A shown view under root whose text is exactly the given one, or null. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
