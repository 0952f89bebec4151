package com.qualavex.itb;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {

    private SQLiteDatabase db;
    SharedPreferences sPref;

    int idNotif = 0;

    public Integer langId;
    public String itb_id;
    public String accountId;

    public Integer notify_sound_on;

    /**
     * An account_id inside Data, when present, overrides the accountId argument.
     */
    public void saveCalendarSettings(String Data, boolean not_sync, String accountId) {
        try {
             JSONObject jsonData = new JSONObject(Data);
            String curAccountId = accountId;
            if (jsonData.has("account_id"))
                curAccountId = jsonData.getString("account_id");

             Cursor c = db.rawQuery("select * from settings where account_id=? and year=? limit 1", new String[]{curAccountId, jsonData.getString("year")});
             // The updates below only change existing rows, so a year with no rows for the account
             // is first seeded with all four keys holding empty JSON. This check looks for any row
             // of the year, so workingTime is checked again on its own below.
             if (c.getCount() == 0) {
                 ContentValues cv2 = new ContentValues();
                 cv2.put("account_id", curAccountId);
                 cv2.put("year", jsonData.getString("year"));
                 cv2.put("key", "weekendDays");
                 cv2.put("value", "[]");
                 db.insert("settings", null, cv2);

                 ContentValues cv3 = new ContentValues();
                 cv3.put("account_id", curAccountId);
                 cv3.put("year", jsonData.getString("year"));
                 cv3.put("key", "holidays");
                 cv3.put("value", "{}");
                 db.insert("settings", null, cv3);

                 ContentValues cv4 = new ContentValues();
                 cv4.put("account_id", curAccountId);
                 cv4.put("year", jsonData.getString("year"));
                 cv4.put("key", "workingDays");
                 cv4.put("value", "{}");
                 db.insert("settings", null, cv4);

                 ContentValues cv5 = new ContentValues();
                 cv5.put("account_id", curAccountId);
                 cv5.put("year", jsonData.getString("year"));
                 cv5.put("key", "workingTime");
                 cv5.put("value", "[]");
                 db.insert("settings", null, cv5);
             }

             ContentValues cv2 = new ContentValues();
             cv2.put("value", jsonData.getString("weekendDays"));
             // not_sync is never set for account "1", even when requested.
             if (not_sync == true && !curAccountId.equals("1")) {
                 cv2.put("not_sync", 1);
             }
             db.update("settings", cv2, "account_id=? and year=? and key='weekendDays'", new String[]{curAccountId, jsonData.getString("year")});

             ContentValues cv3 = new ContentValues();
             cv3.put("value", jsonData.getString("holidays"));
            if (not_sync == true && !curAccountId.equals("1")) {
                cv3.put("not_sync", 1);
            }
             db.update("settings", cv3, "account_id=? and year=? and key='holidays'", new String[]{curAccountId, jsonData.getString("year")});

             ContentValues cv4 = new ContentValues();
             // The incoming key is "workdays" but it is stored under "workingDays".
             cv4.put("value", jsonData.getString("workdays"));
            if (not_sync == true && !curAccountId.equals("1")) {
                cv4.put("not_sync", 1);
            }
             db.update("settings", cv4, "account_id=? and year=? and key='workingDays'", new String[]{curAccountId, jsonData.getString("year")});

            Cursor c1 = db.rawQuery("select * from settings where account_id=? and key='workingTime' and year=? limit 1", new String[]{curAccountId, jsonData.getString("year")});
            if (c1.getCount() == 0) {
                ContentValues cv5 = new ContentValues();
                cv5.put("account_id", curAccountId);
                cv5.put("year", jsonData.getString("year"));
                cv5.put("key", "workingTime");
                cv5.put("value", "[]");
                db.insert("settings", null, cv5);
            }

            ContentValues cv5 = new ContentValues();
            cv5.put("value", jsonData.getString("workingTime"));
            if (not_sync == true && !curAccountId.equals("1")) {
                cv5.put("not_sync", 1);
            }
            db.update("settings", cv5, "account_id=? and year=? and key='workingTime'", new String[]{curAccountId, jsonData.getString("year")});
            c1.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only 'pro' accounts, in id order, and stops at the first failure; accounts removed
     * before it stay removed.
     */
    public boolean removeAllAccounts() {
        Cursor c = db.rawQuery("select id from accounts where type='pro' order by id asc ", null);
        if (c.getCount() == 0) {
            return true;
        }
        else {
            while (c.moveToNext()) {
                if (!removeAccount(c.getString(0)))
                    return false;
            }
            c.close();
            return true;
        }
    }

    public boolean removeAccount(String accountId) {
        Cursor c = db.rawQuery("select itb_id, token from accounts where id=" + accountId, null);
        c.moveToNext();
        final String itb_id = c.getString(0);
        final String token = c.getString(1);
        c.close();

        Request request = new Request();
        // The server must answer "OK" before anything is removed locally. Any other answer, or
        // none, leaves the account in place and returns false.
        String response = request.get(AppActivity.URL_API + "apptask/default/remove-account", "token=" + token + "&userId=" + itb_id);
        if ((response != null) && (!response.isEmpty()) && (response == null || response.equals("OK"))) {
            // blockSync is set while local data is removed and lists are refreshed. Storing null
            // removes the key afterwards.
            SharedPreferences.Editor editor = sPref.edit();
            editor.putInt("blockSync", 1);
            editor.apply();

            actionRemoveAccount(accountId, itb_id);

            updateLists();

            SharedPreferences.Editor editor1 = sPref.edit();
            editor1.putString("blockSync", null);
            editor1.apply();

            return true;
        } else {
            return false;
        }
    }

    public void actionRemoveAccount(String accountId, String whoLogin) {
        // Removing the logged-in account makes account 1 the active one; accountId is switched to
        // "1" further down.
        if (whoLogin.equals(itb_id)) {
            db.execSQL("update accounts set is_active=1 where id=1");
        }
        db.execSQL("delete from accounts where id=" + accountId);

        db.execSQL("delete from users where account_id=" + accountId);
        db.execSQL("delete from settings where account_id=" + accountId);
        db.execSQL("delete from crm_org where account_id=" + accountId);

        // Private events survive the removal. Their server ids move to prev_itb_id, owner and
        // not_sync are cleared, and the events move to account 1.
        db.execSQL("update events set prev_itb_id=itb_id, itb_id=null, owner_user_id=null, not_sync=null where is_private=1 and account_id=" + accountId);
        db.execSQL("update events set account_id=1 where is_private=1 and account_id=" + accountId);

        Cursor c = db.rawQuery("select id from events where is_private is null and account_id=" + accountId, null);
        while (c.moveToNext()) {

            // File paths are read before the attachment rows are deleted, because they cannot be
            // found afterwards.
            Cursor c1 = db.rawQuery("select location from event_attachments where event_id=" + c.getString(0), null);
            while (c1.moveToNext()) {
                new File(c1.getString(0)).delete();
            }
            c1.close();
            db.delete("event_attachments", "event_id=" + c.getString(0), null);

            db.delete("event_comments", "event_id=" + c.getString(0), null);
            db.delete("event_notify", "event_id=" + c.getString(0), null);
            db.delete("event_rel", "event_id=" + c.getString(0), null);
            db.delete("event_statuses", "event_id=" + c.getString(0), null);
            db.delete("event_users", "event_id=" + c.getString(0), null);
            db.delete("event_participants", "event_id=" + c.getString(0), null);
            // Child rows are deleted first and the event row last.
            db.delete("events", "id=" + c.getString(0), null);
        }
        c.close();

        // Only non-private projects are deleted; private ones keep their account_id.
        Cursor c2 = db.rawQuery("select id from projects where is_private is null and account_id=" + accountId, null);
        while (c2.moveToNext()) {
            db.delete("projects_events", "project_id=" + c2.getString(0), null);
            db.delete("projects_users", "project_id=" + c2.getString(0), null);
            db.delete("projects", "id=" + c2.getString(0), null);
        }
        c2.close();

        // With these SQLITE_SEQUENCE rows gone, SQLite restarts each AUTOINCREMENT counter from
        // the largest id still in its table.
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name in ('event_attachments','event_comments','event_notify','event_rel','event_statuses','event_users','event_participants','events','settings','users','accounts','projects','projects_users','projects_events')");
        // VACUUM cannot run inside a transaction, so this method must not be called from within
        // one.
        db.execSQL("VACUUM;");
        db.execSQL("REINDEX;");

        if (whoLogin.equals(itb_id))
            this.accountId = "1";

        Cursor c3 = db.rawQuery("select id from accounts ", null);
        // When only one account is left, sound is turned on and speech off for it.
        if (c3.getCount() == 1) {
            db.execSQL("update accounts set notify_sound_on=1, notify_speak_on=0 ");
        }
    }

    /**
     * Projects that ended before today with a status other than 2 or 5 are set to 5. Their events
     * not in 2, 3, 8 or 9 are set to 9, each with a system history row.
     */
    public void checkProjects() {
        Calendar rightNow = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String strSql = "select id, title from projects where (status_id not in (2, 5) or status_id is null) and end < '" + sdf.format(rightNow.getTime()) + "' ";
        String sql = "SQL: " + strSql;
        Cursor c = db.rawQuery(strSql, null);
        while (c.moveToNext()) {
            String project_id = c.getString(0);
            db.execSQL("update projects set status_id=5 where id=" + c.getString(0));

            String strSql2 = "select id from events where id in (select event_id from projects_events where project_id=" + project_id + ") and (status_id not in (2,3,8,9) or status_id is null) ";
            Cursor c2 = db.rawQuery(strSql2, null);
            while (c2.moveToNext()) {
                db.execSQL("update events set status_id=9 where id=" + c2.getString(0));

                ContentValues cv3 = new ContentValues();
                cv3.put("event_id", c2.getString(0));
                cv3.put("status_id", 9);
                cv3.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:00")).format(new Date()));
                cv3.put("is_system", 1);
                db.insert("event_statuses", null, cv3);
            }
            c2.close();

            String message = getMessagesByCode("alertUpdateProject").replace("<TEXT>", c.getString(1));
            String link = "openproject:" + project_id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // idNotif advances only when a notification is sent, so each one gets its own id.
                // Below Android Q nothing is sent, but the message is still logged.
                sendNotification(idNotif++, message, "", link, true);
            }
            saveLogs(message, project_id);
        }
        c.close();
    }

    /**
     * Returns false without doing anything unless isTrue. Otherwise it returns true if at least
     * one event changed. A JSON or date parse failure ends the loop, and events already handled
     * stay updated.
     */
    public boolean moveEvent(boolean isTrue) {
        boolean ret = false;
        if (isTrue) {
            Date date = null;
            JSONObject jsonSettings = null;
            Integer newStatusId = 9;
            try {
                Calendar rightNow = Calendar.getInstance();
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
                DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                String startDate = sdf1.format(rightNow.getTime());
                newStatusId = 9;

                // start is stored as "yyyy-MM-dd HH:mm:00" and compared as text with today's
                // "yyyy-MM-dd". Only events starting before today's midnight qualify; a start at
                // today's 00:00 compares greater and is skipped.
                String strSql = "select * from events where (status_id not in (2, 9, 8) or status_id is null) and is_archive is null and (type_id=1 or type_id is null) and form_id is null and start < '" + startDate + "' ";
                String sql = "SQL: " + strSql;
                Cursor c = db.rawQuery(strSql, null);
                while (c.moveToNext()) {
                    newStatusId = 9;
                    // Repeating events are not moved; they take status 9 directly, which
                    // newStatusId already holds for the history row and message below.
                    if (!c.getString(c.getColumnIndex("repeat_type")).equals("no")) {
                        ContentValues cv5 = new ContentValues();
                        cv5.put("status_id", 9);
                        db.update("events", cv5, "id=?", new String[]{c.getString(c.getColumnIndex("id"))});
                    } else {
                        String strYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                        jsonSettings = getSettings(strYear, c.getString(c.getColumnIndex("account_id")));

                        // These defaults keep the getString calls in the day search from throwing
                        // when the year has no row for a key.
                        if (!jsonSettings.has("weekendDays")) {
                            jsonSettings.put("weekendDays", "[]");
                        }
                        if (!jsonSettings.has("holidays")) {
                            jsonSettings.put("holidays", "{}");
                        }
                        if (!jsonSettings.has("workingDays")) {
                            jsonSettings.put("workingDays", "{}");
                        }
                        if (!jsonSettings.has("workingTime")) {
                            jsonSettings.put("workingTime", "[]");
                        }

                        int i = 0;
                        Calendar cal = Calendar.getInstance();
                        Date date1 = new Date();
                        String curDate = sdf.format(date1);
                        // Private events skip the calendar search and stay on today, with an
                        // offset of 0.
                        if (c.getInt(c.getColumnIndex("is_private")) == 1) {
                            i = 1;
                        } else {
                            // look for the first day from today that is not a weekend or holiday (or is an extra working day)
                            while (true) {
                                i++;
                                date1 = sdf.parse(curDate);
                                cal.setTime(date1);
                                // i counts from 1, so the first pass tests today itself, and i-1
                                // is the day offset applied to start and end below.
                                cal.add(Calendar.DATE, i - 1);
                                String curLongDate = new SimpleDateFormat("MMdd").format(cal.getTime());

                                // Calendar numbers Sunday as 1 through Saturday as 7. This shifts
                                // the value to Monday 0 through Sunday 6, the digits weekendDays
                                // is searched for: Tuesday 3 becomes 1, and Sunday 1 becomes 6.
                                int day = cal.get(Calendar.DAY_OF_WEEK);
                                if (day == 1) {
                                    day = 6;
                                } else {
                                    day -= 2;
                                }

                                // A day qualifies when its digit is absent from weekendDays and
                                // its MMdd key is absent from holidays. A workingDays entry for
                                // that MMdd key overrides both checks. weekendDays is matched as
                                // text, so "[5,6]" skips Saturday and Sunday.
                                if ((!jsonSettings.getString("weekendDays").contains(String.valueOf(day)) && !new JSONObject(jsonSettings.getString("holidays")).has(curLongDate)) || new JSONObject(jsonSettings.getString("workingDays")).has(curLongDate))
                                    break;
                            }
                        }

                        // Only the time of day is kept from the old start. An event that began at
                        // 09:30 on an earlier day is placed at 09:30 today, plus i-1 days. The end
                        // is moved the same way.
                        date = sdf.parse(c.getString(c.getColumnIndex("start")));
                        cal.setTime(date);
                        Date time1 = cal.getTime();
                        date = sdf.parse(startDate + " " + new SimpleDateFormat("HH:mm:00").format(time1));
                        cal.setTime(date);
                        cal.add(Calendar.DATE, i - 1);
                        String st = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(cal.getTime());

                        date = sdf.parse(c.getString(c.getColumnIndex("end")));
                        cal.setTime(date);
                        time1 = cal.getTime();
                        date = sdf.parse(startDate + " " + new SimpleDateFormat("HH:mm:00").format(time1));
                        cal.setTime(date);
                        cal.add(Calendar.DATE, i - 1);
                        String en = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(cal.getTime());

                        Cursor c6 = db.rawQuery("select status_id from event_statuses where event_id = ? and status_id in (4,5,6)", new String[]{c.getString(c.getColumnIndex("id"))});
                        Integer maxId = 0;
                        while (c6.moveToNext()) {
                            if (c6.getInt(0) > maxId)
                                maxId = c6.getInt(0);
                        }
                        c6.close();
                        // Each move advances the status one step, based on the highest of 4, 5 or
                        // 6 found in the history: none gives 4, 4 gives 5, 5 gives 6, and 6 gives
                        // 9.
                        if (maxId == 4) {
                            newStatusId = 5;
                        } else if (maxId == 5) {
                            newStatusId = 6;
                        } else if (maxId == 6) {
                            newStatusId = 9;
                        } else {
                            newStatusId = 4;
                        }

                        ContentValues cv5 = new ContentValues();
                        cv5.put("status_id", newStatusId);

                        cv5.put("start", st);
                        cv5.put("end", en);
                        db.update("events", cv5, "id=?", new String[]{c.getString(c.getColumnIndex("id"))});

                        // Removes only the newest history row with status 1 for this event, if
                        // there is one.
                        Cursor c7 = db.rawQuery("select status_id from event_statuses where event_id = ? and status_id=1 order by id desc limit 1", new String[]{c.getString(c.getColumnIndex("id"))});
                        if (c7.getCount() > 0) {
                            c7.moveToNext();
                            db.delete("event_statuses", "id=" + c7.getString(0), null);
                        }
                        c7.close();
                    }

                    // A system history row is written for every processed event, repeating or not.
                    ContentValues cv6 = new ContentValues();
                    cv6.put("event_id", c.getString(c.getColumnIndex("id")));
                    cv6.put("status_id", newStatusId);
                    cv6.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:00")).format(new Date()));
                    cv6.put("is_system", 1);
                    db.insert("event_statuses", null, cv6);

                    Cursor c8 = db.rawQuery("select name from list_statuses where id_lang='" + langId + "' and id=" + newStatusId, null);
                    c8.moveToNext();
                    String statusName = c8.getString(0);
                    c8.close();

                    String message = getMessagesByCode("notifyChangeStatus").replace("<STATUS>", statusName).replace("<TEXT>", c.getString(c.getColumnIndex("title")));
                    String link = "openevent:" + c.getString(c.getColumnIndex("id"));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        sendNotification(idNotif++, message, "", link, true);
                    }
                    saveLogs(message, c.getString(c.getColumnIndex("id")));

                    ret = true;
                }
                c.close();
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns false when the year has no workingTime row, when the value is null or an empty
     * array, or when a time fails to parse.
     */
    public boolean checkNoWorkingTime(String fromTime, String account_id, String toTime) {
        // The trailing space lets curDate + "13:00" + ":00" form "yyyy-MM-dd 13:00:00", which the
        // later pattern parses.
        DateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd ");
        String curDate = sdf1.format(new Date());

        sdf1 = new SimpleDateFormat("yyyy");
        String strYear = sdf1.format(new Date());
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");

        Cursor c4 = db.rawQuery("select value from settings where key='workingTime' and account_id=" + account_id + " and year='" + strYear + "'", null);
        if (!c4.moveToNext()) {
            return false;
        }
        else {
            String value = c4.getString(0);
            if (value == null) {
                return false;
            }

            Date fromtime = null;
            Date totime = null;
            try {
                fromtime = sdf1.parse(fromTime);
                totime = sdf1.parse(toTime);

                JSONArray jsonValue = new JSONArray(value);
                if (jsonValue.length() == 0)
                    return false;

                // Turns working intervals into the gaps between them. Row i holds the end of
                // interval i and the start of interval i+1; the last row has an empty end, meaning
                // open until the day ends. [["09:00","13:00"],["14:00","18:00"]] gives
                // [["13:00","14:00"],["18:00",""]].
                List<List<String>> table = new ArrayList<List<String>>();
                for (int i = 0; i < jsonValue.length(); i++) {
                    List<String> row = new ArrayList<String>();
                    if (i == 0) {
                        row.add(jsonValue.getJSONArray(i).getString(1));
                        row.add("");
                        table.add(row);
                    } else {
                        row.add(table.get(i - 1).get(0).toString());
                        row.add(jsonValue.getJSONArray(i).getString(0));
                        table.set(i - 1, row);

                        row = new ArrayList<String>();
                        row.add(jsonValue.getJSONArray(i).getString(1));
                        row.add("");
                        table.add(row);
                    }
                }

                for (int i = 0; i < table.size(); i++) {
                    // True when fromTime lies inside a gap (after its start, and before its end if
                    // it has one) and toTime is earlier than the gap's start. Gap times are placed
                    // on today's date.
                    if ((!table.get(i).get(1).toString().isEmpty() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() < fromtime.getTime() && fromtime.getTime() < sdf1.parse(curDate + table.get(i).get(1) + ":00").getTime() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() > totime.getTime()) ||
                            (table.get(i).get(1).toString().isEmpty() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() < fromtime.getTime() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() > totime.getTime())) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public void setStatusPause() {
        DateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String cDate = sdf0.format(new Date());

        String strSql = "select id, account_id from events where status_id=1 and is_archive is null and form_id is null and start < '" + cDate + "'";
        Cursor c = db.rawQuery(strSql, null);
        while (c.moveToNext()) {
            String strSql1 = "select date from event_statuses where event_id=" + c.getString(0) + " order by id desc limit 1";
            Cursor c1 = db.rawQuery(strSql1, null);
            if (c1.getCount() == 0) {
                continue;
            }
            c1.moveToNext();
            // The first 17 characters are "yyyy-MM-dd HH:mm:", so this sets the seconds to 00 to
            // match the parse pattern. The stored date must be at least that long.
            String left_date = c1.getString(0).substring(0, 17) + "00";
            c1.close();

            // An event with status 1 whose last history change came before the current non-working
            // gap began is set to status 7, with a system history row dated now.
            if (checkNoWorkingTime(cDate, c.getString(1), left_date)) {
                ContentValues cv = new ContentValues();
                cv.put("status_id", 7);
                db.update("events", cv, "id=?", new String[]{c.getString(0)});

                ContentValues cv7 = new ContentValues();
                cv7.put("event_id", c.getString(0));
                cv7.put("status_id", 7);
                cv7.put("date", cDate);
                cv7.put("is_system", 1);
                db.insert("event_statuses", null, cv7);
            }
        }
    }

    public void eventNotify() {
        Calendar rightNow = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String cDateTime = sdf.format(rightNow.getTime());

        // Times are compared with the current minute as exact strings. A reminder fires only on a
        // call made during that minute, and a minute with no call is not made up later.
        String strSql = "select event_notify.*, events.status_id, events.title, events.start, events.allDay, events.end, list_type.name as type_name from event_notify " +
                "left join events on events.id=event_id left join list_type on list_type.id=events.type_id and id_lang=" + langId + " where is_notify=1 and (time_start_on=1 or time_end_on=1) " +
                "and is_archive is null and (status_id is null or status_id in (1,4,5,6) ) and (time_start='" + cDateTime + "' or time_end='" + cDateTime + "')";

        Cursor c = db.rawQuery(strSql, null);
        while (c.moveToNext()) {
            // The query returns rows where either time matched, so each branch rechecks its own
            // flag and time. The start reminder also excludes status 1, which the query lets
            // through.
            if (c.getInt(c.getColumnIndex("time_start_on")) == 1 && c.getString(c.getColumnIndex("time_start")).equals(cDateTime) &&
                    (c.isNull(c.getColumnIndex("status_id")) || c.getInt(c.getColumnIndex("status_id")) == 4 || c.getInt(c.getColumnIndex("status_id")) == 5 || c.getInt(c.getColumnIndex("status_id")) == 6)) {
                String message = getMessagesByCode("notifyTextStart").replace("<TIME>", c.getString(c.getColumnIndex("start")).substring(0,16)).replace("<TEXT>", c.getString(c.getColumnIndex("title"))).replace("<TYPE>", c.getString(c.getColumnIndex("type_name")).toLowerCase());
                String link = "openevent:" + c.getString(c.getColumnIndex("event_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif++, message, "", link, notify_sound_on == 0);
                }
                saveLogs(message, c.getString(c.getColumnIndex("event_id")));
                setBell();
                speak(message);
            }
            // The end reminder is sent only for timed events whose status is 1.
            if (c.getInt(c.getColumnIndex("allDay")) == 0 && c.getInt(c.getColumnIndex("time_end_on")) == 1 && c.getString(c.getColumnIndex("time_end")).equals(cDateTime) && c.getInt(c.getColumnIndex("status_id")) == 1) {
                String message = this.getMessagesByCode("notifyTextEnd").replace("<TIME>", c.getString(c.getColumnIndex("end")).substring(0,16)).replace("<TEXT>", c.getString(c.getColumnIndex("title"))).replace("<TYPE>", c.getString(c.getColumnIndex("type_name")).toLowerCase());
                String link = "openevent:" + c.getString(c.getColumnIndex("event_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif++, message, "", link, notify_sound_on == 0);
                }
                saveLogs(message, c.getString(c.getColumnIndex("event_id")));
                setBell();
                speak(message);
            }
        }

        // A separate notice goes out at the start moment of every timed event with notifications
        // on, whatever time_start_on says.
        String strSql1 = "select event_notify.*, events.status_id, events.title, events.start from event_notify left join events on events.id=event_id where is_notify=1 and allDay=0 and is_archive is null and (status_id is null or status_id in (1,4,5,6) ) and start='" + cDateTime + "' ";
        Cursor c1 = db.rawQuery(strSql1, null);
        while (c1.moveToNext()) {
            String message = this.getMessagesByCode("notifyTextStartNow").replace("<TIME>", c1.getString(c1.getColumnIndex("start")).substring(0,16)).replace("<TEXT>", c1.getString(c1.getColumnIndex("title")));
            String link = "openevent:" + c1.getString(c1.getColumnIndex("event_id"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sendNotification(idNotif++, message, "", link, notify_sound_on == 0);
            }
            saveLogs(message, c1.getString(c1.getColumnIndex("event_id")));
            setBell();
            speak(message);
        }
        c1.close();
    }
}
