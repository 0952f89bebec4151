/*
 * Robolectric tests of reminders, of AppService's minute tick, and of the export and import of
 * .itb files. Reminders are set up by rewriting the notify fields in the JSON that eventJson
 * returns. They then fire either through a direct app.eventNotify() call or through a service tick
 * forced by setting timerMin to -1. Results are checked in the notification manager, the logs
 * table and the JavaScript evaluated in the web view. Export and import run in the background and
 * report through AlertDialogs, so the tests poll dialog text with waitFor. Import is started both
 * directly and by an activity launched with ACTION_VIEW on the exported file.
 */
package com.qualavex.itb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotifyExportTest extends AppTestBase {

    /**
     * Returns the dialog's message as a plain String so it can be compared with equals and
     * contains.
     */
    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void reminderNotifiesLogsAndRingsTheBellAndItsTapOpensTheCard() throws Exception {
        // The current HH:mm read next must still be the current minute when the app checks notify
        // times, which is why this helper runs before the time is read.
        awayFromMinuteEnd();
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // The event itself is tomorrow at 09:00, but its notify date and time are moved to today
        // at the current minute. Only the early reminder fires, and its title is "Soon, at
        // <tomorrow> 09:00: Standup".
        app.addEvent(eventJson("Standup", day(1), "09:00", "09:15", "").replace("\"notify_time_start_date\":\"" + day(1) + "\",\"notify_time_start_time\":\"09:00\"",
                "\"notify_time_start_date\":\"" + day(0) + "\",\"notify_time_start_time\":\"" + now + "\""));
        db.execSQL("update events set type_id=null");
        app.eventNotify();
        idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Soon, at " + day(1) + " 09:00: Standup", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("setBell(1)", shadowOf(webView).getLastEvaluatedJavascript());
        // Reading the unread count must not remove entries: getLogs has length 1 both before and
        // after getCountUnreadLogs.
        assertEquals(1, app.getLogs().length());
        assertEquals(0, app.getCountUnreadLogs());
        assertEquals(1, app.getLogs().length());

        // The tap intent saved in the notification is used to launch a fresh activity, which must
        // load index.html with the fragment #event=1 to open that event's card.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        AppActivity opened = Robolectric.buildActivity(AppActivity.class, tap).setup().get();
        assertEquals("file:///android_asset/html/index.html#event=1", shadowOf((android.webkit.WebView) opened.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void serviceMinuteTickNotifiesAndReportsToTheActivity() throws Exception {
        awayFromMinuteEnd();
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        app.addEvent(eventJson("Now", day(0), now, "23:59", ""));
        // Adding an event starts AppService, and that same start intent is reused to build the
        // service under test.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());

        ServiceController<AppService> service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        service.get().timerMin = -1; // the minute changes
        // An event starting in the current minute produces two log rows, "Starting now" and
        // "Soon", both stamped with the current minute and ":00". Each is also posted as a
        // notification, so the manager holds 2.
        waitFor(() -> "2".equals(scalar("select count(*) from logs")));
        assertEquals("Starting now, " + day(0) + " " + now + ":00: Now", scalar("select text from logs where text like 'Starting%'"));
        assertEquals("Soon, at " + day(0) + " " + now + ":00: Now", scalar("select text from logs where text like 'Soon%'"));
        assertEquals(2, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(started.hasExtra("pendingIntent"));
        // A result with request code 1 and result code 3 makes the activity refresh the bell with
        // the two logged entries.
        shadowOf(activity).callOnActivityResult(1, 3, null);
        assertEquals("setBell(2)", shadowOf(webView).getLastEvaluatedJavascript());
        service.destroy();
    }

    @Test
    public void serviceWaitsForTheDevicesAccount() throws Exception {
        // Account 1 is made inactive before the service starts, so at first the service has no
        // account to work with.
        db.execSQL("update accounts set is_active=0");
        ServiceController<AppService> service = Robolectric.buildService(AppService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // The account stays inactive for more than five seconds. The service must still be waiting
        // afterwards and pick up language 1 once the account is active again.
        Thread.sleep(5500);
        db.execSQL("update accounts set is_active=1");
        waitFor(() -> "1".equals(service.get().langId));
        service.destroy();
    }

    @Test
    public void exportThenImportRoundTrip() throws Exception {
        // Export writes into the Download folder of external storage, so the folder must exist
        // first.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        app.exportData();
        // With no events the export reports 0 records, and the progress dialog pd must be closed
        // by the time the result is shown.
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Records exported to Download: 0."));
        assertFalse(app.pd.isShowing());
        app.addEvent(eventJson("Private one", day(1), "09:00", "10:00", ",\"is_private\":\"1\""));
        app.addEvent(eventJson("Private two", day(2), "09:00", "10:00", ",\"is_private\":\"1\""));
        app.addEvent(eventJson("Work", day(2), "11:00", "12:00", ""));
        app.saveComment("1", null, "bring slides");

        app.exportData();
        // Only the two private events are counted; "Work" is not. The wait checks for a "2" in the
        // message before the exact text is compared.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message(ShadowAlertDialog.getLatestAlertDialog()).contains("2"));
        assertEquals("Records exported to Download: 2.", message(ShadowAlertDialog.getLatestAlertDialog()));
        File file = new File(Environment.getExternalStorageDirectory(), "Download").listFiles()[0];
        assertTrue(file.getName().endsWith(".itb"));

        // Both exported events are deleted so that importing finds two new records. The saved
        // comment must come back attached to the re-created "Private one".
        db.execSQL("delete from events where id in (1, 2)");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        Robolectric.buildActivity(AppActivity.class, open).setup();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New records to import: 2.", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("The import is finished."));
        assertEquals("bring slides", scalar("select text from event_comments where event_id=(select id from events where title='Private one')"));
        // Three events remain: "Work", which was never deleted, and the two imported ones.
        assertEquals("3", scalar("select count(*) from events"));
    }

    @Test
    public void importRefusesFilesItCannotRead() throws Exception {
        // A content URI whose name does not end in .itb is refused before its content is read.
        app.importData(Uri.parse("content://docs/notes.txt"));
        assertEquals("This is not an ITB file.", message(ShadowAlertDialog.getLatestAlertDialog()));

        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.itb");
        // The file has the .itb suffix, but Crypter.decrypt returns null for its content, so the
        // import reports that the file cannot be read.
        Files.write(broken.toPath(), "bm90IGFuIGV4cG9ydA==".getBytes());
        app.importData(Uri.fromFile(broken));
        assertEquals("The file cannot be read.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(Crypter.decrypt("bm90IGFuIGV4cG9ydA=="));
        // An encrypt and decrypt round trip must keep a non-ASCII character intact.
        assertEquals("[{\"a\":\"ü\"}]", Crypter.decrypt(Crypter.encrypt("[{\"a\":\"ü\"}]")));
    }
}
