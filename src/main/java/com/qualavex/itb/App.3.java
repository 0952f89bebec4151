package com.qualavex.itb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores calendar events in local SQLite tables: events plus the event_* child tables keyed by
 * event_id. Account id "1" is the local account and is never flagged not_sync. Rows that share a
 * repeat_id form a series, and the head row's repeat_id equals its own id.
 */
public class App {

    public List<uriAtt> attUploadUriARR;
    /**
     * accountId is compared with each event's account_id to decide on not_sync. itb_id becomes the
     * owner or initiator of new events. token is sent with the HTTP removal fallback.
     */
    public String accountId, itb_id, token;

    /**
     * Must be set before removeEvents runs, because equals is called on it. "lite" makes removal
     * purely local.
     */
    public String type;
    private SQLiteDatabase db;

    /**
     * Updates an existing event from a JSON post, or creates one when id is the string "null".
     * Returns false for an unknown id or any JSONException. No transaction wraps these steps, so
     * writes made before a parse failure remain.
     */
    public boolean saveEvent(String eventPost) {
        try {
            JSONObject post = new JSONObject(eventPost);
            if (post.getString("id").equals("null")) {
                return this.addEvent(eventPost);
            }
            // An unknown id returns false before anything is written.
            Cursor cursor = db.rawQuery("select * from events where id=?", new String[]{post.getString("id")});
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToNext();

            ContentValues cv = new ContentValues();
            cv.put("title", post.getString("title"));
            cv.put("description", post.getString("description"));
            cv.put("start", post.getString("start_date")+" "+post.getString("start_time")+":00");
            // The end time is built on start_date, so an event always ends on the day it starts.
            // For example, end_time "18:00" gives "<start_date> 18:00:00".
            cv.put("end", post.getString("start_date")+" "+post.getString("end_time")+":00");
            cv.put("importance_id", post.getString("importance_id"));
            cv.put("allDay", post.getString("allDay"));
            cv.put("type_id", post.getString("type_id"));
            if (post.has("is_private")){
                cv.put("is_private", post.getString("is_private"));
            }
            else{
                cv.putNull("is_private");
            }

            // not_sync is set only when the row belongs to a non-local account, that account is
            // the current accountId, and the post has no is_private.
            if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && !post.has("is_private")) {
                    cv.put("not_sync", 1);
                }
            }

