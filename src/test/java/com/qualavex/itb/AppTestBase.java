package com.qualavex.itb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.webkit.WebView;

import com.qualavex.itb.tmp.JavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches AppActivity as a device would and gives the tests the parts it joined.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<AppActivity> controller;
    AppActivity activity;
    App app;
    SQLiteDatabase db;
    WebView webView;
    JavaScriptInterface bridge;

    /** What the device holds before the launch; nothing on a new device. */
    void prepare(SQLiteDatabase db) {
    }

    @Before
    public void launch() {
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
        helper.create_db();
        SQLiteDatabase before = helper.open();
        prepare(before);
        before.close();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.qualavex.itb/" + R.raw.new_message), new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        app = activity.myApp;
        db = activity.db;
        webView = activity.findViewById(R.id.webView);
        bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * The page's form for a new event on the local account.
     */
    static String eventJson(String title, String date, String start, String end, String extra) {
        return "{\"id\":\"null\",\"title\":\"" + title + "\",\"description\":\"d\",\"start_date\":\"" + date + "\","
                + "\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\",\"allDay\":\"0\",\"importance_id\":\"1\","
                + "\"type_id\":\"1\",\"repeat_method\":\"no\",\"repeat_times\":\"0\",\"repeat_days\":\"0\",\"owner_users\":\"[]\","
                + "\"attach\":\"\",\"rel_users\":\"\",\"rel_participants\":\"\",\"rel_task\":\"\",\"is_notify\":\"1\","
                + "\"notify_time_start_on\":\"1\",\"notify_time_end_on\":\"0\",\"notify_time_start_date\":\"" + date + "\","
                + "\"notify_time_start_time\":\"" + start + "\",\"notify_time_end_date\":\"" + date + "\",\"notify_time_end_time\":\"" + end + "\""
                + extra + "}";
    }

    String scalar(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return value;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** Keeps a test that works on the current minute from straddling two. */
    static void awayFromMinuteEnd() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) Thread.sleep(500);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
