/*
 * Static holder for a voice-command session. startVoiceParseCommand stores the context and App,
 * resets taskData to unknown type and access with ordinary importance, and speaks a greeting from
 * App's messages. getVoice forwards recognised text as an ACTION_VOICE_COMMAND local broadcast, so
 * init or startVoiceParseCommand must set mContext first.
 */
package com.qualavex.itb;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VoiceCommand {
    private static App myApp;
    private static Context mContext;
    public static TaskData taskData;
    public static int step = 0;

    public static void init(Context context) {
        mContext = context;
        step = 0;
    }

    public static void startVoiceParseCommand(Context context, App app){
        mContext = context;
        myApp = app;

        taskData = new TaskData(-1, -1, TaskData.IMPORTANCE_ORDINARY, null, null, null, null, false);

        String msg = myApp.getMessagesByCode("voiceHowCanIHelp");
        Core.speak(msg, 100);
    }

    public static void getVoice(String text){

        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "ACTION_VOICE_COMMAND");
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
