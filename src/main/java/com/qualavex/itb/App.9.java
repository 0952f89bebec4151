package com.qualavex.itb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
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

    private Context mContext;

    private SQLiteDatabase db;

    public String type;
    public String accountId;
    public String itb_id;
    public Integer notify_sound_on;
    int idNotif;

    ProgressDialog pd;

    /**
     * Upserts one server event by its itb_id and rebuilds its child tables, then raises an alert.
     * Any JSONException stops the method at that point, and rows already written before it stay in
     * the database.
     */
    private void syncEvent_FromServer(JSONObject event_obj_s, String account_id) {
        try {

            Cursor _cursor = db.rawQuery("select id from events where itb_id=?", new String[] { event_obj_s.getString("id") });
            // 0 means no local row matched the itb_id and a new one is inserted. A matching row
            // keeps its local id and its account_id.
            long event_id = 0;
            if(_cursor.getCount()>0){
                _cursor.moveToNext();
                event_id = _cursor.getLong(0);
            }
            _cursor.close();

            ContentValues event_new = new ContentValues();
            event_new.put("itb_id", event_obj_s.getString("id"));
            event_new.put("title", event_obj_s.getString("title"));
            event_new.put("description", event_obj_s.getString("description"));
            event_new.put("start", event_obj_s.getString("start"));
            event_new.put("end", event_obj_s.getString("end"));
            event_new.put("allDay", event_obj_s.getString("allDay"));

            event_new.put("repeat_type", event_obj_s.getString("repeat_type"));

            event_new.put("importance_id", event_obj_s.getString("importance_id"));
            event_new.put("type_id", event_obj_s.getString("type_id"));
            event_new.put("owner_user_id", event_obj_s.getString("owner_user_id"));

            // Android's org.json getString turns a JSON null into the text "null", so this
            // comparison is how a null from the server is detected. A literal string "null" is
            // treated the same way.
            if(event_obj_s.getString("is_private").equals("null"))
                event_new.putNull("is_private");
            else event_new.put("is_private", event_obj_s.getString("is_private"));

            if(event_obj_s.getString("status_id").equals("null"))
                event_new.putNull("status_id");
            else event_new.put("status_id", event_obj_s.getString("status_id"));

            if(event_obj_s.getString("is_archive").equals("null"))
                event_new.putNull("is_archive");
            else event_new.put("is_archive", event_obj_s.getString("is_archive"));

            // A null repeat_id is cleared here. A non-null one is left out of this write and is
            // resolved to a local id only after the row exists.
            if(event_obj_s.getString("repeat_id").equals("null"))
                event_new.putNull("repeat_id");

            if(event_id==0) {
                event_new.put("account_id", account_id);
                event_id = db.insert("events", null, event_new);
            }
            else // update
            {
                db.update("events", event_new, "id=?", new String[] { String.valueOf(event_id) });
            }

            // repeat_id comes as a server id and is stored as the local id
            if(!event_obj_s.getString("repeat_id").equals("null")) {
                ContentValues event_update = new ContentValues();
                event_update.put("repeat_id", getId_by_ItbId(event_obj_s.getString("repeat_id")));
                db.update("events", event_update, "id=?", new String[] { String.valueOf(event_id) });
            }

            // Each child section is replaced wholesale, delete first and then reinsert, but only
            // when its key is present. A missing key leaves the stored rows untouched, and an
            // empty array clears them.
            if(event_obj_s.has("statuses")) {
                db.delete("event_statuses", "event_id=" + event_id, null);
                JSONArray tasks = event_obj_s.getJSONArray("statuses");
                // status_id carries across iterations. An entry whose status_id is null inherits
                // the last non-null value from an earlier entry, and entries before the first
                // non-null one are stored with a null status.
                String status_id = null;
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task_obj_s = tasks.getJSONObject(i);

                    if(!task_obj_s.getString("status_id").equals("null"))
                        status_id = task_obj_s.getString("status_id"); //current status;

                    ContentValues statuses = new ContentValues();
                    statuses.put("event_id", event_id);
                    if(!task_obj_s.isNull("user_id"))
                        statuses.put("user_id", task_obj_s.getString("user_id"));
                    else statuses.put("is_system", 1); // system
                    // Dates shorter than 19 characters get ":00" appended once, so "YYYY-MM-DD
                    // HH:MM" (16 characters) becomes the 19-character "YYYY-MM-DD HH:MM:SS" form.
                    // Lengths of 17 or 18 still get the suffix and end up longer than 19.
                    statuses.put("date", task_obj_s.getString("date") +  ((task_obj_s.getString("date").length() < 19) ? ":00" : ""));
                    statuses.put("status_id", status_id);

                    db.insert("event_statuses", null, statuses);
                }
            }

            // A notification key that is present but null keeps the existing event_notify row,
            // unlike the other sections, where presence alone triggers the delete.
            if(event_obj_s.has("notification") && !event_obj_s.isNull("notification")) {
                db.delete("event_notify", "event_id=" + event_id, null);
                JSONObject notification_json_obj = event_obj_s.getJSONObject("notification");
                ContentValues notification = new ContentValues();
                notification.put("event_id", event_id);
                notification.put("user_id", notification_json_obj.getString("user_id"));
                notification.put("is_notify", notification_json_obj.getString("notify_popup_on"));
                notification.put("time_start_on", notification_json_obj.getString("notify_popup_before_start_on"));
                notification.put("time_end_on", notification_json_obj.getString("notify_popup_before_end_on"));

                if(!notification_json_obj.isNull("notify_popup_before_start_date"))
                    notification.put("time_start", notification_json_obj.getString("notify_popup_before_start_date") + " " + notification_json_obj.getString("notify_popup_before_start_time"));
                if(!notification_json_obj.isNull("notify_popup_before_end_date"))
                    notification.put("time_end", notification_json_obj.getString("notify_popup_before_end_date") + " " + notification_json_obj.getString("notify_popup_before_end_time"));

                db.insert("event_notify", null, notification);
            }

            if(event_obj_s.has("attachments")) {
                db.delete("event_attachments", "event_id=" + event_id, null);
                JSONArray attachments_arr = event_obj_s.getJSONArray("attachments");
                for (int i = 0; i < attachments_arr.length(); i++) {
                    JSONObject json_obj = attachments_arr.getJSONObject(i);
                    ContentValues attachment = new ContentValues();
                    attachment.put("attachment_id", json_obj.getString("id"));
                    attachment.put("event_id", event_id);
                    attachment.put("location", json_obj.getString("href"));
                    attachment.put("type", json_obj.getString("type"));
                    attachment.put("name", json_obj.getString("title"));

                    db.insert("event_attachments", null, attachment);
                }
            }

            if(event_obj_s.has("rel_task")) {
                db.delete("event_rel", "event_id=" + event_id, null);
                // An empty collection arrives as the JSON array "[]" rather than an object, and
                // getJSONObject would throw on it. The check skips parsing but still leaves the
                // delete above in effect, so the event ends up with no relations.
                if (!event_obj_s.getString("rel_task").equals("[]")) {

                    JSONObject rel_task_json_obj = event_obj_s.getJSONObject("rel_task");
                    Iterator<String> iter = rel_task_json_obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        Cursor _RelEvent_cursor = db.rawQuery("select id from events where itb_id=?", new String[] { key });
                        // Only related events that already exist locally are linked. Keys for
                        // events not yet synced are silently skipped, so the link appears only
                        // after a later sync of this event.
                        if(_RelEvent_cursor.getCount()>0) {
                            _RelEvent_cursor.moveToNext();

                            ContentValues event = new ContentValues();
                            event.put("event_id", event_id);
                            event.put("rel_event_id", _RelEvent_cursor.getString(0));

                            db.insert("event_rel", null, event);
                        }
                        _RelEvent_cursor.close();
                    }
                }
            }

            if(event_obj_s.has("rel_users")) {
                db.delete("event_users", "event_id=" + event_id, null);
                JSONArray rel_users_arr = event_obj_s.getJSONArray("rel_users");
                for (int i = 0; i < rel_users_arr.length(); i++) {
                    ContentValues event = new ContentValues();
                    event.put("event_id", event_id);
                    event.put("user_id", rel_users_arr.getString(i));
                    db.insert("event_users", null, event);
                }
            }

            if(event_obj_s.has("participants")) {
                db.delete("event_participants", "event_id=" + event_id, null);
                if (!event_obj_s.getString("participants").equals("[]")) {

                    JSONObject participants_json_obj = event_obj_s.getJSONObject("participants");
                    Iterator<String> iter = participants_json_obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        ContentValues event = new ContentValues();
                        event.put("event_id", event_id);
                        event.put("crm_id", key);
                        db.insert("event_participants", null, event);
                    }
                }
            }

            if(event_obj_s.has("comments")) {
                db.delete("event_comments", "event_id=" + event_id, null);
                JSONArray comments_arr = event_obj_s.getJSONArray("comments");
                for (int i = 0; i < comments_arr.length(); i++) {
                    JSONObject comment_obj_s = comments_arr.getJSONObject(i);
                    ContentValues _comment = new ContentValues();
                    _comment.put("event_id", event_id);
                    if (comment_obj_s.getString("user_id").equals("null")) _comment.putNull("user_id");
                    else
                        _comment.put("user_id", comment_obj_s.getString("user_id"));
                    // Keeps the first 19 characters, the date and time down to seconds, so the
                    // stored form matches the ":00"-padded status dates.
                    _comment.put("date", comment_obj_s.getString("date").substring(0,19));
                    _comment.put("text", comment_obj_s.getString("text"));

                    db.insert("event_comments", null, _comment);
                }
            }

            String text = getMessagesByCode("alertUpdateEvent").replace("<TEXT>", event_obj_s.getString("title") + " (" + event_obj_s.getString("start") + ")");
            String data = "openevent:" + event_id;

            alertUpdateEvent(text, data, String.valueOf(event_id));

            // The spoken text leaves out the start date that the notification text carries.
            text = getMessagesByCode("alertUpdateEvent").replace("<TEXT>", event_obj_s.getString("title")); // For TTS
            speak(text);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upsert-and-rebuild pattern as syncEvent_FromServer, applied to projects. The events and
     * users link tables are replaced only when their keys are present.
     */
    private void syncProject_FromServer(JSONObject project_obj_s, String account_id) {
        try {
            Cursor _cursor = db.rawQuery("select id from projects where itb_id=?", new String[] { project_obj_s.getString("id") });
            long project_id = 0;
            if(_cursor.getCount()>0){
                _cursor.moveToNext();
                project_id = _cursor.getLong(0);
            }
            _cursor.close();

            ContentValues project_new = new ContentValues();
            project_new.put("itb_id", project_obj_s.getString("id"));
            project_new.put("title", project_obj_s.getString("title"));
            project_new.put("description", project_obj_s.getString("description"));
            project_new.put("start", project_obj_s.getString("start"));
            project_new.put("end", project_obj_s.getString("end"));

            project_new.put("importance_id", project_obj_s.getString("importance_id"));
            project_new.put("moderator_user_id", project_obj_s.getString("moderator_user_id"));
            project_new.put("owner_user_id", project_obj_s.getString("owner_user_id"));

            if(project_obj_s.getString("is_private").equals("null")) // = null
                project_new.putNull("is_private");
            else project_new.put("is_private", project_obj_s.getString("is_private"));

            if(project_obj_s.getString("status_id").equals("null")) // = null
                project_new.putNull("status_id");
            else project_new.put("status_id", project_obj_s.getString("status_id"));

            if(project_obj_s.getString("is_archive").equals("null")) // = null
                project_new.putNull("is_archive");
            else project_new.put("is_archive", project_obj_s.getString("is_archive"));

            if(project_id==0) {
                project_new.put("account_id", account_id);
                project_id = db.insert("projects", null, project_new);
            }
            else // update
            {
                db.update("projects", project_new, "id=?", new String[] { String.valueOf(project_id) });
            }

            if(project_obj_s.has("events")) {
                db.delete("projects_events", "project_id=" + project_id, null);
                JSONArray rel_events_arr = project_obj_s.getJSONArray("events");
                for (int i = 0; i < rel_events_arr.length(); i++) {
                    ContentValues tmp_obj = new ContentValues();
                    tmp_obj.put("project_id", project_id);
                    // Server event ids are mapped to local ids before linking, so this relies on
                    // those events having been synced first.
                    tmp_obj.put("event_id", getId_by_ItbId(rel_events_arr.getString(i)));
                    db.insert("projects_events", null, tmp_obj);
                }
            }

            if(project_obj_s.has("users")){
                db.delete("projects_users", "project_id=" + project_id, null);
                JSONArray rel_users_arr = project_obj_s.getJSONArray("users");
                for (int i = 0; i < rel_users_arr.length(); i++) {
                    ContentValues tmp_obj = new ContentValues();
                    tmp_obj.put("project_id", project_id);
                    tmp_obj.put("user_id", rel_users_arr.getString(i));
                    db.insert("projects_users", null, tmp_obj);
                }
            }

            // Alert
            String text = getMessagesByCode("alertUpdateProject").replace("<TEXT>", project_obj_s.getString("title") + " (" + project_obj_s.getString("start").substring(0,10) + ")");
            String data = "openproject:" + project_id;

            alertUpdateEvent(text, data, String.valueOf(project_id));

            text = getMessagesByCode("alertUpdateProject").replace("<TEXT>", project_obj_s.getString("title")); // For TTS
            speak(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The system notification is only sent on Android 10 (API 29) and above, while the log entry
     * and bell run on every version. idNotif is incremented so each alert gets its own id instead
     * of replacing the previous notification.
     */
    void alertUpdateEvent(String text, String data, String params) {
        //NOTIFICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendNotification(idNotif++, text, "", data, notify_sound_on == 0);
        }
        //LOGS
        saveLogs(text, params);
        //Bell
        setBell();
    }

    /**
     * Seeds the default calendar settings for the current year: weekends, empty holidays and
     * working days, and two working intervals, 09:00–13:00 and 14:00–18:00. It inserts four rows
     * and never checks whether they already exist.
     */
    void setSettingsAccount(Long account_id) {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        ContentValues setting = new ContentValues();
        setting.put("account_id", account_id);
        setting.put("year", year);
        setting.put("key", "weekendDays");
        setting.put("value", "[\"5\",\"6\"]");
        db.insert("settings", null, setting);

        setting = new ContentValues();
        setting.put("account_id", account_id);
        setting.put("year", year);
        setting.put("key", "holidays");
        setting.put("value", "{}");
        db.insert("settings", null, setting);

        setting = new ContentValues();
        setting.put("account_id", account_id);
        setting.put("year", year);
        setting.put("key", "workingDays");
        setting.put("value", "{}");
        db.insert("settings", null, setting);

        setting = new ContentValues();
        setting.put("account_id", account_id);
        setting.put("year", year);
        setting.put("key", "workingTime");
        setting.put("value", "[[\"09:00\",\"13:00\"],[\"14:00\",\"18:00\"]]");
        db.insert("settings", null, setting);
    }

    public void importData(Uri uri) {

        // The only file-type check: ".itb" may appear anywhere in the encoded path, not just at
        // the end.
        if(!uri.getEncodedPath().contains(".itb")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(getMessagesByCode("titleAlertError")).setMessage(getMessagesByCode("messageAlertErrorNotTypeFile"))
                    .setCancelable(false)
                    .setPositiveButton(getMessagesByCode("btnOk"), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            adb.show();

        }
        else {

            try {
                // The copy is named by time of day only, so two imports within the same second
                // write to the same file.
                String file = mContext.getFilesDir() + "/import_" + new SimpleDateFormat("HH.mm.ss").format(new Date()) + ".itb";
                String line;
                byte[] buffer = new byte[1024];
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream ins = mContext.getContentResolver().openInputStream(uri);
                    int length = 0;
                    while ((length = ins.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    fos.close();
                } catch (Exception e) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setTitle(getMessagesByCode("titleAlertExport")).setMessage(getMessagesByCode("messageAlertNotReadFile"))
                            .setCancelable(false)
                            .setNegativeButton(getMessagesByCode("btnOk"), new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    adb.show();
                    return;
                }
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(new File(file)));
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so the decrypted input is the file
                    // content with its line breaks removed.
                    text.append(line);
                }
                br.close();

                File _f = new File(file);
                // The temporary copy is removed before decryption, so it is gone whether or not
                // decryption succeeds.
                if (_f.exists()) _f.delete();

                String txt = Crypter.decrypt(text.toString());
                // A null result from decrypt is treated as an unreadable file and stops the import
                // before any parsing.
                if (txt == null) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setTitle(getMessagesByCode("messageAlertErrorNotTypeFile")).setMessage(getMessagesByCode("messageAlertNotReadFile"))
                            .setCancelable(false)
                            .setNegativeButton(getMessagesByCode("btnOk"), new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    adb.show();
                    return;
                }
                final JSONArray event_arr = new JSONArray(txt);
                String msgError = "";
                // indexes of events that are not in the database yet
                final List<Integer> newIndexes = new ArrayList<>();
                for (int i = 0; i < event_arr.length(); i++) {
                    JSONObject json_obj = event_arr.getJSONObject(i);

                    // Duplicates are detected by exact title and description equality against all
                    // local events, whatever their account. Matching events are listed in the
                    // message and skipped.
                    String query = "select * from events where title=? and description=?";
                    Cursor c = db.rawQuery(query, new String[] { json_obj.getString("title"), json_obj.getString("description") });

                    if (c.getCount() > 0)
                        msgError += "`" + json_obj.getString("title") + "`\n";
                    else newIndexes.add(i);
                    c.close();

                }
                if (newIndexes.size() == 0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setTitle(getMessagesByCode("titleAlertImport")).setMessage(getMessagesByCode("messageAlertAllRecordsAlready"))
                            .setCancelable(false)
                            .setPositiveButton(getMessagesByCode("btnOk"), new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    adb.show();
                    return;
                }
                String alertMsg = getMessagesByCode("messageAlertImportCountRecords").replace("<COUNT>", String.valueOf(newIndexes.size()));
                if (!msgError.isEmpty())
                    alertMsg = getMessagesByCode("messageAlertAllRecordsExist").replace("<LIST>", msgError) + "\n\n" + alertMsg;
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(getMessagesByCode("titleAlertImport")).setMessage(alertMsg)
                        .setCancelable(false)
                        .setPositiveButton(getMessagesByCode("btnContinue"), new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        //Progress
                                        pd = new ProgressDialog(mContext);
                                        pd.setTitle(getMessagesByCode("titleAlertImport"));
                                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        pd.setMax(newIndexes.size());
                                        pd.setIndeterminate(false);
                                        pd.setCancelable(false);
                                        pd.show();
                                        // The inserts run off the UI thread. Progress is advanced
                                        // before each save, so the bar reaches its maximum as the
                                        // last event starts saving.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    for (int i = 0; i < newIndexes.size(); i++) {
                                                        pd.incrementProgressBy(1);
                                                        saveImportData(event_arr.getJSONObject(newIndexes.get(i)));
                                                    }
                                                    // Listeners registered for "AppBroadcast" learn that
                                                    // the import finished through the action extra.
                                                    Intent intent = new Intent("AppBroadcast");
                                                    intent.putExtra("action", "SEND_ALERT_IMPORT");
                                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                                    pd.dismiss();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                }).setNegativeButton(getMessagesByCode("Cancel"), new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                });
                adb.show();

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException jsonException) {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(getMessagesByCode("titleAlertImport")).setMessage(getMessagesByCode("messageAlertErrorNotTypeFile"))
                        .setCancelable(false)
                        .setNegativeButton(getMessagesByCode("btnOk"), new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                adb.show();
            }
        }
    }

    /**
     * The "limit 1" query still reports every column name when the table is empty, because column
     * names come from the statement rather than from the rows. tableName is concatenated into the
     * SQL, and the callers here only pass fixed table names.
     */
    public List getTableColumns(String tableName) {
        String query = "select * from " + tableName + " limit 1";
        Cursor c = db.rawQuery(query, null);
        return new ArrayList<>(Arrays.asList(c.getColumnNames()));
    }

    /**
     * Inserts one imported event as a new local record. Only keys that match an existing events
     * column are copied, so unknown fields in the file are dropped.
     */
    private void saveImportData(JSONObject event_obj_s) {

        List<String> columns = getTableColumns("events");
        try {
            ContentValues event_new = new ContentValues();
            Iterator<String> iter = event_obj_s.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                if (!columns.contains(key))
                    continue;
                event_new.put(key, event_obj_s.getString(key));
            }

            // These are set after the copy loop so they override the file's values: a fresh local
            // id, the current account, and no link to any server record.
            event_new.putNull("id");
            event_new.put("account_id", accountId);
            event_new.putNull("itb_id");
            event_new.putNull("prev_itb_id");
            // Imported events are owned by the current user when itb_id is set, and are otherwise
            // stored with no owner.
            if (!TextUtils.isEmpty(itb_id))
                event_new.put("owner_user_id", itb_id);
            else event_new.putNull("owner_user_id");
            long event_id = db.insert("events", null, event_new);

            if(event_obj_s.has("comments"))
                saveImportDataToTable(event_obj_s.getJSONArray("comments"), event_id, "event_comments");
            if(event_obj_s.has("statuses"))
                saveImportDataToTable(event_obj_s.getJSONArray("statuses"), event_id, "event_statuses");
            // Import expects notification as an array, while server sync reads it as an object. If
            // getJSONArray throws here, the remaining sections are skipped, but the event row
            // already inserted stays.
            if(event_obj_s.has("notification"))
                saveImportDataToTable(event_obj_s.getJSONArray("notification"), event_id, "event_notify");
            if(event_obj_s.has("attachments"))
                saveImportDataToTable(event_obj_s.getJSONArray("attachments"), event_id, "event_attachments");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each object in data_arr into table as a new row under event_id, keeping only keys
     * that match the table's columns.
     */
    private void saveImportDataToTable(JSONArray data_arr, long event_id, String table) {
        List<String> columns = getTableColumns(table);
        try {
            for (int i = 0; i < data_arr.length(); i++) {
                JSONObject data_obj_s = data_arr.getJSONObject(i);
                ContentValues data = new ContentValues();
                Iterator<String> iter = data_obj_s.keys();
                while (iter.hasNext()) {
                    String key2 = iter.next();
                    if (!columns.contains(key2))
                        continue;
                    data.put(key2, data_obj_s.getString(key2));
                    // user_id is kept only for the "pro" type. For any other type it is cleared
                    // right after being copied.
                    if (key2.equals("user_id") && !type.equals("pro"))
                        data.putNull("user_id");
                }
                // The file's own id and event_id are overwritten, so child rows attach to the
                // newly inserted event rather than the one they came from.
                data.putNull("id");
                data.put("event_id", event_id);

                db.insert(table, null, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
