/*
 * Runs a background Android service that keeps a local SQLite calendar database in step with a
 * remote API and raises notifications for events. A five-second timer loads the active account's
 * language, type and token. Once per clock minute it starts a worker thread that fires due
 * reminders, asks App to move events and, for "pro" accounts, uploads unsynced events. "Pro"
 * accounts also poll the server on every tick for alerts and sync data. The database handle,
 * token, type, language and text templates are fields shared by the timer thread and the worker
 * threads. The hosting component is told about changes through the PendingIntent taken from the
 * start intent.
 */
package com.qualavex.itb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service, not bound. Its state lives in instance fields, so it is shared across repeated
 * start commands and survives them, and is lost only when the system destroys the instance.
 */
public class AppService extends Service {

    boolean timerInProcess = false;

    /**
     * Text templates for notifications, filled by getLangText from the messages table. Callers
     * substitute the placeholders <STATUS>, <TEXT> and <TIME> before sending. They stay empty
     * strings until an active account with a language is found.
     */
    String notifyChangeStatus = "";
    String notifyTextStartNow = "";
    String notifyTextStart = "";
    String notifyTextEnd = "";
    /**
     * Id handed to NotificationManager.notify. Callers increment it after sending, so each new
     * notification gets its own id instead of replacing the previous one on screen.
     */
    int idNotif = 1;

    Timer timerAction;
    /**
     * Minute of the hour (0–59) that the timer last acted on. It starts at 0, so if the service
     * starts during minute 00, the first tick sees no change and that minute's work is skipped.
     */
    int timerMin;
    DbHelper dbHelper;
    /**
     * Opened in onStartCommand and reassigned on every start command. The timer thread and the
     * per-minute worker threads all read this one field, and they test it for null before doing
     * database work.
     */
    SQLiteDatabase db;
    App myApp;
    /**
     * Base address for the API, replaced in onCreate before the timer is created. Endpoint paths
     * and query strings are appended to it directly.
     */
    String URL_API = "https://dev.calendar.example/";
    /**
     * Token, type and langId come from the active accounts row for this device in getLangText. A
     * type of "pro" turns on polling and uploading.
     */
    String token;
    String ANDROID_ID = null;
    String type = "";
    String langId = "";
    /**
     * Callback supplied by the component that starts the service. setBell, updateView and
     * updateLists send result codes 3, 4 and 5 through it, and do nothing while it is null.
     */
    PendingIntent pi;
    SharedPreferences sPref;
    boolean isSaveLogs = false;

    /**
     * Created in onStartCommand, so it is null if the service is destroyed before its first start
     * command. onDestroy checks for that case.
     */
    Logs log;

    @Override
    public void onCreate() {
        super.onCreate();
        // The base address must be set before initTimerAction below, because the timer's first
        // tick runs immediately.
        URL_API = "https://api.calendar.example/";
        // The device id serves both as the key for the accounts lookup and as the device_id query
        // parameter sent to the server.
        ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The timer starts before any database exists. Until onStartCommand sets db, ticks only
        // update timerMin, so a minute that changes in that gap loses its reminders.
        if (this.timerAction == null) {
            initTimerAction();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding. Clients can only start the service and receive updates
        // through the PendingIntent.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("my", "Служба запущена. onStartCommand startId=" + startId);

        // A null intent can arrive when the system restarts the service after killing it. In that
        // case the previous PendingIntent, if any, is kept rather than cleared.
        if (intent != null) {
            this.pi = intent.getParcelableExtra("pendingIntent");
        }

        log = new Logs(this, isSaveLogs);

        // create_db runs before open, and every start command builds a new helper and handle.
        // Worker threads that are still running keep using whichever handle the field held when
        // they read it.
        dbHelper = new DbHelper(getApplicationContext());
        dbHelper.create_db();
        db = dbHelper.open();
        myApp = new App(getApplicationContext());
        // App receives the device id and the same handle. Its moveEvent is called once per minute
        // from the timer's worker thread.
        myApp.init(ANDROID_ID, db);

        sPref = getSharedPreferences("itb", MODE_PRIVATE);

        // Normally the timer already exists from onCreate, so this only rebuilds it if it is
        // somehow missing.
        if (this.timerAction == null) {
            initTimerAction();
        }
        // Logs.save is called only on API 26 (O) and later, here and in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            log.save("Служба запущена. onStartCommand");
        }
        // Returns the base class default, which on current targets asks the system to restart the
        // service after it is killed, possibly with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d("my", "Служба остановлена. onDestroy");
        // Cancelling stops future ticks. Worker threads already started by a tick run on to
        // completion.
        if (this.timerAction != null) {
            this.timerAction.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (log != null) {
                log.save("Служба остановлена. onDestroy");
            }
        }
    }

