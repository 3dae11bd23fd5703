package com.obvizo.upshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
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
        clearSingleton("com.obvizo.upshow.UPUtility");
        clearSingleton("com.obvizo.upshow.UPCoinManager");
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"LoginPreferences", "UserInfoPreferences", "CoinPreferences"}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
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

    /** Runs the main looper until cond holds; fails after 15 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
