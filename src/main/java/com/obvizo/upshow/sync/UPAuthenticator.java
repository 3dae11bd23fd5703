/*
 * Account authenticator for the "headsup" account type, reached through the binder that
 * UPAuthenticatorService exposes. Adding an account does not create one here; instead it returns
 * an intent for LoginActivity that carries the AccountAuthenticatorResponse, so that activity can
 * report the outcome. getAuthToken only accepts the "default" token type. It answers with the
 * token cached in AccountManager when one exists, and otherwise with the same kind of login
 * intent, prefilled with the account name. The remaining operations return null or throw.
 */
package com.obvizo.upshow.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvizo.upshow.LoginActivity;

public class UPAuthenticator extends AbstractAccountAuthenticator {
    // Authentication Service metadata
    public static final String ACCOUNT_NAME = "HeadsUP";
    public static final String ACCOUNT_TYPE = "headsup";
    /**
     * The only token type getAuthToken serves; any other type gets an error bundle.
     */
    public static final String AUTHTOKEN_TYPE = "default";
    private static final String LOG_TAG = "Authenticator";
    // Context used to build intents and reach the account manager
    private final Context mContext;

    public UPAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Log.v(LOG_TAG, "addAccount()");

        // Because the bundle holds KEY_INTENT, AccountManager starts LoginActivity instead of
        // treating the call as finished. The response travels in the intent so the activity can
        // send the result back.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // Return an intent needed to add this account to the account manager
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.v(LOG_TAG, "editProperties()");
        // Every edit request fails with this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        Log.v(LOG_TAG, "getAuthToken()");
        // If the caller requested an authToken type we don't support, return an error
        if (!authTokenType.equals(AUTHTOKEN_TYPE)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // Try to get a stored auth token
        final AccountManager am = AccountManager.get(mContext);
        // peekAuthToken reads only the cached token and makes no network call. It is null when no
        // token is stored or the stored one was invalidated.
        final String authToken = am.peekAuthToken(account, authTokenType);
        Log.d(LOG_TAG, "> peekAuthToken returned a token: " + !TextUtils.isEmpty(authToken));
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            final String email = am.getUserData(account, "email");
            if (password != null) {
                try {
                    Log.d(LOG_TAG, "> re-authenticating with the existing password");
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
        // Return the stored token if there is one
        if (!TextUtils.isEmpty(authToken)) {
            // The name, type and token keys form the success bundle that AccountManager passes
            // back to the caller.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        } else {
            // No valid token: start the LoginActivity so the user can re-authenticate with their credentials
            final Intent intent = new Intent(mContext, LoginActivity.class);
            // Carries the account name so LoginActivity knows which account to sign in again.
            intent.putExtra("username", account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return null;
    }
}
