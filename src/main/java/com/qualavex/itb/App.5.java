package com.qualavex.itb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
    private SQLiteDatabase db;
    public WebSocket ws;
    public Integer langId;


    // добавить в БД повторные события
    protected void insert_repetitive_query(long id, String start, String end, int delta, int period) {
        Calendar calendar = Calendar.getInstance();
        // The seconds in this pattern are the literal text 00. Formatting always writes :00, and
        // parsing only accepts stored times whose seconds are 00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        long newEventId;

        // добавить событие
        Cursor cursor = db.rawQuery("select * from events where id=" + id, null);
        // Every column except id is copied from the source row, read as strings. start and end are
        // then replaced with the values for this repetition.
        List<String> params = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        cursor.moveToNext();
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < params.size(); i++) {
            // Null columns are left out, so the new row gets the table defaults for them rather
            // than explicit nulls.
            if (!params.get(i).equals("id") && !cursor.isNull(cursor.getColumnIndex(params.get(i)))) {
                contentValues.put(params.get(i), cursor.getString(cursor.getColumnIndex(params.get(i))));
            }
        }
        contentValues.put("start", start);
        contentValues.put("end", end);
        newEventId = db.insert("events", null, contentValues);
        cursor.close();

        // связанные объекты
        Cursor cur_rel_event = db.rawQuery("select * from event_rel where event_id=" + id, null);
        // This only checks whether a relation exists. The copy is linked to the source event as
        // rel_event_id; the source's own relation target is not carried over.
        if (cur_rel_event.getCount() > 0) {
            cur_rel_event.moveToNext();
            ContentValues cv = new ContentValues();
            cv.put("event_id", newEventId);
            cv.put("rel_event_id", id);
            db.insert("event_rel", null, cv);
        }
        cur_rel_event.close();

        // уведомления
        Cursor cur_notify = db.rawQuery("select * from event_notify where event_id=" + id, null);
        // Only the first event_notify row of the source event is copied.
        if (cur_notify.getCount() > 0) {
            cur_notify.moveToNext();
            ContentValues cv = new ContentValues();
            cv.put("event_id", newEventId);
            cv.put("user_id", cur_notify.getString(cur_notify.getColumnIndex("user_id")));
            cv.put("is_notify", cur_notify.getString(cur_notify.getColumnIndex("is_notify")));
            cv.put("time_start_on", cur_notify.getString(cur_notify.getColumnIndex("time_start_on")));
            cv.put("time_end_on", cur_notify.getString(cur_notify.getColumnIndex("time_end_on")));

            // сдвигаем время уведомления на тот же период, что и повтор события
            try {
                // Both time_start and time_end must parse. If either one fails, no event_notify
                // row is written for the copy, but the event, its relation, users and participants
                // are still copied.
                calendar.setTime(simpleDateFormat.parse(cur_notify.getString(cur_notify.getColumnIndex("time_start"))));
                // A period of 6 is handled separately and moves the time by delta + 6 days. Any
                // other period is passed to Calendar.add as a field constant. For example, delta 7
                // with period 6 adds 13 days.
                if (period == 6) calendar.add(Calendar.DAY_OF_MONTH, delta + 6);
                else calendar.add(period, delta);
                cv.put("time_start", simpleDateFormat.format(calendar.getTime()));

                calendar.setTime(simpleDateFormat.parse(cur_notify.getString(cur_notify.getColumnIndex("time_end"))));
                if (period == 6) calendar.add(Calendar.DAY_OF_MONTH, delta + 6);
                else calendar.add(period, delta);
                cv.put("time_end", simpleDateFormat.format(calendar.getTime()));

                db.insert("event_notify", null, cv);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        cur_notify.close();

        // участники
        Cursor cur_event_users = db.rawQuery("select user_id from event_users where event_id=" + id, null);
        if (cur_event_users.getCount() > 0) {
            while (cur_event_users.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("event_id", newEventId);
                cv.put("user_id", cur_event_users.getString(0));
                db.insert("event_users", null, cv);
            }
        }
        cur_event_users.close();

        // крм пользователи
        Cursor cur_event_participants = db.rawQuery("select crm_id from event_participants where event_id=" + id, null);
        if (cur_event_participants.getCount() > 0) {
            while (cur_event_participants.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("event_id", newEventId);
                cv.put("crm_id", cur_event_participants.getString(0));
                db.insert("event_participants", null, cv);
            }
        }
        cur_event_participants.close();

    }

    /**
     * Counts only logs that are still unread; it does not change them.
     */
    public int getCountUnreadLogs() {
        Cursor cursor = db.rawQuery("select * from logs where is_read=0", null);
        int returnValue = cursor.getCount();
        cursor.close();

        return returnValue;
    }

    // возвращает непрочитанные логи (или 20 последних прочитанных) и помечает их прочитанными
    public JSONObject getLogs() {
        JSONObject returnValue = new JSONObject();
        // When nothing is unread, the 20 most recent read logs are returned instead. If there are
        // none, the result is an empty object.
        Cursor cursor = db.rawQuery("select * from logs where is_read=0 order by date desc ", null);
        if (cursor.getCount() == 0) {
            cursor = db.rawQuery("select * from logs where is_read=1 order by date desc limit 20", null);
            if (cursor.getCount() == 0) {
                return returnValue;
            }
        }

        while (cursor.moveToNext()) {
            JSONObject json = new JSONObject();
            try {
                json.put("date", cursor.getString(cursor.getColumnIndex("date")));
                json.put("text", cursor.getString(cursor.getColumnIndex("text")));
                json.put("is_read", cursor.getInt(cursor.getColumnIndex("is_read")));
                json.put("event_id", cursor.getInt(cursor.getColumnIndex("event_id")));

                // Entries are keyed by log id, so callers look entries up by id rather than
                // relying on position.
                returnValue.put(cursor.getString(cursor.getColumnIndex("id")), json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        // Every unread log is marked read, whichever query produced the result.
        db.update("logs", cv, "is_read=0", null);
        cursor.close();

        return returnValue;
    }

    // помечает событие несинхронизированным, если оно не личное и не из локального аккаунта
    private void setNotSync(String event_id) {
        // Events with any is_private value, including 0, are never marked. Events of account 1 are
        // never marked either.
        Cursor cursor = db.rawQuery("select is_private from events where id=? and is_private is null and account_id !=1 ",
                new String[]{event_id});
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("not_sync", 1);
        db.update("events", cv, "id=?", new String[]{event_id});
    }

    /**
     * Reads the given cursor to its end and leaves it open; the caller must close it.
     */
    public void printDb(Cursor cursor) {
        List<String> columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        while (cursor.moveToNext()) {
            for (int i = 0; i < columns.size(); i++) {
                d("\r\n" + columns.get(i) + " > " + cursor.getString(cursor.getColumnIndex(columns.get(i))));
            }
            d("\r\n--------------");
        }
    }

    /*
    запрашивает по websocket события за месяц from_date для активных pro аккаунтов
     */
    public void getEventsFromServer_Sockets(String from_date) {
        String user_tokens = "";

        // An empty from_date means the current month, as a "yyyy-MM" string.
        if (from_date.isEmpty()) {
            from_date = new SimpleDateFormat("yyyy-MM").format(new Date());
        }

        Cursor cursor = db.rawQuery("select itb_id from accounts where type='pro' and is_active=1", null);
        while (cursor.moveToNext()) {
            // Account ids are joined with commas, for example "12,40". The request is still sent
            // with an empty list when no active pro account exists.
            if (!user_tokens.isEmpty()) user_tokens += ",";
            user_tokens += cursor.getString(0);
        }
        cursor.close();

        JSONObject json = new JSONObject();
        try {
            json.put("action", "getEventsFromServer");
            json.put("date", from_date);
            json.put("itb_ids", user_tokens);
            // When langId is null, org.json leaves the idLang key out.
            json.put("idLang", langId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        App.this.d(json.toString());
        ws.send(json.toString());
    }


    /*
    по апи получает события для всех pro аккаунтов
     */
    public void getEventsFromServer_AllAccounts(String from_date) {
        // Unlike the websocket request, this also includes inactive pro accounts. Accounts are
        // synced one after another in id order.
        Cursor cursor = db.rawQuery("select id, token from accounts where type='pro' order by id asc ", null);

        if (cursor.getCount() == 0) return;

        while (cursor.moveToNext()) {
            getEventsFromServer(cursor.getString(0), cursor.getString(1), from_date);
        }
        cursor.close();
    }

    // возвращает количество полученных проектов
    public int getEventsFromServer(String account_id, String account_token, String from_date) {
        JSONArray arr;
        JSONObject jsonObject;
        Iterator<String> keys;

        // An empty from_date falls back to the current month, as in the websocket request.
        if (from_date.isEmpty()) from_date = new SimpleDateFormat("yyyy-MM").format(new Date());

        String contents = new Request().get(AppActivity.URL_API + "apptask/default/sync-events", "token=" + account_token + "&date=" + from_date + "&id_lang=" + langId);
        // An empty response gives 0. Any exception during parsing or saving also gives 0,
        // including exceptions from the helper methods called here.
        if (contents == null || contents.isEmpty()) return 0;

        try {
            JSONObject object = new JSONObject(contents);
            // users
            syncUsersFromServer(object.getJSONArray("users"), account_id);

            // settings
            saveCalendarSettings(object.getString("settings"), false, account_id);

            // crm_org
            syncCrmOrgFromServer(object.getJSONArray("crm_org"), account_id);

            // обновляем списки после обновления настроек
            updateLists();

            // Events are saved before projects so that project event lists can be mapped to local
            // event ids in syncProjectsFromServer.
            arr = object.getJSONArray("events");
            for (int i = 0; i < arr.length(); i++) {
                syncEventsFromServer(arr.getJSONObject(i), account_id);
            }

            arr = object.getJSONArray("projects");
            for (int i = 0; i < arr.length(); i++) {
                syncProjectsFromServer(arr.getJSONObject(i), account_id);
            }

            // rel_tasks
            for (int i = 0; i < arr.length(); i++) {
                jsonObject = arr.getJSONObject(i);

                String local_project_id = getId_by_ItbId(jsonObject.getString("id"));

                // clear previous rel_tasks
                db.delete("event_rel", "event_id=?", new String[]{local_project_id});
                db.delete("event_rel", "rel_event_id=?", new String[]{local_project_id});

                // An empty relation set can arrive as the text "[]", which getJSONObject would
                // reject. Empty strings and "[]" are therefore skipped, while the old links are
                // still cleared above.
                if (!jsonObject.getString("rel_task").isEmpty() && !jsonObject.getString("rel_task").equals("[]")) {
                    keys = jsonObject.getJSONObject("rel_task").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        ContentValues cv = new ContentValues();
                        cv.put("event_id", local_project_id);
                        cv.put("rel_event_id", getId_by_ItbId(key));
                        db.insert("event_rel", null, cv);
                    }
                }

                if (!jsonObject.getString("rel_task_parent").isEmpty() && !jsonObject.getString("rel_task_parent").equals("[]")) {
                    keys = jsonObject.getJSONObject("rel_task_parent").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        ContentValues cv = new ContentValues();
                        cv.put("event_id", getId_by_ItbId(key));
                        cv.put("rel_event_id", local_project_id);
                        db.insert("event_rel", null, cv);
                    }
                }
            }

            // arr now holds the projects array, so this returns the number of projects received,
            // not events.
            return arr.length();
        } catch (Exception e) {
            return 0;
        }
    }

    private void syncUsersFromServer(JSONArray arr, String app_id) {
        // All users of this account are deleted and inserted again, so their local ids change on
        // every sync.
        db.delete("users", "account_id=" + app_id, null);
        // Removing the sequence entry lets AUTOINCREMENT restart. If other accounts' rows remain
        // in the table, numbering continues after the largest remaining id.
        db.delete("sqlite_sequence", "name='users'", null); // чтобы id с 1 начинался

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = arr.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put("account_id", app_id);
                cv.put("itb_id", json.getString("id"));
                cv.put("id_lang", json.getString("id_lang"));
                cv.put("email", json.getString("email"));
                cv.put("name", json.getString("name"));
                cv.put("surname", json.getString("surname"));
                cv.put("midname", json.getString("midname"));

                db.insert("users", null, cv);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void syncCrmOrgFromServer(JSONArray arr, String app_id) {
        db.delete("crm_org", "account_id=" + app_id, null);
        // The counter is reset in the same way as for users.
        db.delete("sqlite_sequence", "name='crm_org'", null);

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject json = arr.getJSONObject(i);

                ContentValues cv = new ContentValues();
                cv.put("account_id", app_id);
                cv.put("itb_id", json.getString("itb_id"));
                // org.json returns the text "null" for a JSON null. In that case the column is
                // left unset so the table default applies.
                if (!json.getString("contact_type").equals("null")) {
                    cv.put("contact_type", json.getString("contact_type"));
                }
                cv.put("partner_type", json.getString("partner_type"));
                cv.put("email", json.getString("email"));
                cv.put("nickname", json.getString("nickname"));

                db.insert("crm_org", null, cv);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void syncProjectsFromServer(JSONObject object, String app_id) {
        try {
            long local_project_id = 0;
            Cursor cursor = db.rawQuery("select id, not_sync from projects where itb_id=?", new String[]{object.getString("id")});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                local_project_id = cursor.getLong(0);

                // если были несинхронизированные изменения, то не перетирать родные
                if (cursor.getInt(1) == 1) return;
            }
            cursor.close();

            ContentValues contentValues = new ContentValues();
            contentValues.put("itb_id", object.getString("id"));
            contentValues.put("title", object.getString("title"));
            contentValues.put("description", object.getString("description"));
            // A JSON null, or the literal text "null", is stored as SQL NULL. Other values are
            // stored as text.
            if (object.getString("owner_user_id").equals("null")) {
                contentValues.putNull("owner_user_id");
            } else {
                contentValues.put("owner_user_id", object.getString("owner_user_id"));
            }
            if (object.getString("initiator_user_id").equals("null")) {
                contentValues.putNull("initiator_user_id");
            } else {
                contentValues.put("initiator_user_id", object.getString("initiator_user_id"));
            }
            if (object.getString("moderator_user_id").equals("null")) {
                contentValues.putNull("moderator_user_id");
            } else {
                contentValues.put("moderator_user_id", object.getString("moderator_user_id"));
            }
            contentValues.put("start", object.getString("start"));
            contentValues.put("end", object.getString("end"));
            if (object.getString("importance_id").equals("null")) {
                contentValues.putNull("importance_id");
            } else {
                contentValues.put("importance_id", object.getString("importance_id"));
            }
            if (object.getString("status_id").equals("null")) {
                contentValues.putNull("status_id");
            } else {
                contentValues.put("status_id", object.getString("status_id"));
            }

            if (object.getString("is_deleted").equals("null")) {
                contentValues.putNull("is_deleted");
            } else {
                contentValues.put("is_deleted", object.getString("is_deleted"));
            }
            if (object.getString("is_archive").equals("null")) {
                contentValues.putNull("is_archive");
            } else {
                contentValues.put("is_archive", object.getString("is_archive"));
            }
            if (object.getString("is_private").equals("null")) {
                contentValues.putNull("is_private");
            } else {
                contentValues.put("is_private", object.getString("is_private"));
            }

            contentValues.put("account_id", app_id);

            if (local_project_id == 0) {
                local_project_id = db.insert("projects", null, contentValues);
            } else {
                db.update("projects", contentValues, "id=?", new String[]{String.valueOf(local_project_id)});
            }

            // Links are replaced only when the key is present. A missing "users" or "events" key
            // leaves the existing links in place.
            if (object.has("users")) {
                // сохраняем связанных участников
                db.delete("projects_users", "project_id=" + local_project_id, null);
                JSONArray arr_users = object.getJSONArray("users");
                for (int i = 0; i < arr_users.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("project_id", local_project_id);
                    cv.put("user_id", arr_users.getString(i));
                    db.insert("projects_users", null, cv);
                }
            }

            if (object.has("events")) {
                // сохраняем связанные события
                db.delete("projects_events", "project_id=" + local_project_id, null);
                JSONArray arr_events = object.getJSONArray("events");
                for (int i = 0; i < arr_events.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("project_id", local_project_id);
                    cv.put("event_id", getId_by_ItbId(arr_events.getString(i)));
                    db.insert("projects_events", null, cv);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void syncEventsFromServer(JSONObject object, String app_id) {
        try {
            long local_event_id = 0;
            // A row can be matched by its previous server id as well. prev_itb_id is cleared
            // below, so after this sync the row is keyed only by the current itb_id.
            Cursor cursor = db.rawQuery("select id, not_sync from events where (itb_id=? or prev_itb_id=?)",
                    new String[]{object.getString("id"), object.getString("id")});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                local_event_id = cursor.getLong(0);
                // если были несинхронизированные изменения, то не перетирать родные
                if (cursor.getInt(1) == 1) return;
            }
            cursor.close();

            ContentValues contentValues = new ContentValues();
            contentValues.put("itb_id", object.getString("id"));
            contentValues.put("title", object.getString("title"));
            contentValues.put("description", object.getString("description"));
            contentValues.put("start", object.getString("start"));
            contentValues.put("end", object.getString("end"));
            contentValues.put("allDay", object.getString("allDay"));
            contentValues.put("repeat_type", object.getString("repeat_type"));
            if (object.getString("importance_id").equals("null")) {
                contentValues.putNull("importance_id");
            } else {
                contentValues.put("importance_id", object.getString("importance_id"));
            }
            if (object.getString("type_id").equals("null")) {
                contentValues.putNull("type_id");
            } else {
                contentValues.put("type_id", object.getString("type_id"));
            }

            if (object.getString("owner_user_id").equals("null")) {
                contentValues.putNull("owner_user_id");
            } else {
                contentValues.put("owner_user_id", object.getString("owner_user_id"));
            }

            if (object.getString("initiator_user_id").equals("null")) {
                contentValues.putNull("initiator_user_id");
            } else {
                contentValues.put("initiator_user_id", object.getString("initiator_user_id"));
            }

            if (object.getString("url").equals("null")) {
                contentValues.putNull("url");
            } else {
                contentValues.put("url", object.getString("url"));
            }

            if (object.getString("form_id").equals("null")) {
                contentValues.putNull("form_id");
            } else {
                contentValues.put("form_id", object.getString("form_id"));
            }

            if (object.getString("doc_id").equals("null")) {
                contentValues.putNull("doc_id");
            } else {
                contentValues.put("doc_id", object.getString("doc_id"));
            }

            if (object.getString("table_id").equals("null")) {
                contentValues.putNull("table_id");
            } else {
                contentValues.put("table_id", object.getString("table_id"));
            }

            if (object.getString("color").equals("null")) {
                contentValues.putNull("color");
            } else {
                contentValues.put("color", object.getString("color"));
            }

            if (object.getString("is_private").equals("null")) {
                contentValues.putNull("is_private");
            } else {
                contentValues.put("is_private", object.getString("is_private"));
            }

            if (object.getString("status_id").equals("null")) {
                contentValues.putNull("status_id");
            } else {
                contentValues.put("status_id", object.getString("status_id"));
            }

            if (object.getString("is_archive").equals("null")) {
                contentValues.putNull("is_archive");
            } else {
                contentValues.put("is_archive", object.getString("is_archive"));
            }

            // A non-null repeat_id is not put here, so an update keeps the old value until the
            // translation below runs.
            if (object.getString("repeat_id").equals("null")) {
                contentValues.putNull("repeat_id");
            }
            // Clearing prev_itb_id makes the current server id the only key for later syncs.
            contentValues.putNull("prev_itb_id");

            contentValues.put("account_id", app_id);

            // сохранить данные
            if (local_event_id == 0) {
                local_event_id = db.insert("events", null, contentValues);
            } else {
                db.update("events", contentValues, "id=?", new String[]{String.valueOf(local_event_id)});
            }

            // обновляем поле repeat_id на локальный id
            if (!object.getString("repeat_id").equals("null")) {
                ContentValues cv = new ContentValues();
                cv.put("repeat_id", getId_by_ItbId(object.getString("repeat_id")));
                db.update("events", cv, "id=?", new String[]{String.valueOf(local_event_id)});
            }

            // статусы
            if (object.has("statuses")) {
                db.delete("event_statuses", "event_id=" + local_event_id, null);
                // The status carries forward through the array, so entries must be in order. A
                // status list of 5, null, 7 is stored as 5, 5, 7, and leading nulls are stored as
                // null.
                String status_id = null;
                JSONArray arr_statuses = object.getJSONArray("statuses");
                for (int i = 0; i < arr_statuses.length(); i++) {
                    JSONObject status = arr_statuses.getJSONObject(i);

                    if (!status.getString("status_id").equals("null")) {
                        // при пустом статусе остается предыдущий
                        status_id = status.getString("status_id");
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("event_id", local_event_id);
                    // An entry without a user is stored as a system status change.
                    if (!status.isNull("user_id")) {
                        cv.put("user_id", status.getString("user_id"));
                    } else {
                        cv.put("is_system", 1);
                    }
                    // Dates shorter than 19 characters get seconds appended. For example, a
                    // 16-character "yyyy-MM-dd HH:mm" value becomes 19 characters.
                    cv.put("date", status.getString("date") + (status.getString("date").length() < 19 ? ":00" : ""));
                    cv.put("status_id", status_id);
                    db.insert("event_statuses", null, cv);
                }
            }

            // уведомления
            if (object.has("notification")) {
                // Each event keeps at most one notification row; it is replaced on every sync.
                db.delete("event_notify", "event_id=" + local_event_id, null);
                JSONObject notify = object.getJSONObject("notification");
                ContentValues cv = new ContentValues();
                cv.put("event_id", local_event_id);
                cv.put("user_id", notify.getString("user_id"));
                cv.put("is_notify", notify.getString("notify_popup_on"));
                cv.put("time_start_on", notify.getString("notify_popup_before_start_on"));
                cv.put("time_end_on", notify.getString("notify_popup_before_end_on"));
                // A notification time is stored only when its date is present, as the date, a
                // space, and the time.
                if (!notify.isNull("notify_popup_before_start_date"))
                    cv.put("time_start", notify.getString("notify_popup_before_start_date") + " " + notify.getString("notify_popup_before_start_time"));
                if (!notify.isNull("notify_popup_before_end_date"))
                    cv.put("time_end", notify.getString("notify_popup_before_end_date") + " " + notify.getString("notify_popup_before_end_time"));
                db.insert("event_notify", null, cv);
            }

            // вложения
            if (object.has("attachments")) {
                db.delete("event_attachments", "event_id=" + local_event_id, null);
                JSONArray attachments = object.getJSONArray("attachments");
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    cv.put("attachment_id", attachment.getString("id"));
                    cv.put("event_id", local_event_id);
                    cv.put("location", attachment.getString("href"));
                    cv.put("type", attachment.getString("type"));
                    cv.put("name", attachment.getString("title"));
                    db.insert("event_attachments", null, cv);
                }
            }

            // комментарии
            if (object.has("comments")) {
                db.delete("event_comments", "event_id=" + local_event_id, null);
                JSONArray comments = object.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    cv.put("event_id", local_event_id);
                    if (!comment.isNull("user_id")) {
                        cv.put("user_id", comment.getString("user_id"));
                    }
                    // Comment dates are cut to their first 19 characters and must be at least that
                    // long. A shorter value throws StringIndexOutOfBoundsException, which the
                    // JSONException handler below does not catch.
                    cv.put("date", comment.getString("date").substring(0, 19));
                    cv.put("text", comment.getString("text"));
                    db.insert("event_comments", null, cv);
                }
            }

            if (object.has("users")) {
                db.delete("event_users", "event_id=" + local_event_id, null);
                // пользователи, участники
                JSONArray users = object.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("event_id", local_event_id);
                    cv.put("user_id", users.getString(i));
                    db.insert("event_users", null, cv);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
