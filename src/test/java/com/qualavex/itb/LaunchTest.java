/*
 * Robolectric tests of what happens at start-up and just after it: creating the first account and
 * copying the web assets, falling back to the default language, routing local broadcasts to the
 * activity, writing crash reports to files, running database upgrades once in DbHelper, and the
 * alarm that TestActivity schedules. The tests use the activity, app, webView and db fields from
 * AppTestBase. They drive the app through public calls or views, then read results back through
 * scalar SQL queries and Robolectric shadows. idle() drains the main looper so that posted work
 * has run before each assertion.
 */
package com.qualavex.itb;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchMakesTheLocalAccountAndLaterLaunchesLoadThePage() throws Exception {
        // Five columns joined into one string are checked with a single compare: account id 1,
        // type lite, active, language 1 and device id device-1.
        assertEquals("1|lite|1|1|device-1", scalar("select id || '|' || type || '|' || is_active || '|' || id_lang || '|' || device_id from accounts"));
        assertEquals("file:///android_asset/html/index.html", shadowOf(webView).getLastLoadedUrl());
        // The default working time is two intervals with a break between them. It is read from
        // account 1's settings for the current year, taken from the clock so the test keeps
        // passing in later years.
        assertEquals("[[\"09:00\",\"13:00\"],[\"14:00\",\"18:00\"]]", app.getSettings(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), "1").getString("workingTime"));
        assertTrue(new File(activity.getFilesDir(), "www/index.html").exists());
        // The first launch starts a service whose intent carries a pendingIntent extra; only the
        // presence of the extra is checked here.
        assertTrue(shadowOf(activity).getNextStartedService().hasExtra("pendingIntent"));

        // A second activity on the same database must load the same page without creating another
        // account, so the count stays at 1.
        AppActivity again = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals("file:///android_asset/html/index.html", shadowOf((android.webkit.WebView) again.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("1", scalar("select count(*) from accounts"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aDeviceLanguageWithoutTextsGetsTheDefaultLanguage() {
        assertEquals("1", scalar("select id_lang from accounts"));
    }

    @Test
    public void broadcastsReachTheActivity() {
        // The value "1" makes the activity show logo_first and "0" shows _logo_first. idle() is
        // needed because the view changes only after the main looper runs the delivered broadcast.
        app.setImgSockets("1");
        idle();
        ImageView imageView = activity.findViewById(R.id.imageView);
        assertEquals(R.drawable.logo_first, shadowOf(imageView.getDrawable()).getCreatedFromResId());
        app.setImgSockets("0");
        idle();
        assertEquals(R.drawable._logo_first, shadowOf(imageView.getDrawable()).getCreatedFromResId());

        // An AppBroadcast carrying action ACTION_UPDATE_VIEW must end with refresh() being
        // evaluated in the web view.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("AppBroadcast").putExtra("action", "ACTION_UPDATE_VIEW"));
        idle();
        assertEquals("refresh()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void crashesAreWrittenToErrorReports() throws Exception {
        // A one-element array lets the lambda store the exception that the app's handler passes on
        // to the previous default handler.
        Throwable[] passedOn = new Throwable[1];
        // This handler is installed before the activity is built, so the handler the activity
        // installs can chain to it. The worker's exception is the last one to arrive, which is
        // what the final assertion expects.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        Robolectric.buildActivity(AppActivity.class).setup();
        // The main-thread crash is sent straight to the current default handler. The worker
        // thread's exception reaches the same handler through the JVM once the thread dies, and
        // join waits for that.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Thread worker = new Thread(() -> { throw new IllegalStateException("off the main thread"); });
        worker.start();
        worker.join();

        // The two crashes may land in one report file or in several, so the text of every .log
        // file is joined before both messages are looked for.
        String text = "";
        for (File report : new File(activity.getFilesDir(), "errors").listFiles()) {
            assertTrue(report.getName().endsWith(".log"));
            text += new String(Files.readAllBytes(report.toPath()));
        }
        assertTrue(text.contains("Message: boom") && text.contains("Message: off the main thread"));
        assertEquals("off the main thread", passedOn[0].getMessage());
    }

    @Test
    public void olderDatabasesGetTheirFixesOnce() {
        // A pro account (id 2) and an event on it are inserted beside a local event. The upgrade
        // must delete the account-2 event and keep only "local".
        db.execSQL("insert into accounts (type, token) values ('pro', 't')");
        db.execSQL("insert into events (account_id, title, start) values (2, 'server', '2024-01-01 09:00:00')");
        db.execSQL("insert into events (account_id, title, start) values (1, 'local', '2024-01-01 09:00:00')");
        // This date has no space between the day and the time; the upgrade must insert it, giving
        // "2024-01-01 09:00:00".
        db.execSQL("insert into event_statuses (event_id, status_id, date) values (2, 1, '2024-01-0109:00:00')");
        // This is the old single-interval workingTime; the upgrade wraps it in an outer array.
        db.execSQL("update settings set value='[\"09:00\",\"18:00\"]' where key='workingTime'");
        // Version 0 makes the next open run every upgrade step.
        db.setVersion(0);

        SQLiteDatabase fixed = new DbHelper(activity.getApplicationContext()).open();
        assertEquals("local", scalar("select group_concat(title) from events"));
        assertEquals("2024-01-01 09:00:00", scalar("select date from event_statuses"));
        assertEquals("[[\"09:00\",\"18:00\"]]", scalar("select value from settings where key='workingTime'"));
        assertEquals(DbHelper.DB_VERSION, fixed.getVersion());

        // The second open is already at DB_VERSION, so the cleanup must not run again and the
        // newly inserted account-2 event "kept" survives.
        db.execSQL("insert into events (account_id, title) values (2, 'kept')");
        new DbHelper(activity.getApplicationContext()).open();
        assertEquals("local,kept", scalar("select group_concat(title) from events"));
    }

    @Test
    public void testScreenSetsAndCancelsTheAlarmThatAppReceiverLogs() throws Exception {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        // Clicking button schedules exactly one alarm. Sending its operation by hand delivers the
        // broadcast to AppReceiver, which logs "AppReceiver: 12:45:00" under tag "my". Clicking
        // btn then cancels it, leaving no scheduled alarms.
        screen.findViewById(R.id.button).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        idle();
        assertTrue(ShadowLog.getLogsForTag("my").stream().anyMatch(log -> log.msg.equals("AppReceiver: 12:45:00")));

        screen.findViewById(R.id.btn).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
