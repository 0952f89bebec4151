package com.qualavex.itb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the alarms that TestActivity sets.
 */
public class AppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.qualavex.itb.action.TEST".equals(intent.getAction())) {
            long utime = intent.getLongExtra("utime", 0);
            Log.d("my", "AppReceiver: " + new SimpleDateFormat("HH:mm:ss").format(new Date(utime)));
        }
    }
}
