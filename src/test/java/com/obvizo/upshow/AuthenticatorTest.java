/*
 * Drives the account authenticator both through its bound binder and directly, and checks that the
 * manifest declares the sync and authenticator services. A single response stub keeps the last
 * result bundle in a one-slot array. Each test reads that slot after the shared helper has filled
 * in the login form and waited for the login screen to finish. A token exists only after that
 * login, so the order of calls in each test matters.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.obvizo.upshow.sync.UPAuthenticator;
import com.obvizo.upshow.sync.UPAuthenticatorService;
import com.obvizo.upshow.sync.UPSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The account authenticator and the sync adapter. */
public class AuthenticatorTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-slot array lets the anonymous stub hand back its result, since it can only write
     * through a final reference; each onResult overwrites the slot.
     */
    private final Bundle[] answer = new Bundle[1];
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            answer[0] = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
        }
    };

    @Test
    public void addAccountThroughBoundServiceLogsInAndStoresToken() throws Exception {
        // The binder transport checks the caller for this permission before each call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(UPAuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // The first answer holds an intent for the login screen, not an account.
        authenticator.addAccount(response, UPAuthenticator.ACCOUNT_TYPE, UPAuthenticator.AUTHTOKEN_TYPE, null, new Bundle());
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // Finishing the login screen delivers a second result, which replaces the intent in
        // answer[0] with the account name and type.
        logInOnScreen(intent);
        assertEquals("staff@venue.test", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(UPAuthenticator.ACCOUNT_TYPE, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));

        Account account = AccountManager.get(app).getAccountsByType(UPAuthenticator.ACCOUNT_TYPE)[0];
        assertEquals("upshow123", AccountManager.get(app).getPassword(account));
        // The login has stored a token, so the call returns it at once in the bundle and needs no
        // response object.
        Bundle token = new UPAuthenticator(app).getAuthToken(null, account, UPAuthenticator.AUTHTOKEN_TYPE, null);
        assertEquals(UPUtility.getInstance(app).preferences.getString("authToken", null), token.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void getAuthTokenWithoutTokenLogsInAndHandsCallerTheTokenAndRefusesOtherTypes() throws Exception {
        Account account = new Account("staff@venue.test", UPAuthenticator.ACCOUNT_TYPE);
        // The account has its password but no token yet, so getAuthToken must send the caller to
        // log in and pass the username in the intent.
        AccountManager.get(app).addAccountExplicitly(account, "upshow123", null);
        UPAuthenticator authenticator = new UPAuthenticator(app);
        Intent intent = authenticator.getAuthToken(new AccountAuthenticatorResponse(response), account, UPAuthenticator.AUTHTOKEN_TYPE, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("staff@venue.test", intent.getStringExtra("username"));
        logInOnScreen(intent);
        String token = UPUtility.getInstance(app).preferences.getString("authToken", null);
        assertNotNull(token);
        assertEquals(token, answer[0].getString(AccountManager.KEY_AUTHTOKEN));
        // A token type other than AUTHTOKEN_TYPE gets a bundle with an error message instead of a
        // token.
        assertNotNull(authenticator.getAuthToken(null, account, "other", null).getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void servicesAreRegisteredAndSyncServiceBinds() {
        // The sync framework binds sync adapters with the android.content.SyncAdapter action.
        assertEquals(UPSyncService.class.getName(), service("android.content.SyncAdapter"));
        assertEquals(UPAuthenticatorService.class.getName(), service(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertNotNull(Robolectric.buildService(UPSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
    }

    /**
     * Resolves the action against this package's manifest and returns the first matching service's
     * class name. get(0) throws if no service declares the action.
     */
    private String service(String action) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0);
        return found.get(0).serviceInfo.name;
    }
}