            // repeat_type other than "no" marks a row that belongs to a series. save_repeat_method
            // "1" detaches this occurrence, and any other value edits the whole series.
            if (!cursor.getString(cursor.getColumnIndex("repeat_type")).equals("no")) {
                if (post.getString("save_repeat_method").equals("1")) {
                    //остальные повторы привязываем к первому оставшемуся
                    if (cursor.getString(cursor.getColumnIndex("id")).equals(cursor.getString(cursor.getColumnIndex("repeat_id")))) {//текущая карточка была первоначальной
                        String sql = "select id from events where repeat_id=? and status_id is null and is_archive is null order by id asc";
                        Cursor repeat = db.rawQuery(sql, new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        String firstId = null;
                        while (repeat.moveToNext()) {
                            if(!post.getString("id").equals(repeat.getString(0))) {
                                if(firstId == null) {
                                    firstId = repeat.getString(0);
                                }
                                ContentValues cv1 = new ContentValues();
                                cv1.put("repeat_id", firstId);
                                if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                                    if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && !post.has("is_private")) {
                                        cv1.put("not_sync", 1);
                                    }
                                }
                                db.update("events", cv1, "id=?", new String[]{repeat.getString(0)});
                            }

                        }
                        repeat.close();
                    }
                    // Detaches the edited row, which becomes a standalone event.
                    cv.putNull("repeat_id");
                    cv.put("repeat_type", "no");
                    //events_rel
                    if (!post.getString("rel_task").isEmpty()) {
                        db.delete("event_rel", "event_id=?", new String[]{post.getString("id")});
                        db.delete("event_rel", "rel_event_id=?", new String[]{post.getString("id")});
                        JSONObject jso = new JSONObject(post.getString("rel_task"));
                        Iterator<?> keys = jso.keys();
                        while( keys.hasNext() ) {
                            String key = (String)keys.next();
                            JSONObject p = new JSONObject(jso.get(key).toString());
                            ContentValues cv1 = new ContentValues();
                            cv1.put("event_id", p.getString("event_id"));
                            cv1.put("rel_event_id", p.getString("rel_event_id"));
                            db.insert("event_rel", null, cv1);
                        }
                    }
                    // Replaces the whole user list. An empty string keeps the current list, while
                    // "[]" clears it.
                    if (!post.getString("rel_users").isEmpty()) {
                        db.delete("event_users", "event_id=?", new String[]{post.getString("id")});
                        JSONArray array = new JSONArray(post.getString("rel_users"));

                        for (int i = 0; i < array.length(); i++) {
                            ContentValues cv1 = new ContentValues();
                            cv1.put("event_id", post.getString("id"));
                            cv1.put("user_id", array.getString(i));
                            db.insert("event_users", null, cv1);
                        }
                    }
                    if (!post.getString("rel_participants").isEmpty()) {
                        db.delete("event_participants", "event_id=?", new String[]{post.getString("id")});
                        JSONArray array = new JSONArray(post.getString("rel_participants"));
                        for (int i = 0; i < array.length(); i++) {
                            ContentValues cv1 = new ContentValues();
                            cv1.put("event_id", post.getString("id"));
                            cv1.put("crm_id", array.getString(i));
                            db.insert("event_participants", null, cv1);
                        }
                    }
                }
                else { //save_repeat method = all
                    // Title, description and importance go to every row of the series, including
                    // closed and archived ones.
                    ContentValues cv1 = new ContentValues();
                    cv1.put("title", post.getString("title"));
                    cv1.put("description", post.getString("description"));
                    cv1.put("importance_id", post.getString("importance_id"));
                    if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                        if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId)) {
                            cv1.put("not_sync", 1);
                        }
                    }
                    db.update("events", cv1, "repeat_id=?", new String[]{cursor.getString(cursor.getColumnIndex("repeat_id"))});

                    // Each occurrence keeps its own date and only takes the new times. This
                    // assumes every stored start holds a space between date and time. Otherwise
                    // indexOf returns -1, and substring throws an exception that the JSONException
                    // handler does not catch.
                    Cursor c = db.rawQuery("select id, start, end from events where repeat_id=?", new String[]{cursor.getString(cursor.getColumnIndex("repeat_id"))});
                    while (c.moveToNext()) {
                        String id = c.getString(0);
                        ContentValues cv2 = new ContentValues();
                        String dateTime = c.getString(1);
                        String date = dateTime.substring(0, dateTime.indexOf(" "));

                        cv2.put("start", date + " " + post.getString("start_time") + ":00");
                        cv2.put("end",  date + " " +  post.getString("end_time") + ":00");

                        db.update("events", cv2, "id=?", new String[]{id});

                        //users
                        if (!post.getString("rel_users").isEmpty()) {
                            db.delete("event_users", "event_id=?", new String[]{id});
                            JSONArray array = new JSONArray(post.getString("rel_users"));

                            for (int i = 0; i < array.length(); i++) {
                                ContentValues cv3 = new ContentValues();
                                cv3.put("event_id", id);
                                cv3.put("user_id", array.getString(i));
                                db.insert("event_users", null, cv3);
                            }
                        }
                        if (!post.getString("rel_participants").isEmpty()) {
                            db.delete("event_participants", "event_id=?", new String[]{id});
                            JSONArray array = new JSONArray(post.getString("rel_participants"));
                            for (int i = 0; i < array.length(); i++) {
                                ContentValues cv3 = new ContentValues();
                                cv3.put("event_id", id);
                                cv3.put("crm_id", array.getString(i));
                                db.insert("event_participants", null, cv3);
                            }
                        }
                    }
                }
            }
            else {
                if (!post.getString("rel_task").isEmpty()) {
                    db.delete("event_rel", "event_id=?", new String[]{post.getString("id")});
                    db.delete("event_rel", "rel_event_id=?", new String[]{post.getString("id")});
                    JSONObject jso = new JSONObject(post.getString("rel_task"));
                    Iterator<?> keys = jso.keys();
                    while( keys.hasNext() ) {
                        String key = (String)keys.next();
                        JSONObject p = new JSONObject(jso.get(key).toString());
                        ContentValues cv1 = new ContentValues();
                        cv1.put("event_id", p.getString("event_id"));
                        cv1.put("rel_event_id", p.getString("rel_event_id"));
                        db.insert("event_rel", null, cv1);
                    }
                }
                //users
                if (!post.getString("rel_users").isEmpty()) {
                    db.delete("event_users", "event_id=?", new String[]{post.getString("id")});
                    JSONArray array = new JSONArray(post.getString("rel_users"));

                    for (int i = 0; i < array.length(); i++) {
                        ContentValues cv1 = new ContentValues();
                        cv1.put("event_id", post.getString("id"));
                        cv1.put("user_id", array.getString(i));
                        db.insert("event_users", null, cv1);
                    }
                }
                if (!post.getString("rel_participants").isEmpty()) {
                    db.delete("event_participants", "event_id=?", new String[] { post.getString("id") });
                    JSONArray array = new JSONArray(post.getString("rel_participants"));
                    for (int i = 0; i < array.length(); i++) {
                        ContentValues cv1 = new ContentValues();
                        cv1.put("event_id", post.getString("id"));
                        cv1.put("crm_id", array.getString(i));
                        db.insert("event_participants", null, cv1);
                    }
                }
            }

            // Runs after the series loop. In "all" mode the edited row therefore takes the posted
            // start_date, while the other rows keep their own dates.
            db.update("events", cv, "id=?", new String[]{post.getString("id")});
            ContentValues cv2 = new ContentValues();
            cv2.put("event_id", post.getString("id"));
            cv2.put("is_notify", post.getString("is_notify"));
            cv2.put("time_start_on", post.getString("notify_time_start_on"));
            cv2.put("time_end_on", post.getString("notify_time_end_on"));
            String timestart = post.getString("notify_time_start_date")+" "+post.getString("notify_time_start_time");
            // 19 is the length of "yyyy-MM-dd HH:mm:ss". A time of "HH:mm" gives 16 characters,
            // and adding ":00" brings it to 19.
            if ((timestart.length() < 19)) {
                timestart += ":00";
            }
            cv2.put("time_start", timestart);
            String timeEnd = post.getString("notify_time_end_date")+" "+post.getString("notify_time_end_time");
            if ((timeEnd.length() < 19)) {
                timeEnd += ":00";
            }
            cv2.put("time_end", timeEnd);
            // Inserts a bare event_notify row when none exists, so that the update below always
            // has a row to change.
            Cursor c_notify = db.rawQuery("select id from event_notify where event_id=?", new String[]{post.getString("id")});
            if (c_notify.getCount() == 0){
                ContentValues cvAdd = new ContentValues();
                cvAdd.put("event_id", post.getString("id"));
                db.insert("event_notify", null, cvAdd);
            }
            c_notify.close();
            db.update("event_notify", cv2, "event_id=?", new String[]{post.getString("id")});

            //attach
            JSONObject at = new JSONObject(post.getString("attach"));
            at.put("event_id", post.getString("id"));
            attApply(at.toString());
            // The pending upload list is cleared only after attApply has used it.
            attUploadUriARR = new ArrayList<>();
            cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * owner_users is a JSON array. Each owner gets a separate assigned copy, and their results are
     * ignored, so true is returned. An empty array creates a single event owned by the current
     * user.
     */
    public boolean addEvent(String str_event) {
        try {
            JSONObject post = new JSONObject(str_event);
            JSONArray array = new JSONArray(post.getString("owner_users"));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    _addEvent(str_event, array.getString(i));
                }
                return true;
            }
            else {
                return _addEvent(str_event, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts one event row with its status, notify, relation and attachment rows. owner_id is
     * null for the user's own event and set for an assignment.
     */
    private boolean _addEvent(String str_event, String owner_id) {
        try {
            JSONObject post = new JSONObject(str_event);
            ContentValues cv = new ContentValues();
            if (!post.has("selectAccount")) {
                post.put("selectAccount", "1");//local
            }
            cv.put("account_id", post.getString("selectAccount"));

            // A new event on a non-local account is flagged for sync unless it is private.
            if (!post.has("is_private") && !post.getString("selectAccount").equals("1")) {
                cv.put("not_sync", 1);
            }
            cv.put("title", post.getString("title"));
            cv.put("description", post.getString("description"));
            cv.put("start", post.getString("start_date")+" "+post.getString("start_time")+":00");
            cv.put("end", post.getString("start_date")+" "+post.getString("end_time")+":00");
            cv.put("allDay", post.getString("allDay"));
            cv.put("repeat_type", post.getString("repeat_method"));
            cv.put("importance_id", post.getString("importance_id"));
            cv.put("type_id", post.getString("type_id"));

            if (post.has("is_private")){
                cv.put("is_private", post.getString("is_private"));
            }
            String owner_id_str = itb_id;
            if(owner_id == null) {

                // Owner falls back to the account's itb_id when itb_id is empty. For the local
                // account, or an unknown account, owner_user_id stays unset and owner_id_str may
                // be null.
                if (!TextUtils.isEmpty(owner_id_str)) {
                    cv.put("owner_user_id", owner_id_str);
                }
                else {//если владелец еще не авторизован в ITB
                    if(!post.getString("selectAccount").equals("1")) {
                        Cursor cursor = db.rawQuery("select itb_id from accounts where id=?", new String[]{post.getString("selectAccount")});
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            owner_id_str = cursor.getString(0);
                            cv.put("owner_user_id", owner_id_str);
                        }
                        cursor.close();
                    }
                }
            }
            else {
                // For an assignment, the listed owner receives the event and the current itb_id is
                // recorded as initiator.
                cv.put("owner_user_id", owner_id);
                cv.put("initiator_user_id", owner_id_str);
                cv.put("is_assignment", 1);
            }

            // Status "1" replaces start with the current minute, and status "2" replaces end with
            // it. The pattern writes literal "00" seconds, using the device's default time zone.
            if (post.has("status_id")) {
                cv.put("status_id", post.getString("status_id"));
                Calendar c = new GregorianCalendar();
                String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
                if(post.getString("status_id").equals("1")) {
                    cv.put("start", formatted);
                }
                if(post.getString("status_id").equals("2")) {
                    cv.put("end", formatted);
                }
            }
            // SQLiteDatabase.insert returns -1 on failure. That -1 would then be written as
            // repeat_id and event_id below.
            long last_id = db.insert("events", null, cv);

            // A series head points repeat_id at itself.
            if (!post.getString("repeat_method").equals("no")) {
                ContentValues cv2 = new ContentValues();
                cv2.put("repeat_id", last_id);
                db.update("events", cv2, "id=?", new String[]{String.valueOf(last_id)});
            }
            ContentValues cv3 = new ContentValues();
            cv3.put("event_id", last_id);
            // This is the owner, or the initiator for an assignment, and may be null.
            cv3.put("user_id", owner_id_str);
            String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
            cv3.put("date", formatted);
            if (post.has("status_id")) {
                cv3.put("status_id", post.getString("status_id"));
            }
            db.insert("event_statuses", null, cv3);
            if (!post.getString("attach").isEmpty()) {
                JSONObject at = new JSONObject(post.getString("attach"));
                at.put("event_id", last_id);
                attApply(at.toString());
            }
            if (!post.getString("rel_users").isEmpty()) {
                JSONArray array = new JSONArray(post.getString("rel_users"));

                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("event_id", last_id);
                    cv2.put("user_id", array.getString(i));
                    db.insert("event_users", null, cv2);
                }
            }
            if (!post.getString("rel_participants").isEmpty()) {
                JSONArray array = new JSONArray(post.getString("rel_participants"));
                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("event_id", last_id);
                    cv2.put("crm_id", array.getString(i));
                    db.insert("event_participants", null, cv2);
                }
            }
            //events_rel
            if (!post.getString("rel_task").isEmpty()) {
                JSONObject jso = new JSONObject(post.getString("rel_task"));
                Iterator<?> keys = jso.keys();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    JSONObject p = new JSONObject(jso.get(key).toString());
                    ContentValues cv2 = new ContentValues();
                    cv2.put("event_id", last_id);
                    // Unlike saveEvent, event_id is always the new row here. Only rel_event_id is
                    // taken from each entry.
                    cv2.put("rel_event_id", p.getString("rel_event_id"));
                    db.insert("event_rel", null, cv2);
                }
            }
            //event notify
            ContentValues cv2 = new ContentValues();
            cv2.put("event_id", last_id);
            cv2.put("user_id", owner_id_str);
            cv2.put("is_notify", post.getString("is_notify"));
            cv2.put("time_start_on", post.getString("notify_time_start_on"));
            cv2.put("time_end_on", post.getString("notify_time_end_on"));
            // Seconds are always appended here, so the notify times must arrive as "HH:mm".
            cv2.put("time_start", post.getString("notify_time_start_date")+" "+post.getString("notify_time_start_time")+":00");
            cv2.put("time_end", post.getString("notify_time_end_date")+" "+post.getString("notify_time_end_time")+":00");
            db.insert("event_notify", null, cv2);
            // Runs last, so the head row and its relations already exist under last_id.
            if (!post.getString("repeat_method").equals("no")) {
                post.put("repeat_id", last_id);
                insert_repetitive_events(post, last_id, post.getString("selectAccount"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * In "lite" mode every id is removed locally and the input array text is returned. Otherwise
     * the method always returns null.
     */
    public String removeEvents(String events) {
        JSONArray ids = new JSONArray();
        try {
            JSONArray array = new JSONArray(events);
            if(type.equals("lite")) {
                for (int i = 0; i < array.length(); i++) {
                    this.removeEvent(array.getString(i), "");
                    ids.put(array.getString(i));
                }
                return array.toString() ;
            }
            JSONArray toServer = new JSONArray();
            JSONArray localServer = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Ids that have an itb id go into localServer and are removed through the server.
                // Ids without one go into toServer and are removed here directly.
                String itbId = getItbId_by_Id(array.getString(i));
                if(itbId != null) {
                    localServer.put(itbId);
                }
                else {
                    toServer.put(array.getString(i));
                }
            }
            for (int i = 0; i < toServer.length(); i++) {
                this.removeEvent(toServer.getString(i), "");
            }
            if(localServer.length() > 0) {
                JSONObject data = new JSONObject();
                data.put("ids", localServer);
                // When the socket send succeeds, local removal of those events is left to whatever
                // answers it. On the HTTP fallback, the reply lists the itb ids to remove locally.
                // The ids are sent as JSON array text.
                if(!sendToSocket("removeEventsFromApp", data)) {
                    Request request = new Request();
                    String res = request.get(AppActivity.URL_API + "apptask/default/remove-events-from-app", "token=" + token + "&ids=" + localServer.toString());
                    // An empty or failed HTTP reply aborts the method, but the events without an
                    // itb id are already removed.
                    if (res == null || res.isEmpty()) {
                        return null;
                    }
                    JSONArray array1 = new JSONArray(res);
                    for (int i = 0; i < array1.length(); i++) {
                        this.removeEvent(getId_by_ItbId(array1.getString(i)), "");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null ;
    }

    /**
     * method "" means "1", which acts on this event only, while "2" acts on its whole series.
     * Returns false only for an unknown id, and any other method value still returns true.
     * Archived rows are deleted outright, and other rows are archived.
     */
    public boolean removeEvent(String event_id, String method) {
        Cursor cursor = this.db.rawQuery("select * from events where id=? limit 1", new String[]{String.valueOf(event_id)});
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        cursor.moveToNext();
        // String.valueOf turns a NULL column into "null", so a never-archived row takes the
        // archive branch below.
        if (String.valueOf(cursor.getString(cursor.getColumnIndex("is_archive"))).equals("1")){
            if (method.equals("")) {
                method = "1";
            }
            if (method.equals("1")) {
                // Attachment paths are read before their rows are deleted. Child tables are
                // cleared before the events row.
                Cursor c = this.db.rawQuery("select location from event_attachments where event_id=?", new String[]{event_id});
                while (c.moveToNext()) {
                    File file = new File(c.getString(0));
                    file.delete();
                }
                c.close();
                this.db.delete("event_attachments", "event_id=?", new String[]{event_id});
                this.db.delete("event_comments", "event_id=?", new String[]{event_id});
                this.db.delete("event_notify", "event_id=?", new String[]{event_id});
                this.db.delete("event_rel", "event_id=?", new String[]{event_id});
                this.db.delete("event_statuses", "event_id=?", new String[]{event_id});
                this.db.delete("event_users", "event_id=?", new String[]{event_id});
                this.db.delete("event_participants", "event_id=?", new String[]{event_id});
                this.db.delete("events", "id=?", new String[]{event_id});
            }
            if (method.equals("2")) {
                // Deletes every row of the series, whatever its status or archive flag.
                Cursor c1 = this.db.rawQuery("select * from events where repeat_id=?", new String[]{cursor.getString(cursor.getColumnIndex("repeat_id"))});
                while (c1.moveToNext()) {
                    Cursor c = this.db.rawQuery("select location from event_attachments where event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    while (c.moveToNext()) {
                        File file = new File(c.getString(0));
                        file.delete();
                    }
                    c.close();
                    this.db.delete("event_attachments", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_comments", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_notify", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_rel", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_statuses", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_users", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("event_participants", "event_id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                    this.db.delete("events", "id=?", new String[]{c1.getString(c1.getColumnIndex("id"))});
                }
                c1.close();
            }
        }
        else {
            // Relations are dropped in both directions, whichever method is used.
            this.db.delete("event_rel", "event_id=? or rel_event_id=?", new String[]{event_id, event_id});
            if (method.equals("")){
                method = "1";
            }
            if (method.equals("1")) {
                ContentValues cv = new ContentValues();
                if (cursor.getString(cursor.getColumnIndex("id")).equals(event_id)) {//текущая карточка была первоначальной
                    // This query finds rows only when this event is the series head, because it
                    // matches repeat_id against this id. Re-pointing works as in saveEvent.
                    String sql = "select id from events where repeat_id=? and status_id is null and is_archive is null order by id asc";
                    Cursor repeat = db.rawQuery(sql, new String[]{event_id});
                    String firstId = null;
                    while (repeat.moveToNext()) {
                        if(!event_id.equals(repeat.getString(0))) {
                            if(firstId == null) {
                                firstId = repeat.getString(0);
                            }
                            ContentValues cv1 = new ContentValues();
                            cv1.put("repeat_id", firstId);
                            if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                                if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && cursor.isNull(cursor.getColumnIndex("is_private"))) {
                                    cv1.put("not_sync", 1);
                                }
                            }
                            db.update("events", cv1, "id=?", new String[]{repeat.getString(0)});
                        }

                    }
                    repeat.close();
                }
                cv.putNull("repeat_id");
                cv.put("repeat_type", "no");
                cv.put("is_archive", 1);
                if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                    if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && cursor.isNull(cursor.getColumnIndex("is_private"))) {
                        cv.put("not_sync", 1);
                    }
                }
                this.db.update("events", cv, "id=?", new String[]{event_id});
            }
            if (method.equals("2")) {
                ContentValues cv = new ContentValues();
                cv.put("is_archive", 1);
                if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                    if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && cursor.isNull(cursor.getColumnIndex("is_private"))) {
                        cv.put("not_sync", 1);
                    }
                }
                // Open occurrences are archived first and keep their repeat_id. A later call with
                // "2" on an archived row can then delete them together.
                this.db.update("events", cv, "repeat_id=? and status_id is null and is_archive is null", new String[]{cursor.getString(cursor.getColumnIndex("repeat_id"))});
                ContentValues cv1 = new ContentValues();
                // Occurrences that are not archived, and that carry a status, are detached here.
                // This stores an empty string rather than NULL, so "repeat_id is null" does not
                // match them.
                cv1.put("repeat_id", "");
                cv1.put("repeat_type", "no");
                if (!cursor.getString(cursor.getColumnIndex("account_id")).equals("1")) {
                    if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && cursor.isNull(cursor.getColumnIndex("is_private"))) {
                        cv1.put("not_sync", 1);
                    }
                }
                this.db.update("events", cv1, "repeat_id=? and is_archive is null", new String[]{cursor.getString(cursor.getColumnIndex("repeat_id"))});
            }
        }
        cursor.close();
        return true;
    }

}
