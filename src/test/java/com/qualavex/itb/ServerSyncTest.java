/*
 * Tests the app's exchanges with the calendar server: sending events, attachments, projects,
 * settings and account data up; pulling events, users and comments down; carrying out queued
 * server actions; and syncing live over the socket. prepare starts a CalendarServer and seeds two
 * accounts on device-1: an inactive local account 1, and pro account 2 with token tok-ann and
 * server user 101. close stops the server after the base teardown. Tests queue actions with
 * operator, trigger a check through the app or AppService, and then inspect rows, notifications,
 * dialogs and server.files.
 */
package com.qualavex.itb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import calendar.CalendarServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs with the calendar server, against its stand-in, for a device signed in as Ann (server user 101).
 */
public class ServerSyncTest extends AppTestBase {
    CalendarServer server;

    @Override
    void prepare(SQLiteDatabase db) {
        try {
            server = new CalendarServer().start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Account 1 is local and inactive. Account 2 holds the server identity: itb_id 101, a
        // login, and token tok-ann, which the server accepts.
        db.execSQL("insert into accounts (device_id, id_lang, is_active) values ('device-1', 1, 0)");
        db.execSQL("insert into accounts (device_id, id_lang, type, name, itb_id, itb_login, itb_username, token) "
                + "values ('device-1', 1, 'pro', 'Ann Lee', '101', 'ann', 'Ann Lee', 'tok-ann')");
    }

    @Override
    public void close() {
        // The base teardown runs before the server stops, so app work that is still running during
        // shutdown can still reach the server.
        super.close();
        try {
            server.stop();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * selectAccount 2 files the event under the pro account, so that it takes part in server sync;
     * extra is appended inside the JSON object.
     */
    String proEvent(String title, String date, String extra) {
        return eventJson(title, date, "09:00", "10:00", ",\"selectAccount\":\"2\"" + extra);
    }

    void operator(String call, String to, String body) {
        // Posts to the server's operator endpoint. "queue" stores an action for the device to
        // collect on its next check, and "push" sends a message over the socket. Any reply other
        // than OK fails the test at once.
        String res = new Request().post("https://api.calendar.example/operator/" + call, to, body);
        assertEquals("OK", res);
    }

    @Test
    public void removingAccountsAsksTheServerFirst() throws Exception {
        app.addEvent(proEvent("Shared", day(1), ""));
        app.addEvent(proEvent("Mine", day(1), ",\"is_private\":\"1\""));
        // With a token the server rejects, removeAccount returns false and both accounts stay.
        db.execSQL("update accounts set token='expired' where id=2");
        assertFalse(app.removeAccount("2"));
        assertEquals("2", scalar("select count(*) from accounts"));

        db.execSQL("update accounts set token='tok-ann' where id=2");
        // With a valid token, every server account is removed. Account 1 is left and active again,
        // the shared event is dropped, and the private "Mine" event is moved to account 1.
        assertTrue(app.removeAllAccounts());
        assertEquals("1|1", scalar("select group_concat(id) || '|' || group_concat(is_active) from accounts"));
        assertEquals("Mine|1", scalar("select group_concat(title) || '|' || group_concat(account_id) from events"));
    }

    @Test
    public void eventsGoUpWithTheirFilesAndComeBack() throws Exception {
        // substring(0, 8) keeps "YYYY-MM-", placing the events on the 28th and 27th of the current
        // month. "Review" is added first and so gets local id 1.
        app.addEvent(proEvent("Review", day(0).substring(0, 8) + "28", ""));
        app.addEvent(proEvent("Plan", day(0).substring(0, 8) + "27", ""));
        app.saveComment("1", null, "agenda");
        File file = new File(activity.getFilesDir(), "attach/1.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "notes".getBytes());
        db.execSQL("insert into event_attachments (event_id, location, type, name) values (1, ?, 'file', 'notes.txt')", new Object[]{file.getPath()});
        File plan = new File(activity.getFilesDir(), "attach/2.txt");
        Files.write(plan.toPath(), "steps".getBytes());
        db.execSQL("insert into event_attachments (event_id, location, type, name) values (2, ?, 'file', 'plan.txt')", new Object[]{plan.getPath()});

        app.syncEvents_FromApp_AllAccounts();
        // The server hands out ids in sequence, so the two events get 1000 and 1001 and the first
        // attachment gets 1002. After upload the local copy of the file is deleted, and the server
        // keeps the bytes under the attachment ids.
        assertEquals("1000|1001", scalar("select group_concat(itb_id, '|') from events"));
        assertEquals("0", scalar("select count(*) from events where not_sync=1"));
        assertEquals("1002", scalar("select attachment_id from event_attachments"));
        assertFalse(file.exists());
        assertEquals("notes|steps", new String(server.files.get("1002")) + "|" + new String(server.files.get("1003")));

        db.execSQL("delete from events");
        // After the local events are wiped, a download with the valid token restores both events
        // and the comment on server event 1000, and it also fills the user list. With an unknown
        // token the call still returns 0.
        assertEquals(0, app.getEventsFromServer("2", "tok-ann", ""));
        assertEquals("Plan,Review", scalar("select group_concat(title) from (select title from events order by title)"));
        assertEquals("agenda", scalar("select text from event_comments where event_id=(select id from events where itb_id='1000')"));
        assertEquals("Ann Lee", app.getListUser("2").getString("101"));
        assertEquals("0", String.valueOf(app.getEventsFromServer("2", "unknown", "")));

        // A weekly repeat with one repetition creates more than one Gym row, and min(id) picks the
        // first. Saving it again with save_repeat_method 2 must leave no Gym row still marked
        // not_sync.
        app.addEvent(proEvent("Gym", day(1), ",\"is_private\":\"1\"").replace("\"repeat_method\":\"no\",\"repeat_times\":\"0\"", "\"repeat_method\":\"every_week\",\"repeat_times\":\"1\""));
        String gym = scalar("select min(id) from events where title='Gym'");
        assertTrue(app.saveEvent(proEvent("Gym", day(1), ",\"is_private\":\"1\",\"save_repeat_method\":\"2\"").replace("\"id\":\"null\"", "\"id\":\"" + gym + "\"")));
        assertEquals("0", scalar("select count(*) from events where title='Gym' and not_sync=1"));
    }

    @Test
    public void assignmentsLeaveTheDeviceAndServerRelationsMapToLocalIds() throws Exception {
        // An event owned by user 102 is sent up and then removed from this device, because it
        // belongs to another user.
        app.addEvent(proEvent("For Bob", day(1), "").replace("\"owner_users\":\"[]\"", "\"owner_users\":\"[\\\"102\\\"]\""));
        app.syncEvents_FromApp("2", "tok-ann", "101");
        assertEquals("0", scalar("select count(*) from events"));

        app.addEvent(proEvent("First", day(0), ""));
        // "Second" refers to "First" by local id 2. After the sync and a full download, the
        // relation must point from Second's new local id to First's, so server ids are mapped back
        // to local ones.
        app.addEvent(proEvent("Second", day(0), "").replace("\"rel_task\":\"\"", "\"rel_task\":\"{\\\"x\\\":{\\\"rel_event_id\\\":\\\"2\\\"}}\""));
        app.syncEvents_FromApp("2", "tok-ann", "101");
        app.syncEvents_FromApp("2", "tok-ann", "101");
        db.execSQL("delete from events");
        db.execSQL("delete from event_rel");
        app.getEventsFromServer_AllAccounts("");
        assertEquals(scalar("select id from events where title='Second'") + ">" + scalar("select id from events where title='First'"),
                scalar("select event_id || '>' || rel_event_id from event_rel"));

        String first = scalar("select id from events where title='First'"), second = scalar("select id from events where title='Second'");
        app.addEvent(proEvent("Third", day(0), "").replace("\"rel_task\":\"\"", "\"rel_task\":\"{\\\"x\\\":{\\\"rel_event_id\\\":\\\"" + first
                + "\\\"},\\\"y\\\":{\\\"rel_event_id\\\":\\\"" + second + "\\\"}}\""));
        // getEvent with true returns rel_task as a JSON object holding both relations.
        assertEquals(2, ((JSONObject) app.getEvent(scalar("select id from events where title='Third'"), true).get("rel_task")).length());
        // The afterSyncEventsFromApp message lists First and Second as assigned, so both are
        // removed locally and only Third is left. The call returns 1.
        assertEquals(1, app.parse_checkAction_FromServer(new JSONObject("{\"action\":\"afterSyncEventsFromApp\",\"data\":{\"assignment\":{\""
                + first + "\":\"1\",\"" + second + "\":\"1\"}}}"), "2"));
        assertEquals("Third", scalar("select group_concat(title) from events where title != 'For Bob'"));
    }

    @Test
    public void projectsSettingsAndAccountDataAreSent() throws Exception {
        // The project with user 102 comes back from the project sync with server id 1000 and owner
        // 101, and its not_sync becomes null.
        app.saveProject("{\"id\":\"null\",\"selectAccount\":\"2\",\"title\":\"Site\",\"description\":\"\",\"start\":\"" + day(0) + "\",\"end\":\"" + day(9)
                + "\",\"importance_id\":\"1\",\"rel_users\":\"[\\\"102\\\"]\",\"rel_task\":\"\"}");
        app.syncProjects_FromApp_AllAccounts();
        assertEquals("1000|101", scalar("select itb_id || '|' || owner_user_id from projects where not_sync is null"));

        // Settings for 2031 are saved on account 2, and the account row is flagged not_sync. One
        // syncData call must clear both flags, setting the account's column to null rather than 0.
        app.saveCalendarSettings("{\"year\":\"2031\",\"weekendDays\":\"[6]\",\"holidays\":\"{}\",\"workdays\":\"{}\",\"workingTime\":\"[]\"}", true, "2");
        db.execSQL("update accounts set not_sync=1 where id=2");
        app.syncData_FromApp_AllAccounts();
        assertEquals("0", scalar("select count(*) from settings where not_sync=1"));
        assertNull(scalar("select not_sync from accounts where id=2"));
    }

    @Test
    public void serverActionsAreCarriedOut() throws Exception {
        app.addEvent(proEvent("Kept", day(1), ""));
        app.syncEvents_FromApp("2", "tok-ann", "101");
        // One queued sync block carries notification settings, an organization, statuses for
        // server event 1000, two new events (one with a comment) and a voice alert. The second
        // queued message removes event 2001, which that block has just created.
        operator("queue", "device_id=device-1", "{\"sync\":{"
                + "\"settings_notification\":{\"notify_time_start\":30,\"notify_time_end\":10,\"notify_time_allday\":8,\"is_notify\":1},"
                + "\"crm_org\":{\"itb_id\":\"503\",\"nickname\":\"Initech\",\"email\":\"\",\"partner_type\":\"1\",\"contact_type\":\"null\"},"
                + "\"itb_id\":\"1000\",\"statuses\":[{\"status_id\":\"1\",\"user_id\":\"102\",\"date\":\"2026-01-05 10:00\"},{\"status_id\":\"null\",\"user_id\":\"null\",\"date\":\"2026-01-05 11:00:00\"}],"
                + "\"events\":[{\"id\":\"2000\",\"title\":\"From Bob\",\"description\":\"\",\"start\":\"" + day(2) + " 09:00:00\",\"end\":\"" + day(2) + " 10:00:00\","
                + "\"allDay\":\"0\",\"repeat_type\":\"no\",\"repeat_id\":\"null\",\"importance_id\":\"1\",\"type_id\":\"1\",\"owner_user_id\":\"101\",\"is_private\":\"null\",\"status_id\":\"null\",\"is_archive\":\"null\","
                + "\"comments\":[{\"user_id\":\"102\",\"date\":\"2026-01-05 12:00\",\"text\":\"hi\"}]},"
                + "{\"id\":\"2001\",\"title\":\"Dropped\",\"description\":\"\",\"start\":\"" + day(2) + " 11:00:00\",\"end\":\"" + day(2) + " 12:00:00\","
                + "\"allDay\":\"0\",\"repeat_type\":\"no\",\"repeat_id\":\"null\",\"importance_id\":\"1\",\"type_id\":\"1\",\"owner_user_id\":\"101\",\"is_private\":\"null\",\"status_id\":\"null\",\"is_archive\":\"null\"}],"
                + "\"voiceAlert\":\"Hello Ann\"}}");
        operator("queue", "device_id=device-1", "{\"sync\":{\"removeEvent\":[\"2001\"]}}");
        app.checkAction_FromServer_AllAccounts();

        assertEquals("30", scalar("select notify_time_start from accounts where id=2"));
        assertEquals("Initech", scalar("select nickname from crm_org where itb_id='503'"));
        // Both status entries for event 1000 are stored on local event 1 with status 1.
        assertEquals("1,1", scalar("select group_concat(status_id) from event_statuses where event_id=1"));
        assertEquals("From Bob", scalar("select title from events where itb_id='2000'"));
        // The comment time arrives without seconds and is stored with ":00" added.
        assertEquals("2026-01-05 12:00:00", scalar("select date from event_comments where text='hi'"));
        assertNull(scalar("select id from events where itb_id='2001'"));
        // After the check, the valid token finds an empty action queue ("[]"), while an unknown
        // token gets an empty body.
        assertEquals("[]", new Request().get("https://api.calendar.example/apptask/default/get-calendar-action", "device_id=device-1&token=tok-ann"));
        assertEquals("", new Request().get("https://api.calendar.example/apptask/default/get-calendar-action", "device_id=device-1&token=nobody"));
    }

    @Test
    public void moreServerActionsAreCarriedOut() throws Exception {
        app.addEvent(proEvent("Talk", day(1), ""));
        app.syncEvents_FromApp("2", "tok-ann", "101");
        String year = day(0).substring(0, 4);
        // This reminder names server id 9999, which matches no local event, yet it still posts a
        // notification with its text. The empty statuses list leaves event 1000 without a status.
        operator("queue", "device_id=device-1", "{\"sync\":{\"itb_id\":\"1000\",\"statuses\":[],\"remind\":\"{\\\"itb_id\\\":\\\"9999\\\",\\\"text\\\":\\\"Call back\\\"}\"}}");
        // This second block carries a project, a reminder for event 1000, calendar settings for
        // the current year, a user, two organizations with one of them deleted, a comment, a
        // document event, and account flags.
        operator("queue", "device_id=device-1", "{\"sync\":{"
                + "\"projects\":[{\"id\":\"4000\",\"title\":\"Roadmap\",\"description\":\"\",\"start\":\"" + day(0) + " 00:00:00\",\"end\":\"" + day(9) + " 00:00:00\","
                + "\"importance_id\":\"1\",\"status_id\":\"null\",\"is_archive\":\"null\",\"is_private\":\"null\",\"owner_user_id\":\"102\",\"moderator_user_id\":\"null\",\"users\":[\"101\"],\"events\":[\"1000\"]}],"
                + "\"remind\":\"{\\\"itb_id\\\":\\\"1000\\\",\\\"text\\\":\\\"Talk soon\\\"}\","
                + "\"settings_calendar\":{\"year\":\"" + year + "\",\"weekendDays\":\"[6]\",\"holidays\":\"{}\",\"workdays\":\"{}\",\"workingTime\":\"[]\"},"
                + "\"users\":[{\"id\":\"102\",\"id_lang\":\"1\",\"email\":\"\",\"name\":\"Bob\",\"surname\":\"Gray\",\"midname\":\"\"}],"
                + "\"list_crm_org\":[{\"itb_id\":\"601\",\"nickname\":\"Umbrella\",\"email\":\"\",\"partner_type\":\"2\",\"contact_type\":\"1\"},"
                + "{\"itb_id\":\"602\",\"nickname\":\"Hooli\",\"email\":\"\",\"partner_type\":\"2\",\"contact_type\":\"null\"}],"
                + "\"del_crm_org\":\"602\","
                + "\"itb_id\":\"1000\",\"comments\":[{\"user_id\":\"102\",\"date\":\"2026-01-05 10:00\",\"text\":\"see you\"}],"
                + "\"syncEventDoc\":{\"add\":{\"id\":\"5000\",\"title\":\"Invoice\",\"description\":\"\",\"start\":\"" + day(1) + " 09:00:00\",\"end\":\"" + day(1) + " 10:00:00\","
                + "\"allDay\":\"0\",\"repeat_type\":\"no\",\"color\":\"red\",\"table_id\":\"7\",\"doc_id\":\"8\",\"form_id\":\"9\",\"url\":\"\"}},"
                + "\"isAdmin\":\"1\",\"login\":\"ann\",\"multiAccountOn\":1}}");
        app.checkAction_FromServer("2", "tok-ann");

        assertEquals("Roadmap|102", scalar("select title || '|' || owner_user_id from projects where itb_id='4000'"));
        assertEquals("[6]", app.getSettings(year, "2").getString("weekendDays"));
        assertEquals("Bob Gray", app.getListUser("2").getString("102"));
        assertEquals("Umbrella", scalar("select group_concat(nickname) from crm_org"));
        assertEquals("see you|2026-01-05 10:00:00", scalar("select text || '|' || date from event_comments where event_id=1"));
        assertEquals("Invoice|8", scalar("select title || '|' || doc_id from events where itb_id='5000'"));
        // isAdmin is stored on account 2, while multiAccountOn sets isMultiAccount on local
        // account 1.
        assertEquals("1|1", scalar("select is_admin || '|' || (select isMultiAccount from accounts where id=1) from accounts where id=2"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Talk soon".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Call back".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertNull(scalar("select status_id from events where itb_id='1000'"));
        idle();
        assertTrue(activity.isDestroyed() && activity.isChangingConfigurations()); // restartApp recreated it
    }

    @Test
    public void patchBlockAndDatabaseRequests() throws Exception {
        // A patchDB action is not run at once: the app asks for confirmation in a dialog. After
        // the positive button, the SQL runs and the patch directory is left empty.
        operator("queue", "device_id=device-1", "{\"sync\":{\"patchDB\":[\"update accounts set theme=3 where id=2\"]}}");
        app.checkAction_FromServer("2", "tok-ann");
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A database update is ready. Apply it?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3", scalar("select theme from accounts where id=2"));
        assertEquals(0, new File(activity.getFilesDir(), "patch").listFiles().length);

        operator("queue", "device_id=device-1", "{\"sync\":{\"patchDB\":[\"update accounts set theme=4 where id=2\"]}}");
        app.checkAction_FromServer("2", "tok-ann");
        // The second patch is applied by starting an activity whose intent identifier is
        // "applypatch:" instead of through the dialog.
        Robolectric.buildActivity(AppActivity.class, new Intent(activity, AppActivity.class).setIdentifier("applypatch:")).setup();
        assertEquals("4", scalar("select theme from accounts where id=2"));

        operator("queue", "device_id=device-1", "{\"sync\":{\"getDB\":1}}");
        app.checkAction_FromServer("2", "tok-ann");
        // getDB uploads the database file, which the server stores under "db:device-1". ISO-8859-1
        // maps each byte to one char, so the SQLite header can be compared as text.
        assertTrue(new String(server.files.get("db:device-1"), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));

        // A blocked action makes the app show a blocked-account dialog once the looper runs.
        operator("queue", "device_id=device-1", "{\"sync\":{\"blocked\":1}}");
        app.checkAction_FromServer("2", "tok-ann");
        idle();
        assertEquals("Your account is blocked.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void liveSyncOverTheSocket() throws Exception {
        ImageView imageView = activity.findViewById(R.id.imageView);
        // The logo switching to logo_first means the socket has connected; socket sync is only
        // started after that.
        waitFor(() -> imageView.getDrawable() != null && shadowOf(imageView.getDrawable()).getCreatedFromResId() == R.drawable.logo_first);

        app.addEvent(proEvent("Live", day(0), ""));
        app.addEvent(proEvent("Gone", day(0), ""));
        // After socket sync, every event has a server id and none is left marked not_sync.
        app.syncEvents_FromApp_Sockets();
        waitFor(() -> "0".equals(scalar("select count(*) from events where itb_id is null")));
        assertEquals("0", scalar("select count(*) from events where not_sync=1"));

        db.execSQL("update events set not_sync=1");
        // The pushed map is keyed by local id: "1":"0" leaves event 1 unsynced, and "2":"1" sets
        // event 2's not_sync to null.
        operator("push", "user_id=101", "{\"userId\":\"101\",\"items\":{\"action\":\"afterSyncEventsFromApp\",\"data\":{\"sync\":{\"1\":\"0\",\"2\":\"1\"}}}}");
        waitFor(() -> "1".equals(scalar("select group_concat(id) from events where not_sync=1")) && scalar("select id from events where id=2 and not_sync is null") != null);

        // Removing over the socket archives event 2 (is_archive 1); it does not delete the row.
        app.removeEvents("[\"2\"]");
        waitFor(() -> "1".equals(scalar("select is_archive from events where id=2")));

        db.execSQL("delete from events");
        app.getEventsFromServer_Sockets("");
        waitFor(() -> "Live".equals(scalar("select group_concat(title) from events")));

        // Stopping the server's sockets must switch the logo to _logo_first. Restarting them gives
        // the app up to 40 rounds of 250 ms, each also advancing the main looper by one second, to
        // reconnect and show logo_first again.
        server.stopSockets();
        waitFor(() -> shadowOf(imageView.getDrawable()).getCreatedFromResId() == R.drawable._logo_first);
        server.startSockets();
        for (int i = 0; i < 40 && shadowOf(imageView.getDrawable()).getCreatedFromResId() != R.drawable.logo_first; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the 5-second reconnect delay passes
        }
        assertEquals(R.drawable.logo_first, shadowOf(imageView.getDrawable()).getCreatedFromResId());
        // Even with the socket closed, removeEvents archives the event locally, and the server's
        // sync-events list for the current month no longer holds "Live". The server's toString is
        // shown if this fails.
        app.ws.close();
        assertFalse(app.ws.isConnect());
        String live = scalar("select id from events where title='Live'");
        app.removeEvents("[\"" + live + "\"]");
        assertEquals("1", scalar("select is_archive from events where id=?", live));
        assertFalse(server.toString(), new Request().get(AppActivity.URL_API + "apptask/default/sync-events", "token=tok-ann&date=" + day(0).substring(0, 7)).contains("Live"));
    }

    @Test
    public void serviceChecksTheServerAndSyncsEveryMinute() throws Exception {
        // An alert with an openevent action is logged and posted as a notification.
        operator("queue", "device_id=device-1", "{\"alert\":{\"text\":\"Meeting moved\",\"action\":\"openevent:1\"}}");
        // Besides a user and a comment, the pushed event has two status entries. One has status 4
        // and a null user, the other a null status; both end up stored as status 4.
        operator("queue", "device_id=device-1", "{\"sync\":{\"users\":[{\"id\":\"104\",\"id_lang\":\"1\",\"email\":\"\",\"name\":\"Eve\",\"surname\":\"Ray\",\"midname\":\"\"}],"
                + "\"events\":[{\"id\":\"3000\",\"title\":\"Pushed\",\"description\":\"\",\"start\":\"" + day(3) + " 09:00:00\",\"end\":\"" + day(3) + " 10:00:00\","
                + "\"allDay\":\"0\",\"repeat_type\":\"no\",\"importance_id\":\"1\",\"type_id\":\"1\",\"owner_user_id\":\"101\",\"is_private\":\"null\","
                + "\"status_id\":\"null\",\"is_archive\":\"null\",\"repeat_id\":\"null\",\"statuses\":[{\"status_id\":\"4\",\"user_id\":null,\"date\":\"2026-01-05 10:00\"},{\"status_id\":\"null\",\"user_id\":\"101\",\"date\":\"2026-01-06 10:00\"}]}],"
                + "\"itb_id\":\"3000\",\"comments\":[{\"user_id\":\"101\",\"date\":\"2026-01-06 11:00\",\"text\":\"ok\"}]}}");
        app.addEvent(proEvent("Unsent", day(1), ""));

        ServiceController<AppService> service = Robolectric.buildService(AppService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Setting timerMin to -1 makes the service treat the next tick as a new minute. That tick
        // checks the server's queue and also sends the unsynced "Unsent" event up, which gives it
        // a server id.
        service.get().timerMin = -1;
        waitFor(() -> "Pushed".equals(scalar("select title from events where itb_id='3000'")));
        assertEquals("4,4", scalar("select group_concat(status_id) from event_statuses where event_id=(select id from events where itb_id='3000')"));
        assertEquals("Eve", scalar("select name from users where itb_id='104'"));
        waitFor(() -> "2026-01-06 11:00:00".equals(scalar("select date from event_comments")));
        assertEquals("Meeting moved", scalar("select text from logs"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Meeting moved".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        waitFor(() -> scalar("select itb_id from events where title='Unsent'") != null);
        service.destroy();
    }
}
