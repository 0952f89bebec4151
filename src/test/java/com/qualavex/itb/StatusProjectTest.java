package com.qualavex.itb;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StatusProjectTest extends AppTestBase {
    static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    String project(String id, String task, String extra) {
        return "{\"id\":\"" + id + "\",\"title\":\"Launch\",\"description\":\"\",\"start\":\"" + day(-5) + "\",\"end\":\"" + day(5)
                + "\",\"importance_id\":\"2\",\"rel_users\":\"[\\\"5\\\"]\",\"rel_task\":\"" + task + "\"" + extra + "}";
    }

    @Test
    public void statusChangesAreRecordedAndSetTheProjectStatus() throws Exception {
        app.addEvent(eventJson("A", day(0), "09:00", "10:00", ""));
        app.addEvent(eventJson("B", day(0), "10:00", "11:00", ""));
        app.saveProject(project("null", "{\\\"1\\\":{\\\"rel_event_id\\\":\\\"1\\\"},\\\"2\\\":{\\\"rel_event_id\\\":\\\"2\\\"}}", ""));

        app.changeStatusEvent("1", "2", null, null, null);
        assertEquals("1", scalar("select status_id from projects where id=1"));
        app.changeStatusEvent("2", "2", null, "09:15", "10:45");
        assertEquals("2", scalar("select status_id from projects where id=1"));
        assertEquals(day(0) + " 09:15:00", scalar("select date from event_statuses where event_id=2 and status_id=1"));
        assertEquals("3", scalar("select count(*) from event_statuses where event_id=2"));
        assertEquals(100, app.getProject("1", false).getInt("percent"));
    }

    @Test
    public void overdueEventsMoveToTheNextWorkingDayStepByStep() throws Exception {
        app.saveCalendarSettings("{\"year\":\"" + YEAR + "\",\"weekendDays\":\"[]\",\"holidays\":\"{}\",\"workdays\":\"{}\",\"workingTime\":\"[]\"}", false, "1");
        app.addEvent(eventJson("Late", day(-2), "09:30", "10:00", ""));
        app.addEvent(eventJson("Started", day(-1), "08:00", "09:00", ",\"status_id\":\"1\"").replace("\"start_time\":\"08:00\"", "\"start_time\":\"08:00\""));
        db.execSQL("update events set start=?, end=? where id=2", new Object[]{day(-1) + " 08:00:00", day(-1) + " 09:00:00"});

        assertFalse(app.moveEvent(false));
        assertTrue(app.moveEvent(true));
        assertEquals(day(0) + " 09:30:00", scalar("select start from events where id=1"));
        assertEquals("4", scalar("select status_id from events where id=1"));
        assertEquals("0", scalar("select count(*) from event_statuses where event_id=2 and status_id=1"));
        assertEquals("1", scalar("select count(*) from event_statuses where id=1"));

        for (String next : new String[]{"5", "6", "9"}) {
            db.execSQL("update events set start=? where id=1", new Object[]{day(-1) + " 09:30:00"});
            app.moveEvent(true);
            assertEquals(next, scalar("select status_id from events where id=1"));
        }
        assertTrue(app.getLogs().length() > 0);
    }

    @Test
    public void pauseAfterWorkingHoursAndOverdueProjects() throws Exception {
        app.saveCalendarSettings("{\"year\":\"" + YEAR + "\",\"weekendDays\":\"[]\",\"holidays\":\"{}\",\"workdays\":\"{}\",\"workingTime\":\"[[\\\"00:00\\\",\\\"00:01\\\"]]\"}", false, "1");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
        assertTrue(app.checkNoWorkingTime(now, "1", day(0) + " 00:00:00"));
        assertFalse(app.checkNoWorkingTime(now, "2", day(0) + " 00:00:00"));

        app.addEvent(eventJson("Working", day(0), "00:00", "23:59", ",\"status_id\":\"1\""));
        db.execSQL("update event_statuses set date=? where event_id=1", new Object[]{day(-1) + " 23:00:00"});
        db.execSQL("update events set start=? where id=1", new Object[]{day(-1) + " 23:00:00"});
        app.setStatusPause();
        assertEquals("7", scalar("select status_id from events where id=1"));

        app.saveProject(project("null", "{\\\"1\\\":{\\\"rel_event_id\\\":\\\"1\\\"}}", "").replace(day(5), day(-1)));
        app.checkProjects();
        assertEquals("5", scalar("select status_id from projects where id=1"));
        assertEquals("9", scalar("select status_id from events where id=1"));
    }

    @Test
    public void projectsAreCreatedEditedAndListed() throws Exception {
        app.addEvent(eventJson("A", day(0), "09:00", "10:00", ""));
        assertTrue(app.saveProject(project("null", "", "")));
        assertTrue(app.saveProject(project("1", "{\\\"1\\\":{\\\"rel_event_id\\\":\\\"1\\\",\\\"isNew\\\":1}}", ",\"status_id\":\"3\"")));

        JSONObject p = app.getProject("1", false);
        assertEquals("Launch", p.getString("title"));
        assertTrue(p.getJSONObject("rel_task").has("1"));
        assertEquals("9", scalar("select status_id from events where id=1"));
        assertEquals("5", scalar("select user_id from projects_users where project_id=1"));
        JSONArray all = app.getProjects("select * from projects");
        assertEquals(1, all.length());
        assertFalse(app.saveProject(project("9", "", "")));
    }

    @Test
    public void calendarSettingsAreSavedPerAccountAndYear() throws Exception {
        assertEquals("[\"5\",\"6\"]", app.getSettings(YEAR, "").getString("weekendDays"));
        app.saveCalendarSettings("{\"year\":\"2031\",\"weekendDays\":\"[6]\",\"holidays\":\"{\\\"0101\\\":1}\",\"workdays\":\"{\\\"0104\\\":1}\",\"workingTime\":\"[]\"}", true, "1");

        JSONObject s = app.getSettings("2031", "1");
        assertEquals("[6]", s.getString("weekendDays"));
        assertEquals("{\"0104\":1}", s.getString("workingDays"));
        assertNull(scalar("select not_sync from settings where year='2031' and key='holidays'"));
        assertEquals("{}", app.getSettings("2040", "1").getString("holidays"));
    }

    @Test
    public void listsAndTextsFollowTheAccountLanguage() throws Exception {
        assertEquals(5, app.getListStatuses().length());
        assertEquals("Task", app.getListType().getString("1"));
        assertEquals("Urgent", app.getListImportance().getString("3"));
        assertEquals("Русский", app.getListLangs().getString("2"));
        assertEquals("lite", app.listAccounts().getJSONObject(0).getString("type"));
        assertEquals("Import", app.getMessages().getString("titleAlertImport"));
        assertEquals("Импорт", app.getMessagesByCode("titleAlertImport", "2"));
        assertEquals("unknownCode", app.getMessagesByCode("unknownCode"));

        ContentValues user = new ContentValues();
        user.put("account_id", 1);
        user.put("itb_id", "5");
        user.put("id_lang", 1);
        user.put("name", "Ann");
        user.put("surname", "Lee");
        db.insert("users", null, user);
        ContentValues org = new ContentValues();
        org.put("account_id", 1);
        org.put("itb_id", "3");
        org.put("nickname", "Acme");
        org.put("partner_type", 1);
        org.put("contact_type", 2);
        db.insert("crm_org", null, org);
        assertEquals("Ann Lee", app.getListUser("all").getString("5"));
        JSONObject partners = app.getListCrmOrg("1").getJSONObject(0);
        assertEquals("SYSUS", partners.getString("name"));
        assertEquals("Partner", partners.getJSONArray("list").getJSONObject(0).getString("name"));

        db.execSQL("update messages set text='' where id_lang=2 and code='titleAlertImport'");
        app.langId = 2;
        app.initMessages();
        assertEquals("Import", app.getMessages().getString("titleAlertImport"));
    }
}
