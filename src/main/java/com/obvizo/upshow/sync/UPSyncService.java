/*
 * Whichever service instance is created first makes the adapter, and every bind hands out that one
 * shared adapter's binder.
 */
package com.obvizo.upshow.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the one UPSyncAdapter so that the system's sync can bind it.
 */
public class UPSyncService extends Service {
    private static UPSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // The lock stops two instances created at once from each making an adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new UPSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system calls onCreate before onBind, so the static adapter is set by then.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
