package com.obvizo.upshow;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obvizo.upshow.sync.UPAuthenticator;

/**
 * Logs in with a username and password. The credentials are kept in LoginPreferences; when
 * UPAuthenticator started this screen, the account and its token also go to the AccountManager and
 * the token to the authenticator's caller.
 */
public class LoginActivity extends AppCompatActivity {

    EditText usernameView;
    EditText passwordView;
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameView = (EditText) findViewById(R.id.login_username);
        passwordView = (EditText) findViewById(R.id.login_password);
        errorView = (TextView) findViewById(R.id.login_error);
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            usernameView.setText(username);
        }

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn(usernameView.getText().toString(), passwordView.getText().toString());
            }
        });

        Button codeButton = (Button) findViewById(R.id.login_enter_code_button);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, EnterCodeActivity.class));
            }
        });
    }

    private void logIn(final String username, final String password) {
        UPUtility.getInstance(this).getAuthToken(username, password, new UPUtility.UPAuthCallback() {
            @Override
            public void onResponse(String token) {
                getSharedPreferences("LoginPreferences", MODE_PRIVATE).edit()
                        .putString("username", username)
                        .putString("password", password)
                        .commit();

                AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                if (response != null) {
                    AccountManager accountManager = AccountManager.get(LoginActivity.this);
                    Account account = new Account(username, UPAuthenticator.ACCOUNT_TYPE);
                    accountManager.addAccountExplicitly(account, password, null);
                    accountManager.setAuthToken(account, UPAuthenticator.AUTHTOKEN_TYPE, token);
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, UPAuthenticator.ACCOUNT_TYPE);
                    result.putString(AccountManager.KEY_AUTHTOKEN, token);
                    response.onResult(result);
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                errorView.setText("Wrong username or password");
            }
        });
    }
}
