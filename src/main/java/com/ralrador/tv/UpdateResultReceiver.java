package com.ralrador.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system package installer's verdict for self-update sessions.
 */
public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUpdater.onInstallResult(intent);
    }
}
