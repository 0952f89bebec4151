package com.qualavex.itb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EventsTest extends AppTestBase {

    @Test
    public void dayListShowsTheDaysEventsThroughTheBridge() throws Exception {
        assertTrue(app.addEvent(eventJson("Call Ann", day(0), "10:00", "11:00", "")));
        assertTrue(app.addEvent(eventJson("Write plan", day(0), "09:00", "09:30", "")));
        assertTrue(app.addEvent(eventJson("Later", day(1), "09:00", "09:30", "")));

        JSONArray list = new JSONArray(bridge.getEvents(day(0), false));
        assertEquals(2, list.length());
        assertEquals("Write plan", list.getJSONObject(0).getString("title"));
        assertEquals(0, list.getJSONObject(0).getInt("comments"));
        assertEquals(0, new JSONArray(bridge.getEvents(day(0), true)).length());
    }

    @Test
    public void eventCardCarriesCommentsStatusesNotificationAndProject() throws Exception {
        app.addEvent(eventJson("Card", day(0), "10:00", "11:00", ""));
        app.saveComment("1", null, "first note");
        app.saveProject("{\"id\":\"null\",\"title\":\"P\",\"description\":\"\",\"start\":\"" + day(0) + "\",\"end\":\"" + day(3)
                + "\",\"importance_id\":\"1\",\"rel_users\":\"\",\"rel_task\":\"{\\\"1\\\":{\\\"rel_event_id\\\":\\\"1\\\"}}\"}");

        JSONObject card = new JSONObject(bridge.getEvent("1"));
        assertEquals("Card", card.getString("title"));
        assertEquals("first note", card.getJSONArray("comments").getJSONObject(0).getString("text"));
        assertEquals(1, card.getJSONObject("statuses").length());
        assertEquals(day(0) + " 10:00:00", card.getJSONObject("notification").getString("time_start"));
        assertEquals("P", card.getJSONObject("project").getString("title"));
        assertEquals("{}", bridge.getEvent("99"));
    }

    @Test
    public void everyDaySeriesSkipsWeekendsAndHolidaysUnlessWorkingDays() throws Exception {
        Calendar c = Calendar.getInstance();
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) c.add(Calendar.DATE, 1);
        String friday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        c.add(Calendar.DATE, 3);
        String monday = new java.text.SimpleDateFormat("MMdd").format(c.getTime());
        c.add(Calendar.DATE, 1);
        String tuesday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        app.saveCalendarSettings("{\"year\":\"" + year + "\",\"weekendDays\":\"[5,6]\",\"holidays\":\"{\\\"" + monday + "\\\":1}\",\"workdays\":\"{}\",\"workingTime\":\"[]\"}", false, "1");

        app.addEvent(eventJson("Daily", friday, "09:00", "10:00", "").replace("\"repeat_method\":\"no\",\"repeat_times\":\"0\",\"repeat_days\":\"0\"",
                "\"repeat_method\":\"every_day\",\"repeat_times\":\"1\",\"repeat_days\":\"1\""));

        assertEquals("2", scalar("select count(*) from events where repeat_id='1'"));
        assertEquals(tuesday + " 09:00:00", scalar("select start from events where id=2"));
        assertEquals(tuesday + " 09:00:00", scalar("select time_start from event_notify where event_id=2"));
    }

    @Test
    public void weeklySeriesMovesEachReminderWithItsOccurrence() throws Exception {
        app.addEvent(eventJson("Weekly", day(1), "09:00", "10:00", "").replace("\"repeat_method\":\"no\",\"repeat_times\":\"0\"",
                "\"repeat_method\":\"every_week\",\"repeat_times\":\"2\""));

        assertEquals(day(15) + " 09:00:00", scalar("select start from events where id=3"));
        assertEquals(day(15) + " 09:00:00", scalar("select time_start from event_notify where event_id=3"));
    }

    @Test
    public void editingOneOccurrenceDetachesItAndKeepsTheRestOfTheSeries() throws Exception {
        app.addEvent(eventJson("Monthly", day(1), "09:00", "10:00", "").replace("\"repeat_method\":\"no\",\"repeat_times\":\"0\"",
                "\"repeat_method\":\"every_month\",\"repeat_times\":\"2\""));
        String edit = eventJson("Moved", day(2), "12:00", "13:00", ",\"save_repeat_method\":\"1\"")
                .replace("\"id\":\"null\"", "\"id\":\"1\"");

        assertTrue(app.saveEvent(edit));
        assertEquals("no", scalar("select repeat_type from events where id=1"));
        assertEquals("2", scalar("select repeat_id from events where id=3"));
        assertEquals(day(2) + " 12:00:00", scalar("select start from events where id=1"));
        assertFalse(app.saveEvent(edit.replace("\"id\":\"1\"", "\"id\":\"42\"")));
    }

    @Test
    public void assignmentsMakeOneCopyPerOwnerWithTheInitiator() throws Exception {
        app.itb_id = "7";
        app.addEvent(eventJson("Assigned", day(1), "09:00", "10:00", "").replace("\"owner_users\":\"[]\"", "\"owner_users\":\"[\\\"11\\\",\\\"12\\\"]\""));

        assertEquals("2", scalar("select count(*) from events where is_assignment=1 and initiator_user_id='7'"));
        assertEquals("12", scalar("select owner_user_id from events where id=2"));
    }

    @Test
    public void attachmentsArePickedFromUploadsAndRemovedByApply() throws Exception {
        Uri uri = Uri.parse("content://docs/report.pdf");
        Robolectric.setupContentProvider(DocsProvider.class, "docs");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("PDF".getBytes()));
        app.attUploadUriARR.add(new App.uriAtt("report.pdf", uri, "0", "", false));
        app.addEvent(eventJson("With file", day(1), "09:00", "10:00", "").replace("\"attach\":\"\"", "\"attach\":\"{\\\"new\\\":{\\\"0\\\":1}}\""));

        String location = scalar("select location from event_attachments where event_id=1");
        assertEquals("PDF", new String(java.nio.file.Files.readAllBytes(new File(location).toPath())));
        assertEquals("report.pdf", scalar("select name from event_attachments where event_id=1"));

        assertTrue(app.attApply("{\"event_id\":\"1\",\"delete\":{\"1\":1}}"));
        assertEquals("0", scalar("select count(*) from event_attachments"));
        assertFalse(new File(location).exists());
        assertTrue(app.attApply("{\"event_id\":\"1\",\"delete\":{\"1\":1}}"));

        Uri notes = Uri.parse("content://docs/notes");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("N".getBytes()));
        app.attUploadUriARR.add(new App.uriAtt("notes", notes, "1", "", false));
        assertTrue(app.attApply("{\"event_id\":\"1\",\"new\":{\"1\":1}}"));
        assertEquals("file", scalar("select type from event_attachments where name='notes'"));
    }

    @Test
    public void removeArchivesFirstThenDeletes() throws Exception {
        app.addEvent(eventJson("Gone", day(1), "09:00", "10:00", ""));
        app.addEvent(eventJson("Stays", day(1), "11:00", "12:00", ""));

        assertEquals("[\"1\"]", app.removeEvents("[\"1\"]"));
        assertEquals("1", scalar("select is_archive from events where id=1"));
        app.removeEvents("[\"1\"]");
        assertNull(scalar("select id from events where id=1"));
        assertEquals("0", scalar("select count(*) from event_notify where event_id=1"));
        assertEquals("2", scalar("select id from events"));
        assertFalse(app.removeEvent("1", ""));
    }

    @Test
    public void removingAWholeSeriesArchivesItsOpenOccurrences() throws Exception {
        app.addEvent(eventJson("Yearly", day(1), "09:00", "10:00", "").replace("\"repeat_method\":\"no\",\"repeat_times\":\"0\"",
                "\"repeat_method\":\"every_year\",\"repeat_times\":\"2\""));
        app.changeStatusEvent("3", "2", null, null, null);

        app.removeEvent("1", "2");
        assertEquals("2", scalar("select count(*) from events where is_archive=1 and repeat_id='1'"));
        assertEquals("", scalar("select repeat_id from events where id=3"));
        app.removeEvent("1", "2");
        assertEquals("1", scalar("select count(*) from events"));
    }

    @Test
    public void commentsAreSavedEditedAndRemoved() throws Exception {
        app.addEvent(eventJson("Talk", day(0), "10:00", "11:00", ""));
        app.saveComment("1", null, "one");
        JSONObject saved = new JSONObject(app.saveComment("1", null, "two"));
        assertEquals(2, saved.getJSONArray("comments").length());

        app.saveComment("1", "1", "one, edited");
        assertEquals("one, edited", ((JSONArray) app.getComments("1", false)).getJSONObject(0).getString("text"));
        app.removeComment("2");
        assertEquals(1, app.getComments("1", true));
    }

    /** A document picker's provider: only the type of what it hands out. */
    public static class DocsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
