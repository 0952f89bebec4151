package com.qualavex.itb;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {

    private Context mContext;

    private SQLiteDatabase db;

    public WebSocket ws;

    public Integer notify_speak_on;

    int idNotif;

    /**
     * notify_speak_on must be set before this is called, because unboxing a null Integer throws. 0
     * turns speech off.
     */
    private void speak(String str){
        if(this.notify_speak_on == 0){
            return;
        }

        Core.speak(str);
    }

    /**
     * Receivers listen for "AppBroadcast" and switch on the "action" extra. The broadcast stays
     * inside this app's process.
     */
    private void updateView(){
        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "ACTION_UPDATE_VIEW");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void updateLists(){
        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "ACTION_UPDATE_LISTS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendNotification(int id, String title, String subText, String identifier, boolean silent){
        // the notification id is always derived from the current time
        id = (int) Calendar.getInstance().getTimeInMillis();
        // The int cast keeps only the low 32 bits of the millisecond clock, so the same id comes
        // back after 2^32 ms, about 49.7 days. Two calls in the same millisecond get the same id,
        // and the second notification replaces the first.
        id *= -1;

        // The notification is built with setSilent(true), so this block is the only sound and
        // vibration the user gets. Vibration runs only on API 26 and above.
        if(!silent) {

		        MediaPlayer mp = MediaPlayer.create(mContext, R.raw.new_message);
            mp.start();

            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One 400 ms pulse at amplitude 1, the lowest value in the 1 to 255 range.
                vibrator.vibrate(VibrationEffect.createOneShot(400, 1));
            }
        }

        // Creating a channel that already exists keeps the user's importance setting; only its
        // name and description are refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("ITBchannelNotify", "Notification for ITB", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification channel for ITB");
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The channel id must match the one created above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "ITBchannelNotify");
              builder.setSmallIcon(R.mipmap.ic_launcher)
                  .setContentTitle(title)
                  .setSubText(subText)
                  .setPriority(NotificationCompat.PRIORITY_MAX)
                  .setAutoCancel(true)
                  .setSilent(true);
        // identifier must not be null; an empty one gives a notification with no tap action.
        // Intents with different identifiers are not filter-equal, so each one gets its own
        // PendingIntent even though every call uses request code 0.
        if(!identifier.isEmpty()) {
            Intent intent = new Intent(mContext, AppActivity.class);
                   intent.setIdentifier(identifier);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    private void saveLogs(String text, String eventId){
        ContentValues values = new ContentValues();
        // Stored to the minute in the default time zone; 14:37:52 is saved as 14:37:00.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date()));
        values.put("text", text);
        // eventId must not be null; an empty one leaves event_id out of the insert.
        if(!eventId.isEmpty()){
            values.put("event_id", eventId);
        }
        db.insert("logs", null, values);
    }

    private void setBell(){
        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "ACTION_BELL");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setImgSockets(String rh){
        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "SET_IMG_SOCKETS");
        intent.putExtra("type", rh);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Only 'pro' accounts are synced, in id order. Their itb_id is passed as ownerUserId.
     */
    public void syncData_FromApp_AllAccounts(){
        Cursor cursor = db.rawQuery("select id, token, itb_id from accounts where type='pro' order by id asc ", null);
        if(cursor.getCount() == 0){
            return;
        }

        while(cursor.moveToNext()){
            syncData_FromApp(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
    }

    /**
     * Server replies decide which flags are cleared: "1" clears accounts, "2" clears settings and
     * "3" clears both. An empty reply or any other code keeps not_sync, so the same data is sent
     * on the next run.
     */
    public void syncData_FromApp(String account_id, String token, String ownerUserId){

        boolean sync = false;
        String postData = "";

        Cursor cursor = db.rawQuery("select * from accounts where id="+ account_id +" and not_sync=1", null);
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            sync = true;
            postData += "is_notify="+ cursor.getString(cursor.getColumnIndex("is_notify"))
                     +"&notify_time_start="+ cursor.getString(cursor.getColumnIndex("notify_time_start"))
                     +"&notify_time_end="+ cursor.getString(cursor.getColumnIndex("notify_time_end"))
                     +"&notify_time_allday="+ cursor.getString(cursor.getColumnIndex("notify_time_allday"));
        }
        cursor.close();

        JSONObject allData = new JSONObject();
        // Pending settings are grouped by year, for example {"<year>":{"a":"1","b":"2"}}.
        Cursor cursorYear = db.rawQuery("select distinct year from settings where account_id="+ account_id +" and not_sync=1 order by year asc", null);
        while(cursorYear.moveToNext()){
            JSONObject item = new JSONObject();

            Cursor cursorS = db.rawQuery("select key, value from settings where account_id="+ account_id +" and not_sync=1 and year='"+ cursorYear.getString(0) +"' ", null);
            while (cursorS.moveToNext()){
                try {
                    item.put(cursorS.getString(0), cursorS.getString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursorS.close();

            try {
                allData.put(cursorYear.getString(0), item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursorYear.close();

        // "{}" means no settings rows are pending, so the settings field is left out.
        if(!allData.toString().equals("{}")){
            sync = true;

            if(!postData.isEmpty()){
                postData += "&";
            }
            postData += "settings="+ allData.toString();
        }

        if(sync) {
            String result = new Request().post(AppActivity.URL_API +"apptask/default/sync-data-from-app", "token="+ token, postData);
            if(result.isEmpty()){
                return;
            }

            if(result.equals("1") || result.equals("3")) {
                ContentValues values = new ContentValues();
                values.putNull("not_sync");
                db.update("accounts", values, "id="+ account_id +" and not_sync=1", null);
            }

            if(result.equals("2") || result.equals("3")) {
                ContentValues values = new ContentValues();
                values.putNull("not_sync");
                db.update("settings", values, "account_id="+ account_id +" and not_sync=1", null);
            }
        }
    }

    /**
     * Only reports whether the socket is connected.
     */
    public boolean syncData_FromApp_Sockets(){
        if(!ws.isConnect()){
            return false;
        }

        return true;
    }

    public void syncProjects_FromApp_AllAccounts(){
        Cursor cursor = db.rawQuery("select id, token, itb_id from accounts where type='pro' order by id asc ", null);
        if(cursor.getCount() == 0){
            return;
        }

        while(cursor.moveToNext()){
            syncProjects_FromApp(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
    }

    /**
     * Pings first. A null or empty reply means the server could not be reached, and nothing is
     * sent. At most 10 pending projects go per call, lowest id first.
     */
    public boolean syncProjects_FromApp(String account_id, String token, String ownerUserId){

        String strResult = new Request().get(AppActivity.URL_API +"apptask/default/ping", "token="+ token +"&vers=3.1.18");
        if(strResult == null || strResult.isEmpty()){
            return false;
        }

        JSONArray projectList = new JSONArray();

        Cursor cursor = db.rawQuery("select id from projects where account_id="+ account_id +" and not_sync=1 order by id asc limit 10", null);
        if(cursor.getCount() == 0){
            return false;
        }

        while(cursor.moveToNext()){
            JSONObject itemData = getProject(cursor.getString(0), true);
            // Empty project objects are left out of the batch.
            if(itemData.length() > 0) {
                projectList.put(itemData);
            }
        }

        try {
            // The JSON payload must never contain the line "--*****", or the server would split
            // the part there.
            String attachmentBoundary = "*****";

            URL url = new URL(AppActivity.URL_API +"apptask/default/sync-projects-from-app?token="+ token);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            // The body is streamed in 1024-byte chunks, so no Content-Length is needed.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentBoundary);

            DataOutputStream writeFileStream = new DataOutputStream(connection.getOutputStream());

            writeFileStream.writeBytes("--" + attachmentBoundary + "\r\n");
            writeFileStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n");
            writeFileStream.writeBytes("\r\n");
            writeFileStream.write(projectList.toString().getBytes());
            writeFileStream.writeBytes("\r\n");

            // This sends the request and reads the status. The reply is processed only on 200; any
            // other status leaves every flag set.
            int serverResponseCode = connection.getResponseCode();
            connection.getResponseMessage();

            if(serverResponseCode == 200){
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bReader = new BufferedReader(inputStreamReader);

                String result = "";
                String line;
                while ((line = bReader.readLine()) != null) {
                    result += line;
                }

                // The reply is parsed again for each section because jo is reassigned to a
                // sub-object. An "error" text is shown only on API 29 and above.
                JSONObject jo = new JSONObject(result);
                if(!jo.isNull("error") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif++, jo.getString("error"), "", "", false);
                }

                jo = new JSONObject(result);
                // Maps a local project id to the server's itb_id. The owner is set to the
                // account's itb_id.
                if(!jo.isNull("projects")) {
                    jo = jo.getJSONObject("projects");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        ContentValues values = new ContentValues();
                        values.put("itb_id", jo.getString(key));
                        values.put("owner_user_id", ownerUserId);
                        db.update("projects", values, "id=?", new String[]{key});
                    }
                }

                jo = new JSONObject(result);
                // Any value other than "0" clears not_sync for that project, so it is not sent
                // again.
                if(!jo.isNull("sync")) {
                    jo = jo.getJSONObject("sync");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if(!jo.getString(key).equals("0")) {
                            ContentValues values = new ContentValues();
                            values.putNull("not_sync");
                            db.update("projects", values, "id=?", new String[]{key});
                        }
                    }
                }
                updateView();
            }

            writeFileStream.flush();
            writeFileStream.close();
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When any account's sync removed events, the events are fetched from the server for all
     * accounts once, after the loop, and then the view is refreshed.
     */
    public void syncEvents_FromApp_AllAccounts(){
        Cursor cursor = db.rawQuery("select id, token, itb_id from accounts where type='pro' order by id asc ", null);
        if(cursor.getCount() == 0){
            return;
        }

        boolean checkUpdateEvent = false;
        while(cursor.moveToNext()){
            if(syncEvents_FromApp(cursor.getString(0), cursor.getString(1), cursor.getString(2))){
                checkUpdateEvent = true;
            }
        }
        cursor.close();

        if(checkUpdateEvent){
            getEventsFromServer_AllAccounts("");
            updateView();
        }
    }

    /**
     * Sends at most 10 pending events per call, lowest id first; the rest go on later calls.
     * Returns true only when the "assignment" reply removed at least one local event. A failed
     * ping or an empty queue returns false without sending anything.
     */
    public boolean syncEvents_FromApp(String account_id, String token, String ownerUserId){

        String strResult = new Request().get(AppActivity.URL_API +"apptask/default/ping", "token="+ token +"&vers=3.1.18");
        if(strResult == null || strResult.isEmpty()){
            return false;
        }

        JSONArray eventList = new JSONArray();
        JSONArray fileList = new JSONArray();

        Cursor cursor = db.rawQuery("select id from events where account_id="+ account_id +" and not_sync=1 order by id asc limit 10", null);
        if(cursor.getCount() == 0){
            return false;
        }

        while(cursor.moveToNext()){
            JSONObject itemData = getEvent(cursor.getString(0), true);
            eventList.put(itemData);

            // Attachments with no attachment_id are files the server has not received yet. Only
            // those are sent as file parts; the others travel only inside the event JSON.
            if(itemData.has("attachments")) {
                try {
                    JSONObject groupItems = itemData.getJSONObject("attachments");
                    Iterator<String> keys = groupItems.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        JSONObject itemObj = groupItems.getJSONObject(key);
                        if (!itemObj.has("attachment_id")) {
                            fileList.put(groupItems.getJSONObject(key));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean checkUpdateEvent = false;
        try {
            String attachmentBoundary = "*****";

            URL url = new URL(AppActivity.URL_API +"apptask/default/sync-from-app?token="+ token);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentBoundary);

            DataOutputStream writeFileStream = new DataOutputStream(connection.getOutputStream());

            writeFileStream.writeBytes("--" + attachmentBoundary + "\r\n");
            writeFileStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n");
            writeFileStream.writeBytes("\r\n");
            writeFileStream.write(eventList.toString().getBytes());
            writeFileStream.writeBytes("\r\n");

            for(int i=0; i<fileList.length(); i++){
                writeFileStream.writeBytes("--" + attachmentBoundary + "\r\n");
                // Each part is named "file" plus the local attachment id so the server's
                // "attachments" reply can be keyed by that id. The file name is sent
                // Base64-encoded, so "a.txt" goes out as "YS50eHQ=".
                writeFileStream.writeBytes("Content-Disposition: form-data; name=\"file"+ fileList.getJSONObject(i).getString("id") +"\";filename=\""+ Base64.getEncoder().encodeToString(fileList.getJSONObject(i).getString("fileName").getBytes()) +"\"" + "\r\n");
                writeFileStream.writeBytes("\r\n");

                FileInputStream fileInputStream = new FileInputStream (new File(fileList.getJSONObject(i).getString("src")));

                // Reads at most 4194304 bytes (4 MiB) at a time. For a local file, available() is
                // the count of bytes still unread, so at end of file a read of length 0 returns 0
                // and ends the loop. An empty file writes no bytes.
                int bytesAvailable = Math.min(fileInputStream.available(), 4194304);
                byte[] buffer = new byte[bytesAvailable];
                int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                while (bytesRead > 0) {
                    writeFileStream.write(buffer, 0, bytesAvailable);
                    bytesAvailable = Math.min(fileInputStream.available(), 4194304);
                    bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                }

                writeFileStream.writeBytes("\r\n");
                writeFileStream.writeBytes("--" + attachmentBoundary + "--" + "\r\n");
            }

            int serverResponseCode = connection.getResponseCode();
            connection.getResponseMessage();

            if(serverResponseCode == 200){
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bReader = new BufferedReader(inputStreamReader);

                String result = "";
                String line;
                while ((line = bReader.readLine()) != null) {
                    result += line;
                }

                JSONObject jo = new JSONObject(result);
                if(!jo.isNull("error") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif++, jo.getString("error"), "", "", false);
                }

                jo = new JSONObject(result);
                if(!jo.isNull("events")) {
                    jo = jo.getJSONObject("events");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        ContentValues values = new ContentValues();
                        values.put("itb_id", jo.getString(key));
                        values.put("owner_user_id", ownerUserId);
                        db.update("events", values, "id=?", new String[]{key});
                    }
                }

                jo = new JSONObject(result);
                if(!jo.isNull("sync")) {
                    jo = jo.getJSONObject("sync");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Here only "1" clears the flag, while projects clear it on anything but
                        // "0"; any other value leaves the event pending.
                        if(jo.getString(key).equals("1")) {
                            ContentValues values = new ContentValues();
                            values.putNull("not_sync");
                            db.update("events", values, "id=?", new String[]{key});
                        }
                    }
                }

                jo = new JSONObject(result);
                // Maps a local attachment id to the server's id and location. The local copy is
                // deleted only while the row still has no attachment_id, and then the row is
                // pointed at the server location.
                if(jo.has("attachments")) {
                    jo = jo.getJSONObject("attachments");

                    Iterator<String> iteratorFile = jo.keys();
                    while (iteratorFile.hasNext()) {
                        String keyFile = iteratorFile.next();

                        Cursor cursorAttach = db.rawQuery("select location from event_attachments where id=? and attachment_id is null", new String[]{keyFile});
                        if(cursorAttach.getCount() > 0) {
                            cursorAttach.moveToNext();
                            new File(cursorAttach.getString(0)).delete();
                        }
                        cursorAttach.close();

                        ContentValues valuesAttach = new ContentValues();
                        valuesAttach.put("attachment_id", jo.getJSONObject(keyFile).getString("id"));
                        valuesAttach.put("location", jo.getJSONObject(keyFile).getString("location"));
                        db.update("event_attachments", valuesAttach, "id=?", new String[]{keyFile});
                    }
                }

                jo = new JSONObject(result);
                if(!jo.isNull("comments")) {
                    jo = jo.getJSONObject("comments");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        ContentValues values = new ContentValues();
                        values.put("user_id", jo.getString(key));
                        db.update("event_comments", values, "id=?", new String[]{key});
                    }
                }

                jo = new JSONObject(result);
                // A value of "1" removes the event locally, and the method will then return true.
                // Child tables are cleared before the events row.
                if(!jo.isNull("assignment")) {
                    jo = jo.getJSONObject("assignment");
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if(jo.getString(key).equals("1")) {
                            // remove the event together with its files and related rows
                            String[] keyArgs = new String[]{key};
                            // The file paths must be read before the event_attachments rows are
                            // deleted below; deleting the rows first would leave the files on disk
                            // with nothing pointing at them.
                            Cursor cursorAttach = db.rawQuery("select location from event_attachments where event_id=?", keyArgs);
                            while(cursorAttach.moveToNext()) {
                                new File(cursorAttach.getString(0)).delete();
                            }
                            cursorAttach.close();

                            db.delete("event_attachments", "event_id=?", keyArgs);
                            db.delete("event_comments", "event_id=?", keyArgs);
                            db.delete("event_notify", "event_id=?", keyArgs);
                            db.delete("event_rel", "event_id=?", keyArgs);
                            db.delete("event_statuses", "event_id=?", keyArgs);
                            db.delete("event_users", "event_id=?", keyArgs);
                            db.delete("event_participants", "event_id=?", keyArgs);
                            db.delete("events", "id=?", keyArgs);

                            checkUpdateEvent = true;
                        }
                    }
                }
                updateView();
            }

            writeFileStream.flush();
            writeFileStream.close();
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return checkUpdateEvent;
    }

    /**
     * Sends every pending event, with no limit of 10, grouped under its account's itb_id. append
     * stores an array under each key, even for a single event. not_sync is not cleared here.
     */
    public boolean syncEvents_FromApp_Sockets(){

        if(!ws.isConnect()){
            return false;
        }

        JSONObject jData = new JSONObject();

        Cursor cursor = db.rawQuery("select id, account_id from events where not_sync=1 order by id asc", null);
        if(cursor.getCount() == 0){
            return false;
        }

        while(cursor.moveToNext()){
            JSONObject item = getEvent(cursor.getString(0), true);

            // Every event's account_id must have a matching accounts row; with no row, getString
            // throws.
            Cursor cursorAccount = db.rawQuery("select itb_id from accounts where id="+ cursor.getString(1), null);
            cursorAccount.moveToNext();
            String account_id = cursorAccount.getString(0);
            cursorAccount.close();

            try {
                jData.append(account_id, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("action", "syncEvents");
            jo.put("data", jData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        d(jo.toString());
        ws.send(jo.toString());

        return false;
    }

    /**
     * Returns false without sending when the socket is down. If put fails, the partly built
     * message is still sent.
     */
    private boolean sendToSocket(String action, JSONObject data){
        if(!ws.isConnect()){
            return false;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("action", action);
            jo.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        d(jo.toString());
        ws.send(jo.toString());

        return true;
    }

    /**
     * Called once per 'pro' account, with its id and token.
     */
    public void checkAction_FromServer_AllAccounts(){
        Cursor cursor = db.rawQuery("select id, token from accounts where type='pro' order by id asc ", null);
        if(cursor.getCount() == 0){
            return;
        }

        while(cursor.moveToNext()){
            checkAction_FromServer(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
    }

}
