package com.ixvivik.kd;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Calls the registerReceiver overload that takes a flags argument.
     */
    public static /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