    private void initTimerAction() {

        // Cancelling any previous timer first keeps two timers from ticking in parallel against
        // the same fields.
        if (this.timerAction != null) {
            this.timerAction.cancel();
        }
        this.timerAction = new Timer();
        // Ticks run one after another on the Timer's single thread, every 5000 ms from time zero.
        // A slow tick, such as a network poll waiting out its 30 s timeout, delays later ticks,
        // and fixed-rate scheduling then runs the missed ticks in quick succession.
        this.timerAction.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // При запуске
                if (db != null) {
                    // langId stays empty until an active account is found, so the account lookup
                    // is retried on every tick until one exists.
                    if (langId.isEmpty()) {
                        getLangText();
                    }
                }

                // Takes the minute field of the wall clock. For example, at 14:07:33 this gives 7.
                // It changes once per minute, so the block below runs roughly once a minute, up to
                // five seconds after the minute turns.
                int currentTimeMin = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
                if (timerMin != currentTimeMin) {
                    timerMin = currentTimeMin;
                    if (db != null) {
                        // The minute's work runs on a fresh thread, so reminders and uploads do
                        // not hold up the five-second poll below. The thread shares db and the
                        // other fields with the timer thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reminders are sent first. When App.moveEvent reports that it
                                // changed something, the host is signalled. Only then are local
                                // changes uploaded, and that happens only for "pro" accounts.
                                eventNotify();
                                if (myApp.moveEvent(false)) {
                                    setBell();
                                }
                                if (type.equals("pro")) {
                                    syncEventFromApp();
                                }
                            }
                        }).start();
                    }
                }

                if (db != null) {
                    if (!type.isEmpty() && type.equals("pro")) {
                        // Runs on the timer thread itself, so the poll blocks until the server
                        // answers or the request fails.
                        checkAction();
                    }
                }
            }
        }, 0, 5000);
    }

    private void checkAction() {

        // A null result means the request failed. An empty string means the server answered with
        // an empty body. Both skip processing.
        String dataJson = getDataFromServer();
        if (dataJson != null) {
            if (!dataJson.isEmpty()) {
                try {
                    // The body must be a JSON array of objects. Each object's keys are handled in
                    // turn: "alert" and "sync" are acted on, and any other key is ignored.
                    JSONArray resultDataJsonArray = new JSONArray(dataJson);
                    String alertText = "";
                    for (int i = 0; i < resultDataJsonArray.length(); i++) {
                        JSONObject action = resultDataJsonArray.getJSONObject(i);
                        Iterator<String> actionKeys = action.keys();
                        while (actionKeys.hasNext()) {
                            String key = actionKeys.next();
                            Object value = action.get(key);
                            if (key.equals("alert")) {
                                // The plain string form is kept as the alert text. If the value
                                // parses as an object, its "text" and "action" fields override it.
                                // A parse failure leaves the plain text and no action.
                                alertText = value.toString();
                                String action_text = "";
                                try {
                                    JSONObject valueJsonObject = new JSONObject(value.toString());
                                    if (valueJsonObject.has("text")) {
                                        alertText = valueJsonObject.getString("text");
                                    }
                                    if (valueJsonObject.has("action")) {
                                        action_text = valueJsonObject.getString("action");
                                    }
                                } catch (JSONException error) {
                                    // уведомление передано простым текстом
                                }
                                // The notification is shown only on API 29 (Q) and later, because
                                // sendNotification relies on Intent.setIdentifier. The id
                                // increment, log row and bell below happen on every version.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    sendNotification(idNotif, alertText, "", action_text);
                                }
                                idNotif++;
                                saveLogs(alertText);
                                setBell();
                            } else if (key.equals("sync")) {
                                // Unlike an alert, a sync value that is not a JSON object throws
                                // to the outer catch. The remaining actions and the final
                                // updateView are then skipped.
                                JSONObject valueJsonObject = new JSONObject(value.toString());
                                if (valueJsonObject.has("events")) {
                                    JSONArray events = valueJsonObject.getJSONArray("events");
                                    for (int e = 0; e < events.length(); e++) {
                                        // Each event is inserted or updated on its own. A broken
                                        // event is skipped inside syncEventsFromServer, and the
                                        // rest continue.
                                        syncEventsFromServer(events.getJSONObject(e));
                                    }
                                }
                                if (valueJsonObject.has("users")) {
                                    // The users table is replaced wholesale. Deleting its
                                    // sqlite_sequence row resets the AUTOINCREMENT counter, so the
                                    // new rows are numbered from 1 again.
                                    db.delete("users", "", null);
                                    db.delete("sqlite_sequence", "name='users'", null);
                                    JSONArray users = valueJsonObject.getJSONArray("users");
                                    for (int u = 0; u < users.length(); u++) {
                                        try {
                                            JSONObject user = users.getJSONObject(u);
                                            ContentValues cv = new ContentValues();
                                            cv.put("itb_id", user.getString("id"));
                                            cv.put("id_lang", user.getString("id_lang"));
                                            cv.put("email", user.getString("email"));
                                            cv.put("name", user.getString("name"));
                                            cv.put("surname", user.getString("surname"));
                                            cv.put("midname", user.getString("midname"));
                                            db.insert("users", null, cv);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Code 5 is sent only when a users list arrived, after all of
                                    // its rows are inserted.
                                    updateLists();
                                }
                                if (valueJsonObject.has("itb_id")) {
                                    // itb_id is the server's id for an event. Comments for a
                                    // server id that has no local event are ignored.
                                    Cursor eventsCursor = db.rawQuery("select id from events where itb_id=?", new String[]{valueJsonObject.getString("itb_id")});
                                    if (eventsCursor.getCount() > 0) {
                                        eventsCursor.moveToNext();
                                        if (valueJsonObject.has("comments")) {
                                            // The event's comments are replaced wholesale only
                                            // when the payload carries a "comments" key. Without
                                            // that key, the existing comments are left untouched.
                                            db.delete("event_comments", "event_id=" + eventsCursor.getString(0), null);
                                            JSONArray comments = valueJsonObject.getJSONArray("comments");
                                            for (int ei = 0; ei < comments.length(); ei++) {
                                                JSONObject comment = comments.getJSONObject(ei);
                                                ContentValues cv = new ContentValues();
                                                cv.put("event_id", eventsCursor.getString(0));
                                                // Android's JSONObject.getString turns a JSON null
                                                // into the text "null", so this comparison is how a
                                                // JSON null is stored as SQL NULL.
                                                if (comment.getString("user_id").equals("null")) {
                                                    cv.putNull("user_id");
                                                } else {
                                                    cv.put("user_id", comment.getString("user_id"));
                                                }
                                                // Keeps the first 19 characters, the length of
                                                // "yyyy-MM-dd HH:mm:ss", dropping any fraction or
                                                // zone suffix. A minute-precision value gets ":00".
                                                cv.put("date", comment.getString("date").substring(0, Math.min(19, comment.getString("date").length())) + (comment.getString("date").length() < 19 ? ":00" : ""));
                                                cv.put("text", comment.getString("text"));
                                                db.insert("event_comments", null, cv);
                                            }
                                        }
                                    }
                                    eventsCursor.close();
                                }
                            }
                        }
                    }
                    // Code 4 is sent once per poll after every action is processed, even when the
                    // array was empty.
                    updateView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts or updates one server event, keyed on its server id. It then replaces the child rows
     * for each section the payload carries. A missing required field throws JSONException: if that
     * happens before the write at the end of the field list, nothing changes. If it happens later,
     * the event row is saved and the child sections are only partly rewritten.
     */
    private void syncEventsFromServer(JSONObject event) {
        try {
            Cursor eventCursor = db.rawQuery("select id from events where itb_id=?", new String[]{event.getString("id")});
            // 0 means no local row yet.
            long eventId = 0;
            if (eventCursor.getCount() > 0) {
                eventCursor.moveToNext();
                eventId = eventCursor.getLong(0);
            }
            eventCursor.close();
            ContentValues newValues = new ContentValues();
            // Every one of these keys must be present, or getString throws and the event is
            // skipped.
            newValues.put("itb_id", event.getString("id"));
            newValues.put("title", event.getString("title"));
            newValues.put("description", event.getString("description"));
            newValues.put("start", event.getString("start"));
            newValues.put("end", event.getString("end"));
            newValues.put("allDay", event.getString("allDay"));
            newValues.put("repeat_type", event.getString("repeat_type"));
            newValues.put("importance_id", event.getString("importance_id"));
            newValues.put("type_id", event.getString("type_id"));
            newValues.put("owner_user_id", event.getString("owner_user_id"));
            // These four columns are nullable. A JSON null arrives as the text "null" and is
            // stored as SQL NULL.
            if (event.getString("is_private").equals("null")) {
                newValues.putNull("is_private");
            } else {
                newValues.put("is_private", event.getString("is_private"));
            }
            if (event.getString("status_id").equals("null")) {
                newValues.putNull("status_id");
            } else {
                newValues.put("status_id", event.getString("status_id"));
            }
            if (event.getString("is_archive").equals("null")) {
                newValues.putNull("is_archive");
            } else {
                newValues.put("is_archive", event.getString("is_archive"));
            }
            if (event.getString("repeat_id").equals("null")) {
                newValues.putNull("repeat_id");
            } else {
                newValues.put("repeat_id", event.getString("repeat_id"));
            }
            if (eventId == 0) {
                // The new local row id becomes the parent id for every child row written below.
                eventId = db.insert("events", null, newValues);
            } else {
                db.update("events", newValues, "id=?", new String[]{String.valueOf(eventId)});
            }

            if (event.has("statuses")) {
                // The status history is rebuilt from scratch. An entry with a null status_id
                // inherits the last non-null id seen before it. For example, ids 5, null, 6 are
                // stored as 5, 5, 6, and a leading null stays null.
                db.delete("event_statuses", "event_id=" + eventId, null);
                String lastStatusId = null;
                JSONArray statuses = event.getJSONArray("statuses");
                for (int s = 0; s < statuses.length(); s++) {
                    JSONObject status = statuses.getJSONObject(s);
                    if (!status.getString("status_id").equals("null")) {
                        lastStatusId = status.getString("status_id");
                    }
                    ContentValues valuesStatuses = new ContentValues();
                    valuesStatuses.put("event_id", eventId);
                    if (!status.isNull("user_id")) {
                        valuesStatuses.put("user_id", status.getString("user_id"));
                    }
                    // A shorter timestamp, such as a 16-character minute-precision value, gets
                    // ":00" appended. A longer one is stored as is, with no truncation.
                    valuesStatuses.put("date", status.getString("date") + (status.getString("date").length() < 19 ? ":00" : ""));
                    valuesStatuses.put("status_id", lastStatusId);
                    db.insert("event_statuses", null, valuesStatuses);
                }
            }

            if (event.has("notification")) {
                // There is at most one reminder row per event. Date and time are joined with a
                // space. eventNotify fires only when the joined text equals its "yyyy-MM-dd
                // HH:mm:00" string exactly.
                db.delete("event_notify", "event_id=" + eventId, null);
                JSONObject eventNotify = event.getJSONObject("notification");
                ContentValues notifyValues = new ContentValues();
                notifyValues.put("event_id", eventId);
                notifyValues.put("user_id", eventNotify.getString("user_id"));
                notifyValues.put("is_notify", eventNotify.getString("notify_popup_on"));
                notifyValues.put("time_start_on", eventNotify.getString("notify_popup_before_start_on"));
                notifyValues.put("time_end_on", eventNotify.getString("notify_popup_before_end_on"));
                // When the date is null, time_start or time_end is left unset, so that reminder
                // never matches.
                if (!eventNotify.isNull("notify_popup_before_start_date")) {
                    notifyValues.put("time_start", eventNotify.getString("notify_popup_before_start_date") + " " + eventNotify.getString("notify_popup_before_start_time"));
                }
                if (!eventNotify.isNull("notify_popup_before_end_date")) {
                    notifyValues.put("time_end", eventNotify.getString("notify_popup_before_end_date") + " " + eventNotify.getString("notify_popup_before_end_time"));
                }
                db.insert("event_notify", null, notifyValues);
            }

            if (event.has("attachments")) {
                db.delete("event_attachments", "event_id=" + eventId, null);
                JSONArray attachments = event.getJSONArray("attachments");
                for (int a = 0; a < attachments.length(); a++) {
                    JSONObject attachment = attachments.getJSONObject(a);
                    ContentValues newValuesAttachments = new ContentValues();
                    newValuesAttachments.put("attachment_id", attachment.getString("id"));
                    newValuesAttachments.put("event_id", eventId);
                    newValuesAttachments.put("location", attachment.getString("href"));
                    newValuesAttachments.put("type", attachment.getString("type"));
                    newValuesAttachments.put("name", attachment.getString("title"));
                    db.insert("event_attachments", null, newValuesAttachments);
                }
            }

            if (event.has("rel_task")) {
                db.delete("event_rel", "event_id=" + eventId, null);
                // An empty relation list arrives as the text "[]", which getJSONObject could not
                // read. Otherwise it is an object whose keys are server ids of related events.
                if (!event.getString("rel_task").equals("[]")) {
                    JSONObject objRelTask = event.getJSONObject("rel_task");
                    Iterator<String> keysRelTask = objRelTask.keys();

                    while (keysRelTask.hasNext()) {
                        String relEventId = keysRelTask.next();
                        Cursor relCursor = db.rawQuery("select id from events where itb_id=?", new String[]{relEventId});
                        // A related event that has no local row yet is skipped, so the relation is
                        // lost until the next sync of this event.
                        if (relCursor.getCount() > 0) {
                            relCursor.moveToNext();
                            ContentValues valuesRel = new ContentValues();
                            valuesRel.put("event_id", eventId);
                            valuesRel.put("rel_event_id", relCursor.getString(0));
                            db.insert("event_rel", null, valuesRel);
                            relCursor.close();
                        }
                    }
                }
            }

            if (event.has("rel_users")) {
                // The participant list is replaced by the array of user ids sent, and each id
                // becomes one row.
                db.delete("event_users", "event_id=" + eventId, null);
                JSONArray rel_users = event.getJSONArray("rel_users");
                for (int ru = 0; ru < rel_users.length(); ru++) {
                    ContentValues relUsersValues = new ContentValues();
                    relUsersValues.put("event_id", eventId);
                    relUsersValues.put("user_id", rel_users.getString(ru));
                    db.insert("event_users", null, relUsersValues);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Issues a POST with an empty body. Device id and token travel in the query string. It returns
     * the response body text, or null when the request or reading it fails.
     */
    private String getDataFromServer() {
        String dataString = "";
        // HttpRequest
        BasicHttpParams httpParameters = new BasicHttpParams();
        // The limit of 30000 ms applies to establishing the connection. It is set on the
        // parameters before the client is built.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(URL_API + "apptask/default/get-calendar-action?device_id=" + ANDROID_ID + "&token=" + token);
        try {
            HttpResponse response = httpclient.execute(httppost);
            dataString = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            dataString = null;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            dataString = null;
            e.printStackTrace();
        } catch (IOException e) {
            // Network failures give null without printing anything, so an offline device polls
            // every five seconds without log noise.
            dataString = null;
        }
        return dataString;
    }

    /*
            Отправить на сервер измененные события
     */
    private void syncEventFromApp() {
        // Uploads up to limitSync events marked not_sync=1, in id order, together with their
        // attachments that have not yet been uploaded. It then applies the server's answer: server
        // ids for the events, confirmed sync flags, and attachment ids and locations.
        JSONArray events = new JSONArray();
        JSONArray files = new JSONArray();

        String eventId = "";
        int limitSync = 10;
        // Each call takes at most 10 rows and runs once per minute, so a backlog of 25 changed
        // events needs three minutes to drain.
        Cursor eventsCursor = db.rawQuery("select id from events where not_sync=1 order by id asc limit " + limitSync, null);
        if (eventsCursor.getCount() == 0) {
            eventsCursor.close();
            return;
        }
        while (eventsCursor.moveToNext()) {
            eventId = eventsCursor.getString(0);
            JSONObject event = getEvent(eventId);
            events.put(event);

            // getAttachments keys the object by local attachment id. A NULL attachment_id column
            // drops that key from the JSON, so a missing key marks a file the server has not
            // received yet.
            if (event.has("attachments")) {
                JSONObject obj = null;
                try {
                    obj = event.getJSONObject("attachments");
                    Iterator<String> searchIds = obj.keys();
                    while (searchIds.hasNext()) {
                        String fileId = searchIds.next();
                        // Только файлы которые не переданы на сервер
                        if (!obj.getJSONObject(fileId).has("attachment_id")) {
                            files.put(obj.getJSONObject(fileId));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        eventsCursor.close();

        try {
            HttpsURLConnection conn;
            DataOutputStream dos;
            FileInputStream fileInputStream;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // Multipart framing: each part starts with "--*****" and CRLF, and the body ends with
            // "--*****--". The boundary must match the one declared in Content-Type.
            String boundary = "*****";
            int bufferSize;
            byte[] buffer;
            // Caps each read buffer at 4 MiB, which is 4194304 bytes.
            int maxBufferSize = (1024 * 1024) * 4;
            String url = URL_API + "apptask/default/sync-from-app?token=" + token;
            URL urlObj = new URL(url);
            conn = (HttpsURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Transfer-Encoding", "chunked");
            // Chunked streaming in 1024-byte chunks sends the body without knowing its length up
            // front and without buffering it all in memory.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());
            // The first part, named "data", carries the JSON array of event objects built above.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.write(events.toString().getBytes());
            dos.writeBytes(lineEnd);

            // Отправка файлов
            for (int f = 0; f < files.length(); f++) {
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // Each file part is named "file" followed by the local attachment id, so local id
                // 12 becomes "file12". The server reports results back under the same local ids.
                dos.writeBytes("Content-Disposition: form-data; name=\"file" + files.getJSONObject(f).getString("id") + "\";filename=\"" + files.getJSONObject(f).getString("name") + "\"" + lineEnd);
                dos.writeBytes(lineEnd);
                fileInputStream = new FileInputStream(new File(files.getJSONObject(f).getString("location")));
                // Each pass reads up to the bytes available, capped at 4 MiB. A 10 MiB file goes
                // out in passes of 4, 4 and 2 MiB. When available() reports 0, the read length is
                // 0, read returns 0 and the loop ends.
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                dos.writeBytes(lineEnd);
                fileInputStream.close();
            }
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);


            // Asking for the response code completes the request and waits for the server's reply.
            int status = conn.getResponseCode();
            conn.getResponseMessage();
            if (status == HttpURLConnection.HTTP_OK) {

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(in);
                String json = "";
                String line = null;
                while ((line = br.readLine()) != null) {
                    json += line;
                }

                // The reply object is parsed separately for each of its three sections. A section
                // that is absent or null is skipped.
                JSONObject result = new JSONObject(json);
                if (!result.isNull("events")) {
                    JSONObject events_result = result.getJSONObject("events");
                    Iterator<String> keysEventsResult = events_result.keys();
                    while (keysEventsResult.hasNext()) {
                        String key = keysEventsResult.next();
                        ContentValues newResultValues = new ContentValues();
                        // The key is the local event id and the value is the server id. Storing it
                        // in itb_id lets later pulls from the server find and update this local
                        // row.
                        newResultValues.put("itb_id", events_result.getString(key));
                        db.update("events", newResultValues, "id=?", new String[]{key});
                    }
                }

                JSONObject result_event_sync = new JSONObject(json);
                if (!result_event_sync.isNull("sync")) {
                    JSONObject sync_result = result_event_sync.getJSONObject("sync");
                    Iterator<String> keysSyncResult = sync_result.keys();
                    while (keysSyncResult.hasNext()) {
                        String key = keysSyncResult.next();
                        // Only events the server confirms with "1" leave the upload queue. The
                        // others stay marked not_sync and are sent again the next minute.
                        if (sync_result.getString(key).equals("1")) {
                            ContentValues newEventValues = new ContentValues();
                            newEventValues.putNull("not_sync");
                            db.update("events", newEventValues, "id=?", new String[]{key});
                        }
                    }
                }

                // Вернулять itb_id для все файлов
                JSONObject result_attachments = new JSONObject(json);
                if (result_attachments.has("attachments")) {
                    JSONObject attachments_result = result_attachments.getJSONObject("attachments");
                    Iterator<String> keysAttachmentsResult = attachments_result.keys();

                    while (keysAttachmentsResult.hasNext()) {
                        // id файла на устройстве
                        String key = keysAttachmentsResult.next();
                        // Удалить файл на устройстве если он больше не используется
                        Cursor fileCursor = db.rawQuery("select location from event_attachments where id=? and attachment_id is null", new String[]{key});
                        if (fileCursor.getCount() > 0) {
                            fileCursor.moveToNext();
                            File file = new File(fileCursor.getString(0));
                            file.delete();
                            fileCursor.close();
                        }

                        ContentValues newEventValues = new ContentValues();
                        newEventValues.put("attachment_id", attachments_result.getJSONObject(key).getString("id"));
                        newEventValues.put("location", attachments_result.getJSONObject(key).getString("location"));
                        db.update("event_attachments", newEventValues, "id=?", new String[]{key});
                    }
                }

                // Sent only after a 200 reply has been applied.
                updateView();

            }
            dos.flush();
            dos.close();

        } catch (Exception e) {
        }
    }

    /*
    Проверка каждый день
      переносить события в новый день
      с учётом выходных и нерабочих дней
     */

    private void __moveEvent(boolean is_dev) {
        String logText = "";
        if (new SimpleDateFormat("HH:mm").format(new Date()).equals("00:00") || is_dev) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
            // Settings are read for the current year only. Their values are JSON kept as text, and
            // defaults are filled in below when a key is missing.
            JSONObject settings = getSettings(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

            try {
                if (!settings.has("weekendDays")) {
                    settings.put("weekendDays", "[]");
                }
                if (!settings.has("holidays")) {
                    settings.put("holidays", "{}");
                }
                if (!settings.has("workingDays")) {
                    settings.put("workingDays", "{}");
                }
                String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                // The comparison is on text: any start whose "yyyy-MM-dd HH:mm:ss" value sorts
                // before today's "yyyy-MM-dd" belongs to an earlier day, while every start on
                // today sorts after it.
                String sql = "select * from events where (status_id not in (2, 9, 8) or status_id is null) and is_archive is null and (type_id=1 or type_id is null) and form_id is null and start < '" + currentDate + "' ";
                logText += "SQL: " + sql;

                Cursor cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    int statusId;
                    if (cursor.getString(cursor.getColumnIndex("repeat_type")).equals("no")) {
                        // Если Повторяемость события = Нет
                        // статус = Просрочен
                        // Переносить не нужно
                        statusId = 9;
                        ContentValues newEventValues = new ContentValues();
                        newEventValues.put("status_id", 9);
                        db.update("events", newEventValues, "id=?", new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                    } else {
                        String currentDateTime = dateFormat.format(new Date());

                        // The highest of statuses 4, 5 and 6 in the event's history picks the next
                        // one. No history gives 4, 4 gives 5, 5 gives 6, and 6 gives 9. So a
                        // repeating event is moved at most three times before it gets 9 like a
                        // one-off event.
                        Cursor statusCursor = db.rawQuery("select status_id from event_statuses where event_id = ? and status_id in (4,5,6)", new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        int lastStatusNum = 0;
                        while (statusCursor.moveToNext()) {
                            if (statusCursor.getInt(0) > lastStatusNum) {
                                lastStatusNum = statusCursor.getInt(0);
                            }
                        }
                        statusCursor.close();
                        if (lastStatusNum == 4) {
                            statusId = 5;
                        } else if (lastStatusNum == 5) {
                            statusId = 6;
                        } else if (lastStatusNum == 6) {
                            statusId = 9;
                        } else {
                            statusId = 4;
                        }

                        int target = 0;

                        // A private event always lands on today (offset 1). Other events step
                        // forward one day at a time until a day is not a weekend or holiday, or is
                        // listed in workingDays.
                        if (cursor.getInt(cursor.getColumnIndex("is_private")) == 1) {
                            target = 1;
                        } else {
                            // Спрашиваем таблицу settings
                            do {
                                target += 1;
                                calendar.setTime(dateFormat.parse(currentDateTime));
                                calendar.add(Calendar.DAY_OF_MONTH, (target - 1));
                                String currentDayNumDate = new SimpleDateFormat("MMdd").format(calendar.getTime());
                                int dayWeekNumAndroid = calendar.get(Calendar.DAY_OF_WEEK);
                                // Converts Calendar's Sunday=1 … Saturday=7 into Monday=0 …
                                // Sunday=6. For example, Saturday 7 becomes 5 and Sunday 1 becomes
                                // 6.
                                int dayWeekNum = dayWeekNumAndroid == 1 ? 6 : dayWeekNumAndroid - 2;
                                // weekendDays is matched as a substring of its text. With "[5,6]"
                                // on a Saturday, offsets 1 and 2 (Saturday and Sunday) are skipped
                                // and offset 3, Monday, is accepted. Holidays and workingDays are
                                // objects keyed by "MMdd".
                                if (!settings.getString("weekendDays").contains(String.valueOf(dayWeekNum)) && !(new JSONObject(settings.getString("holidays"))).has(currentDayNumDate)) {
                                    break;
                                }
                                // Если рабочий день
                                if ((new JSONObject(settings.getString("workingDays"))).has(currentDayNumDate)) {
                                    break;
                                }
                            } while (true);
                        }

                        // Keeps the original time of day, places it on today's date and then adds
                        // target-1 days. A start at 09:30 on an earlier day becomes 09:30 today,
                        // or 09:30 on a later working day.
                        calendar.setTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex("start"))));
                        calendar.setTime(dateFormat.parse(currentDate + " " + new SimpleDateFormat("HH:mm:00").format(calendar.getTime())));
                        calendar.add(Calendar.DAY_OF_MONTH, (target - 1));
                        String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(calendar.getTime());

                        // The pattern's literal ":00" must match the stored seconds. A stored
                        // value that does not parse throws ParseException, which ends the loop for
                        // every remaining event.
                        calendar.setTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex("end"))));
                        calendar.setTime(dateFormat.parse(currentDate + " " + new SimpleDateFormat("HH:mm:00").format(calendar.getTime())));
                        calendar.add(Calendar.DAY_OF_MONTH, (target - 1));
                        String endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(calendar.getTime());

                        ContentValues newEventValues = new ContentValues();
                        newEventValues.put("status_id", statusId);
                        newEventValues.put("start", startDate);
                        newEventValues.put("end", endDate);
                        db.update("events", newEventValues, "id=?", new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        // при переносе удаляем последнее состояние = Начато, если оно есть
                        Cursor startedCursor = db.rawQuery("select id from event_statuses where event_id = ? and status_id=1 order by id desc limit 1", new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                        if (startedCursor.getCount() > 0) {
                            startedCursor.moveToNext();
                            db.delete("event_statuses", "id=" + startedCursor.getString(0), null);
                        }
                        startedCursor.close();
                    }

                    // Every processed event, moved or not, gets a history row with its new status
                    // stamped at the current minute.
                    ContentValues valuesStatuses = new ContentValues();
                    valuesStatuses.put("event_id", cursor.getString(cursor.getColumnIndex("id")));
                    valuesStatuses.put("status_id", statusId);
                    valuesStatuses.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date()));
                    db.insert("event_statuses", null, valuesStatuses);

                    // Отправить уведомление
                    Cursor statusCursor = db.rawQuery("select name from list_statuses where id_lang='" + langId + "' and id=" + statusId, null);
                    statusCursor.moveToNext();
                    String statusName = statusCursor.getString(0);
                    statusCursor.close();
                    String title = notifyChangeStatus;
                    title = title.replace("<STATUS>", statusName);
                    title = title.replace("<TEXT>", cursor.getString(cursor.getColumnIndex("title")));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        sendNotification(idNotif, title, "", "");
                        idNotif++;
                    }
                    saveLogs(title);
                    setBell();

                }
                cursor.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                log.save("moveEvent\n" + logText);
            }
        }
    }



    /**
     * Runs once a minute. It sends start and end reminders whose stored time equals the current
     * minute exactly, then start-now alerts for events that begin this minute. A minute that is
     * skipped, for example while db is still null, loses its reminders for good.
     */
    private void eventNotify() {
        // Получить текущую даты и время
        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
        String sql = "select event_notify.*, events.status_id, events.title, events.start, events.end from event_notify left join events on events.id=event_id where is_notify=1 and (time_start_on=1 or time_end_on=1) and is_archive is null and (status_id is null or status_id in (1,4,5,6) ) and (time_start='" + currentDateTime + "' or time_end='" + currentDateTime + "')";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Время начала
            if (cursor.getInt(cursor.getColumnIndex("time_start_on")) == 1 &&
                    cursor.getString(cursor.getColumnIndex("time_start")).equals(currentDateTime)
                    && (cursor.isNull(cursor.getColumnIndex("status_id")) || cursor.getInt(cursor.getColumnIndex("status_id")) == 4 || cursor.getInt(cursor.getColumnIndex("status_id")) == 5 || cursor.getInt(cursor.getColumnIndex("status_id")) == 6)) {
                String title = notifyTextStart;
                title = title.replace("<TIME>", cursor.getString(cursor.getColumnIndex("start")));
                title = title.replace("<TEXT>", cursor.getString(cursor.getColumnIndex("title")));
                // The local event id is carried as the intent identifier, so tapping the
                // notification can open that event.
                String action = "openevent:" + cursor.getString(cursor.getColumnIndex("event_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif, title, "", action);
                    idNotif++;
                }
                saveLogs(title);
                setBell();
            }
            // Время окончания
            if (cursor.getInt(cursor.getColumnIndex("time_end_on")) == 1 &&
                    cursor.getString(cursor.getColumnIndex("time_end")).equals(currentDateTime)
                    && cursor.getInt(cursor.getColumnIndex("status_id")) == 1) {
                String title = notifyTextEnd;
                title = title.replaceAll("<TIME>", cursor.getString(cursor.getColumnIndex("end")));
                title = title.replace("<TEXT>", cursor.getString(cursor.getColumnIndex("title")));
                String action = "openevent:" + cursor.getString(cursor.getColumnIndex("event_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif, title, "", action);
                    idNotif++;
                }
                saveLogs(title);
                setBell();
            }
        }

        // Начало события на текщую минуту
        sql = "select event_notify.*, events.status_id, events.title, events.start from event_notify left join events on events.id=event_id where is_notify=1 and is_archive is null and (status_id is null or status_id in (1,4,5,6) ) and start='" + currentDateTime + "' ";
        Cursor cursorStartNow = db.rawQuery(sql, null);

        while (cursorStartNow.moveToNext()) {
            String title = notifyTextStartNow;
            title = title.replace("<TIME>", cursorStartNow.getString(cursorStartNow.getColumnIndex("start")));
            title = title.replace("<TEXT>", cursorStartNow.getString(cursorStartNow.getColumnIndex("title")));
            String action = "openevent:" + cursorStartNow.getString(cursorStartNow.getColumnIndex("event_id"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sendNotification(idNotif, title, "", action);
                idNotif++;
            }
            saveLogs(title);
            setBell();
        }
        cursorStartNow.close();

    }

    /**
     * Signals the host through the PendingIntent with result code 3 after a notification is sent.
     * updateView uses code 4 after data changes and updateLists uses code 5 after the users table
     * is replaced. With no PendingIntent, nothing is sent.
     */
    private void setBell() {
        if (this.pi != null) {
            try {
                this.pi.send(this, 3, new Intent());
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateView() {
        if (this.pi != null) {
            try {
                this.pi.send(this, 4, new Intent());
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateLists() {
        if (this.pi != null) {
            try {
                this.pi.send(this, 5, new Intent());
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every column of every row to logcat, leaving the cursor after the last row. Closing
     * the cursor is left to the caller.
     */
    private void printDb(Cursor cursor) {
        List<String> columnsName = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        while (cursor.moveToNext()) {
            for (int i = 0; i < columnsName.size(); i++) {
                Log.d("my", "\r\n" + columnsName.get(i) + " > " + cursor.getString(cursor.getColumnIndex(columnsName.get(i))));
            }
            Log.d("my", "\r\n--------------");
        }
    }

    /**
     * Stores the notification text in the logs table, stamped to the minute in the same
     * "yyyy-MM-dd HH:mm:00" shape used elsewhere.
     */
    private void saveLogs(String text) {
        ContentValues valuesLog = new ContentValues();
        valuesLog.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date()));
        valuesLog.put("text", text);
        db.insert("logs", null, valuesLog);
    }


    /**
     * Plays the message sound on its own thread and posts a silent notification, so the only sound
     * is the one from MediaPlayer. Intent.setIdentifier needs API 29, which is why callers send
     * only on Q and later.
     */
    private void sendNotification(final int idNotif, final String title, final String subTitle, final String action) {
        //В новом потоке произведем воспроизведение
        Thread thread = new Thread() {
            public void run() {
                // Указываем на каком ресурсе основан наш MediaPlayer, и готовим его
                //Это можно сделать и при помощи конструктора
                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.new_message);
                player.setVolume(0.5f, 0.5f);
                //Запускаем воспроизведение в нашем созданном потоке
                player.start();
            }
        };
        //Стартуем наш поток
        thread.start();

        // Creating a channel that already exists does not reset the user's settings for it, so
        // doing this on every call is harmless. The channel id must equal the one given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ITBchannelNotify";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notification for TaskApp",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notification channel for TaskApp");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "ITBchannelNotify")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setSubText(subTitle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setSilent(true);


        if (!action.isEmpty()) {
            Intent intent = new Intent(this, AppActivity.class);
            // Intents that differ only in extras compare equal, so with request code 0 every
            // event's PendingIntent would collapse into one. A distinct identifier per
            // "openevent:<id>" keeps them separate.
            intent.setIdentifier(action);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notifyBuilder.setContentIntent(pendingIntent);
        }
        Notification notification = notifyBuilder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(idNotif, notification);
        }
    }

    /**
     * If no active account row matches this device, langId, type and token keep their previous values.
     */
    private void getLangText() {
        Cursor cursor = db.rawQuery("select id_lang, type, token from accounts where device_id='" + ANDROID_ID + "' and is_active=1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
            type = cursor.getString(1);
            token = cursor.getString(2);
        }
        cursor.close();
        // Without an account there are no texts to load yet; the next tick tries again.
        if (langId.isEmpty()) {
            return;
        }

        // Each of the four templates is read by its code for the account's language. They load
        // once per service instance, because langId is no longer empty after this runs, so a later
        // language change is not picked up until the service is recreated.
        Cursor cursorLang = db.rawQuery("select text from messages where id_lang='" + langId + "' and code='notifyChangeStatus'", null);
        cursorLang.moveToNext();
        notifyChangeStatus = cursorLang.getString(0);
        cursorLang = db.rawQuery("select text from messages where id_lang='" + langId + "' and code='notifyTextStartNow'", null);
        cursorLang.moveToNext();
        notifyTextStartNow = cursorLang.getString(0);
        cursorLang = db.rawQuery("select text from messages where id_lang='" + langId + "' and code='notifyTextStart'", null);
        cursorLang.moveToNext();
        notifyTextStart = cursorLang.getString(0);
        cursorLang = db.rawQuery("select text from messages where id_lang='" + langId + "' and code='notifyTextEnd'", null);
        cursorLang.moveToNext();
        notifyTextEnd = cursorLang.getString(0);
        cursorLang.close();

    }

    /**
     * Collects the year's key/value rows into one object, with each value kept as text. A repeated
     * key keeps the last row read.
     */
    private JSONObject getSettings(String year) {
        JSONObject settings = new JSONObject();
        Cursor cursor = db.rawQuery("select key, value from settings where year='" + year + "'", null);
        while (cursor.moveToNext()) {
            try {
                settings.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return settings;
    }


    /**
     * Builds the upload form of one event: every events column as a string, plus its related
     * sections. A column holding NULL is dropped, because putting null into a JSONObject removes
     * the key.
     */
    private JSONObject getEvent(String eventId) {
        // Получаем событие
        Cursor cursor = db.rawQuery("select * from events where id=" + eventId, null);
        List<String> columnsName = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        cursor.moveToNext();
        JSONObject valuesEvent = new JSONObject();
        try {
            for (int i = 0; i < columnsName.size(); i++) {
                valuesEvent.put(columnsName.get(i), cursor.getString(cursor.getColumnIndex(columnsName.get(i))));
            }
            // Вместо отсутствующих данных передавать
            //    event.comments
            //    event.attachments
            //    event.statuses
            //    event.participants
            // The helpers below return null when the event has no rows of that kind. Putting null
            // into a JSONObject removes the key, so the uploaded event simply lacks "comments",
            // "attachments" and so on instead of carrying an empty value.
            valuesEvent.put("comments", getComments(cursor.getString(cursor.getColumnIndex("id")), false));
            valuesEvent.put("attachments", getAttachments(cursor.getString(cursor.getColumnIndex("id")), false));
            valuesEvent.put("statuses", getStatuses(cursor.getString(cursor.getColumnIndex("id"))));
            // Participants are always sent as the fixed text "{}". rel_users carries the actual
            // participant ids.
            valuesEvent.put("participants", "{}");
            valuesEvent.put("rel_task", getRelEvents(cursor.getString(cursor.getColumnIndex("id"))));
            valuesEvent.put("rel_users", getRelUsers(cursor.getString(cursor.getColumnIndex("id"))));
            valuesEvent.put("notification", getNotification(cursor.getString(cursor.getColumnIndex("id"))));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();

        return valuesEvent;
    }

    /**
     * Returns the first event_notify row for the event as an object with every value as a string,
     * or null when the event has none.
     */
    private Object getNotification(String event_id) {
        JSONObject obj = new JSONObject();
        Cursor cursor = db.rawQuery("select * from event_notify where event_id=" + event_id, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToNext();
        try {
            obj.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
            obj.put("is_notify", cursor.getString(cursor.getColumnIndex("is_notify")));
            obj.put("time_start_on", cursor.getString(cursor.getColumnIndex("time_start_on")));
            obj.put("time_start", cursor.getString(cursor.getColumnIndex("time_start")));
            obj.put("time_end_on", cursor.getString(cursor.getColumnIndex("time_end_on")));
            obj.put("time_end", cursor.getString(cursor.getColumnIndex("time_end")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        return obj;
    }

    /**
     * Returns the participant user ids as a JSON array, or null when the event has none.
     */
    public Object getRelUsers(String event_id) {
        JSONArray arr = new JSONArray();
        Cursor cursor = db.rawQuery("select user_id from event_users where event_id=" + event_id, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while (cursor.moveToNext()) {
            arr.put(cursor.getString(0));
        }
        cursor.close();
        return arr;
    }

    private JSONArray getRelEvents(String event_id) {
        JSONArray list = new JSONArray();
        // Self-joins events twice, so each relation carries both local ids and both server ids. A
        // side with no server id yet has its key dropped.
        Cursor cursor = db.rawQuery("select event_id, rel_event_id, e.itb_id as event_itb_id, r.itb_id as rel_itb_id  from event_rel left join events as e on e.id=event_id left join events as r on r.id=rel_event_id where event_id=" + event_id, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("event_id", cursor.getString(0));
                obj.put("rel_event_id", cursor.getString(1));
                obj.put("event_itb_id", cursor.getString(2));
                obj.put("rel_itb_id", cursor.getString(3));
                list.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }


    /**
     * With total set, it returns the row count as an Integer. Otherwise it returns an object keyed
     * by local attachment id, or null when there are no rows. getEvent passes false.
     */
    private Object getAttachments(String event_id, boolean total) {
        JSONObject list = new JSONObject();
        Cursor cursor = db.rawQuery("select * from event_attachments where event_id=" + event_id + " order by id asc", null);
        if (total) {
            int totalCount = cursor.getCount();
            cursor.close();
            return totalCount;

        } else {
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    obj.put("attachment_id", cursor.getString(cursor.getColumnIndex("attachment_id")));
                    obj.put("location", cursor.getString(cursor.getColumnIndex("location")));
                    obj.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    obj.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    list.put(cursor.getString(cursor.getColumnIndex("id")), obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            return list;
        }
    }

    private Object getComments(String event_id, boolean total) {
        JSONObject list = new JSONObject();
        // SQLite's datetime(date, 'utc') treats the stored text as local time and converts it to
        // UTC, so uploaded comment times are in UTC. The total flag works as in getAttachments.
        Cursor cursor = db.rawQuery("select id, event_id, user_id, text, datetime(date, 'utc') as date from event_comments where event_id=" + event_id + " order by date desc", null);
        List<String> columnsName = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        if (total) {
            int totalCount = cursor.getCount();
            cursor.close();
            return totalCount;

        } else {
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                try {
                    for (int i = 0; i < columnsName.size(); i++) {
                        obj.put(columnsName.get(i), cursor.getString(cursor.getColumnIndex(columnsName.get(i))));
                    }
                    list.put(cursor.getString(cursor.getColumnIndex("id")), obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return list;
    }

    private Object getStatuses(String event_id) {
        JSONObject list = new JSONObject();
        // Statuses are returned oldest first, keyed by their local row id, with dates converted
        // from local time to UTC as for comments. The result is null when the event has no
        // history.
        Cursor cursor = db.rawQuery("select id, status_id, user_id, datetime(date, 'utc') as date from event_statuses where event_id=" + event_id + " order by date asc", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("status_id", cursor.getString(cursor.getColumnIndex("status_id")));
                obj.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                obj.put("date", cursor.getString(cursor.getColumnIndex("date")));
                list.put(cursor.getString(cursor.getColumnIndex("id")), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }


}
