/*
 * Android service that hands the system the binder of a UPAuthenticator, which onCreate builds
 * before any onBind call.
 */
package com.obvizo.upshow.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UPAuthenticatorService extends Service {
    private UPAuthenticator mAuthenticator;

    @Override
    public void onCreate(){
        // Create the accounts instance
        mAuthenticator = new UPAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent){
        return mAuthenticator.getIBinder();
    }
}
