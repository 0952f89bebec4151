package com.qualavex.itb;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {

    public ArrayMap<String, String> messages;
    public String accountId;
    public Integer langId;
    public String itb_id;
    public Integer isInvertLang;
    /**
     * With an empty lang and a loaded map, only the map is used, and an unknown code comes back as
     * itself. Otherwise the database is read: lang first, then language 1, then "". Any exception
     * returns the code unchanged.
     */
    public String getMessagesByCode(String code, String lang) {
        if (lang.isEmpty() && messages.isEmpty() == false) {
            String text = messages.get(code);
            if (text == null)
                text = code;
            return text.replaceAll("<br>", "\n");
        } else {
            try {
                Cursor c = db.rawQuery("select text from messages where code=? and id_lang=?", new String[]{String.valueOf(code), lang});
                if (c.moveToNext())
                    code = c.getString(0);
                else {
                    c.close();
                    // fall back to the default language
                    c = db.rawQuery("select text from messages where code=? and id_lang=1", new String[]{String.valueOf(code)});
                    if (c.moveToNext())
                        code = c.getString(0);
                    else
                        code = "";
                }
                c.close();
            } catch (Exception e) {}
            // Both paths turn each "<br>" into a newline.
            return code.replaceAll("<br>", "\n");
        }
    }
    private SQLiteDatabase db;

    /**
     * With count true this returns an Integer. Otherwise it returns null when there are no rows,
     * or a JSONObject keyed by attachment row id.
     */
    public Object getAttachments(String event_id, boolean count) {
        JSONObject j = new JSONObject();
        Cursor c = db.rawQuery("select * from event_attachments where event_id=? order by id asc", new String[]{event_id});
        if (count) {
            int cnt = c.getCount();
            c.close();
            return cnt;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", c.getString(c.getColumnIndex("id")));
                o.put("attachment_id", c.getString(c.getColumnIndex("attachment_id")));
                o.put("src", c.getString(c.getColumnIndex("location")));
                // The thumb flag is added only when attachment_id is non-null. Location "L"
                // becomes "L&thumb=1".
                o.put("src_thumb", c.getString(c.getColumnIndex("location")) + (c.getString(c.getColumnIndex("attachment_id")) == null ? "" : "&thumb=1"));
                o.put("href", "");
                o.put("type", c.getString(c.getColumnIndex("type")));
                o.put("title", c.getString(c.getColumnIndex("name")));
                o.put("fileName", c.getString(c.getColumnIndex("name")));
                j.put(c.getString(c.getColumnIndex("id")), o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return j;
    }

    public void removeComment(String id) {
        Cursor c = db.rawQuery("select event_id from event_comments where id=?", new String[]{id});
        if (!c.moveToNext()) {
            c.close();
            return;
        }
        // event_id is read before the delete, because the row is needed to find it. An unknown id
        // does nothing.
        String event_id = c.getString(0);
        c.close();
        db.delete("event_comments", "id=?", new String[]{id});
        setNotSync(event_id);
    }

    /**
     * A null id inserts a comment authored by the event account's itb_id. Otherwise only the text
     * and date change, and the author stays.
     */
    public String saveComment(String event_id, String id, String text) {
        if (id == null) {
            Cursor c = db.rawQuery("select account_id from events where id=?", new String[]{event_id});
            // event_id must name an existing event, since getString on an empty cursor throws.
            c.moveToNext();
            String account_id = c.getString(0);
            c.close();
            c = db.rawQuery("select itb_id from accounts where id=?", new String[]{account_id});
            String itb_id = null;
            if (c.getCount() > 0) {
                c.moveToNext();
                itb_id = c.getString(0);
            }
            c.close();
            // Seconds are forced to zero, so 14:37:52 is stored as "14:37:00".
            String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
            ContentValues values = new ContentValues();
            values.put("event_id", event_id);
            values.put("user_id", itb_id);
            values.put("date", act_date);
            values.put("text", text);
            db.insert("event_comments", null, values);
        } else {
            String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
            ContentValues values = new ContentValues();
            values.put("text", text);
            values.put("date", act_date);
            db.update("event_comments", values, "id=?", new String[]{id});
        }

        // With no comments left, getComments returns null. JSONObject.put then drops the key, so
        // "{}" is returned.
        JSONObject j = new JSONObject();
        try {
            j.put("comments", getComments(event_id, false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setNotSync(event_id);
        return j.toString();
    }

    public Object getComments(String event_id, boolean count) {
        JSONArray a = new JSONArray();
        // langId is inserted directly into the SQL text. The join matches users rows of that
        // language only.
        String query = "select event_comments.*,  users.name || ' ' || users.surname as name " + "from event_comments left join users on itb_id=user_id and id_lang=" + langId + " where event_id=? order by date asc";
        // A non-zero isInvertLang puts the surname first.
        if (isInvertLang != 0) {
            query = "select event_comments.*,  users.surname || ' ' || users.name as name " + "from event_comments left join users on itb_id=user_id and id_lang=" + langId + " where event_id=? order by date asc";
        }
        Cursor c = db.rawQuery(query, new String[]{event_id});
        // Every column, including the joined "name", is copied as a string into each comment
        // object.
        List<String> ColArr = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
        if (count) {
            int cnt = c.getCount();
            c.close();
            return cnt;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            try {
                for (int i = 0; i < ColArr.size(); i++) {
                    o.put(ColArr.get(i), c.getString(c.getColumnIndex(ColArr.get(i))));
                }

                // "&nbsp;" stands in when no user row matched, keeping the field non-empty for
                // HTML.
                o.put("userName", c.isNull(c.getColumnIndex("name")) ? "&nbsp;" : c.getString(c.getColumnIndex("name")));
                a.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return a;
    }

    /**
     * Returns null for no rows. Otherwise it returns a JSONObject keyed by status row id, with the
     * user name ordered as in getComments.
     */
    public Object getStatuses(String event_id) {
        JSONObject j = new JSONObject();
        String query = "select event_statuses.*,  users.name || ' ' || users.surname as name " + "from event_statuses left join users on itb_id=user_id and id_lang=" + langId + " where event_id=? order by date asc";
        if (isInvertLang != 0) {
            query = "select event_statuses.*,  users.surname || ' ' || users.name as name " + "from event_statuses left join users on itb_id=user_id and id_lang=" + langId + " where event_id=? order by date asc";
        }
        Cursor c = db.rawQuery(query, new String[]{event_id});

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            try {
                o.put("status_id", c.getString(c.getColumnIndex("status_id")));
                o.put("user_id", c.getString(c.getColumnIndex("user_id")));
                o.put("user", c.isNull(c.getColumnIndex("name")) ? "&nbsp;" : c.getString(c.getColumnIndex("name")));
                o.put("date", c.getString(c.getColumnIndex("date")));
                o.put("is_system", c.getString(c.getColumnIndex("is_system")));
                j.put(c.getString(c.getColumnIndex("id")), o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return j;
    }

    // true when every event of the project has status 2
    private boolean checkProjectIsDone(String project_id) {
        // An event with a null status counts as its own distinct value. A project with no events
        // returns no rows. Both cases give false.
        Cursor c = db.rawQuery("select distinct(status_id) from events where id in (select event_id from projects_events where project_id=?)", new String[]{project_id});
        if (c.getCount() == 1) {
            c.moveToNext();
            // getInt reads a null status as 0, so such a lone value never counts as done.
            if (c.getInt(0) == 2) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * The event must exist, because the first cursor is read without a row check. itb_id stays
     * null when the event's account has no row.
     */
    public void changeStatusEvent(String event_id, String status_id, String StartDate, String StartTime, String EndTime) {
        Cursor c = db.rawQuery("select account_id from events where id=?", new String[]{event_id});
        c.moveToNext();
        String account_id = c.getString(0);
        c.close();
        c = db.rawQuery("select itb_id from accounts where id=?", new String[]{account_id});
        String itb_id = null;
        if (c.getCount() > 0) {
            c.moveToNext();
            itb_id = c.getString(0);
        }
        c.close();

        c = db.rawQuery("select project_id from projects_events where event_id=? order by id desc limit 1", new String[]{event_id});
        if (c.getCount() > 0) {
            c.moveToNext();
            String status = "1";
            if (checkProjectIsDone(c.getString(0)))
                status = "2";

            // This runs before the event row is updated, so the project is judged by the event's
            // previous status. It is set to 1 unless that old state already counts as done. The
            // check after the update may still raise it to 2.
            db.execSQL("update projects set status_id=" + status + " where id=?", new Object[]{c.getString(0)});
        }
        c.close();

        boolean add_to_vw = true;
        ContentValues values = new ContentValues();
        if (status_id.equals("4")) {
            c = db.rawQuery("select start, status_id from events where id=?", new String[]{event_id});
            c.moveToNext();
            String event_date = c.getString(0);
            String status__id = c.getString(1);
            c.close();
            // Same-day case: the stored start text contains StartDate. Only the times move, and
            // the method returns early, so the project re-check below is skipped.
            if (event_date.contains(StartDate)) {
                values.put("start", StartDate + " " + StartTime + ":00");
                values.put("end", StartDate + " " + EndTime + ":00");

                // Assumes a status-1 event has at least one status-1 history row. With none,
                // getString on the empty cursor throws.
                if (status__id != null && status__id.equals("1")) {// clear the status and drop its last status 1 entry
                    values.putNull("status_id");
                    c = db.rawQuery("select id from event_statuses where event_id=? and status_id=1 order by id desc", new String[]{event_id});
                    c.moveToNext();
                    String id_status = c.getString(0);
                    c.close();
                    db.delete("event_statuses", "id=?", new String[]{id_status});
                } else {
                    values.put("status_id", status_id);
                    String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
                    ContentValues values2 = new ContentValues();
                    values2.put("event_id", event_id);
                    values2.put("status_id", status_id);
                    values2.put("user_id", itb_id);
                    values2.put("date", act_date);
                    db.insert("event_statuses", null, values2);
                }
                db.update("events", values, "id=?", new String[]{event_id});
                setNotSync(event_id);
                return;
            } else {
                // Other-day case: status 4 is written to the event only if it was never recorded
                // before. A history row is still added below, because add_to_vw stays true.
                c = db.rawQuery("select * from event_statuses where event_id=? and status_id=4", new String[]{event_id});
                if (c.getCount() == 0)
                    values.put("status_id", status_id);
                c.close();
            }
        } else {
            values.put("status_id", status_id);
            if (status_id.equals("2")) {

                // add_to_vw is cleared so the generic history row below is not added on top of
                // these two.
                if (StartTime != null) {// record a status 1 entry at the start time and the new status at the end time

                    add_to_vw = false;
                    // The date part is today's date, not StartDate. StartTime "09:15" becomes
                    // "<today> 09:15:00".
                    String _act_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    ContentValues v = new ContentValues();
                    v.put("event_id", event_id);
                    v.put("status_id", 1);
                    v.put("user_id", itb_id);
                    v.put("date", _act_date + " " + StartTime + ":00");
                    db.insert("event_statuses", null, v);

                    v = new ContentValues();
                    v.put("event_id", event_id);
                    v.put("status_id", status_id);
                    v.put("user_id", itb_id);
                    v.put("date", _act_date + " " + EndTime + ":00");
                    db.insert("event_statuses", null, v);
                }
            }
        }
        // StartTime and EndTime are expected whenever StartDate is given. Each gets ":00"
        // appended, so "14:30" is stored as "14:30:00".
        if (StartDate != null) {
            values.put("start", StartDate + " " + StartTime + ":00");
            values.put("end", StartDate + " " + EndTime + ":00");
        }
        db.update("events", values, "id=?", new String[]{event_id});
        if (add_to_vw == true) {
            String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
            ContentValues v = new ContentValues();
            v.put("event_id", event_id);
            v.put("status_id", status_id);
            v.put("user_id", itb_id);
            v.put("date", act_date);
            db.insert("event_statuses", null, v);
        }

        // This check runs after the update, so it sees the new status. It can only raise the
        // project to 2 and never lowers it.
        c = db.rawQuery("select project_id from projects_events where event_id=? order by id desc limit 1", new String[]{event_id});
        if (c.getCount() > 0) {
            c.moveToNext();
            if (checkProjectIsDone(c.getString(0)))
                db.execSQL("update projects set status_id=2 where id=?", new Object[]{c.getString(0)});

        }
        c.close();

        setNotSync(event_id);
    }

    public boolean saveProject(String json_project) {

        try {
            JSONObject j = new JSONObject(json_project);
            // The literal string "null" marks a new project, which is created with no explicit
            // owner.
            if (j.getString("id").equals("null")) {
                return _addProject(json_project, null);
            } else {
                String project_id = j.getString("id");
                Cursor c = db.rawQuery("select * from projects where id=?", new String[]{project_id});
                // An id with no matching row changes nothing and returns false.
                if (c.getCount() == 0) {
                    c.close();
                    return false;
                }
                c.moveToNext();
                ContentValues values = new ContentValues();
                values.put("title", j.getString("title"));
                values.put("description", j.getString("description"));
                // Only a date is expected. "yyyy-MM-dd" is stored as "yyyy-MM-dd 00:00:00".
                values.put("start", j.getString("start") + " 00:00:00");
                values.put("end", j.getString("end") + " 00:00:00");
                values.put("importance_id", j.getString("importance_id"));
                // A missing key clears the column rather than keeping its old value.
                if (j.has("moderator_user_id"))
                    values.put("moderator_user_id", j.getString("moderator_user_id"));
                else
                    values.putNull("moderator_user_id");
                if (j.has("is_private"))
                    values.put("is_private", j.getString("is_private"));
                else
                    values.putNull("is_private");
                // not_sync is set only for a project in an account other than "1" that belongs to
                // the current accountId and has no is_private key.
                if (!c.getString(c.getColumnIndex("account_id")).equals("1") && c.getString(c.getColumnIndex("account_id")).equals(accountId) && !j.has("is_private"))
                    values.put("not_sync", 1);
                db.update("projects", values, "id=?", new String[]{project_id});

                // An empty string leaves the links untouched. Any other value replaces all links
                // of the project. rel_task is a JSON object whose values each carry rel_event_id.
                if (!j.getString("rel_task").isEmpty()) {
                    db.delete("projects_events", "project_id=?", new String[]{project_id});
                    boolean has_new = false;
                    JSONObject oj = new JSONObject(j.getString("rel_task").toString());
                    for (Iterator<String> iter = oj.keys(); iter.hasNext(); ) {
                        String oj_key = iter.next();
                        JSONObject oj2 = new JSONObject(oj.get(oj_key).toString());
                        ContentValues values2 = new ContentValues();
                        values2.put("project_id", project_id);
                        values2.put("event_id", oj2.getString("rel_event_id"));
                        db.insert("projects_events", null, values2);
                        if (oj2.has("isNew"))
                            has_new = true;
                    }
                    // c holds the row as read before the update above, so this tests the project's
                    // previous status.
                    if (oj.length() > 0 && has_new == true) {
                        // new tasks reopen a project with status 2 or 4
                        if (c.getInt(c.getColumnIndex("status_id")) == 2
                                || c.getInt(c.getColumnIndex("status_id")) == 4)
                            db.execSQL("update projects set status_id=1 where id=?", new Object[]{project_id});
                    }
                }
                // An empty string keeps the existing user links. "[]" removes them all.
                if (!j.getString("rel_users").isEmpty()) {
                    db.delete("projects_users", "project_id=?", new String[]{project_id});
                    JSONArray a = new JSONArray(j.getString("rel_users").toString());
                    for (int i = 0; i < a.length(); i++) {
                        ContentValues values2 = new ContentValues();
                        values2.put("project_id", project_id);
                        values2.put("user_id", a.getString(i));
                        db.insert("projects_users", null, values2);
                    }
                }
                if (j.has("status_id")) {
                    db.execSQL("update projects set status_id=? where id=?", new Object[]{j.getString("status_id"), project_id});
                    // Status 3 sends open events to 9, and status 4 sends them to 7. Each change
                    // is logged in event_statuses.
                    if (j.getInt("status_id") == 3) {// open events of the project get status 9
                        // "Open" here means a null status or any status outside 2, 3, 8 and 9.
                        Cursor c2 = db.rawQuery("select id from events where id in (select event_id from projects_events where project_id=?) and (status_id not in (2,3,8,9) or status_id is null) ", new String[]{project_id});
                        while (c2.moveToNext()) {
                            db.execSQL("update events set status_id=9 where id=?", new Object[]{c2.getString(0)});
                            ContentValues values2 = new ContentValues();
                            values2.put("event_id", c2.getString(0));
                            values2.put("status_id", 9);
                            String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
                            values2.put("date", act_date);
                            // The author is the itb_id field, not the itb_id of the project's
                            // account.
                            values2.put("user_id", itb_id);
                            db.insert("event_statuses", null, values2);
                        }
                        c2.close();
                    } else if (j.getInt("status_id") == 4) {// open events of the project get status 7
                        Cursor c2 = db.rawQuery("select id from events where id in (select event_id from projects_events where project_id=?) and (status_id not in (2,3,8,9) or status_id is null) ", new String[]{project_id});
                        while (c2.moveToNext()) {
                            db.execSQL("update events set status_id=7 where id=?", new Object[]{c2.getString(0)});
                            ContentValues values2 = new ContentValues();
                            values2.put("event_id", c2.getString(0));
                            values2.put("status_id", 7);
                            String act_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
                            values2.put("date", act_date);
                            values2.put("user_id", itb_id);
                            db.insert("event_statuses", null, values2);
                        }
                        c2.close();
                    }
                }
                c.close();
            }
            // No transaction wraps these writes. If a JSONException occurs midway, earlier writes
            // stay and false is returned.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean _addProject(String json_project, String ownerUser) {

        try {
            JSONObject j = new JSONObject(json_project);
            ContentValues values = new ContentValues();
            // Without selectAccount the project goes to account "1". Such a project is never
            // marked not_sync and gets no owner from an account row.
            if (!j.has("selectAccount"))
                j.put("selectAccount", "1");
            values.put("account_id", j.getString("selectAccount"));
            if (!j.has("is_private") && !j.getString("selectAccount").equals("1"))
                values.put("not_sync", 1);
            values.put("title", j.getString("title"));
            values.put("description", j.getString("description"));
            values.put("start", j.getString("start") + " 00:00:00");
            values.put("end", j.getString("end") + " 00:00:00");
            values.put("importance_id", j.getString("importance_id"));
            if (j.has("is_private"))
                values.put("is_private", j.getString("is_private"));
            if (j.has("moderator_user_id"))
                values.put("moderator_user_id", j.getString("moderator_user_id"));
            // owner_user_id and initiator_user_id are always set to the same value.
            if (ownerUser == null) {
                if (!j.getString("selectAccount").equals("1")) {
                    Cursor account_ = db.rawQuery("select itb_id from accounts where id=?", new String[]{j.getString("selectAccount")});
                    if (account_.getCount() > 0) {
                        account_.moveToNext();
                        values.put("owner_user_id", account_.getString(0));
                        values.put("initiator_user_id", account_.getString(0));
                    }
                    account_.close();
                }
            } else {
                values.put("owner_user_id", ownerUser);
                values.put("initiator_user_id", ownerUser);
            }

            // row_id, the new project's id, is used for both link tables below.
            long row_id = db.insert("projects", null, values);
            if (!j.getString("rel_users").isEmpty()) {
                JSONArray a = new JSONArray(j.getString("rel_users").toString());
                for (int i = 0; i < a.length(); i++) {
                    ContentValues values2 = new ContentValues();
                    values2.put("project_id", row_id);
                    values2.put("user_id", a.getString(i));
                    db.insert("projects_users", null, values2);
                }
            }
            if (!j.getString("rel_task").isEmpty()) {
                JSONObject oj2 = new JSONObject(j.getString("rel_task").toString());
                for (Iterator<String> iter = oj2.keys(); iter.hasNext(); ) {
                    String oj_key = iter.next();
                    JSONObject oj = new JSONObject(oj2.get(oj_key).toString());
                    ContentValues values2 = new ContentValues();
                    values2.put("project_id", row_id);
                    values2.put("event_id", oj.getString("rel_event_id"));
                    db.insert("projects_events", null, values2);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
