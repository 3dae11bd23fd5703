/*
 * Sync adapter whose onPerformSync is empty, so a sync run ends at once without reading data or
 * updating syncResult.
 */
package com.obvizo.upshow.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class UPSyncAdapter extends AbstractThreadedSyncAdapter {
    public UPSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient,final SyncResult syncResult) {
    }
}
