package com.qualavex.itb;

import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import calendar.CalendarServer;
import com.qualavex.itb.tmp.JavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the calendar server's stand-in and ITB in its host, Robolectric, as a device would:
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        CalendarServer server = new CalendarServer().start();
        System.out.println("calendar server stand-in on 443 and 8888, ping for tok-ann: "
                + new Request().get(AppActivity.URL_API + "apptask/default/ping", "token=tok-ann"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.qualavex.itb/" + R.raw.new_message), new ShadowMediaPlayer.MediaInfo(100, 0));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Robolectric.buildService(AppService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("screen loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge getEvents(" + today + "): " + ((JavaScriptInterface) bridge).getEvents(today, false));
        server.stop();
    }
}
