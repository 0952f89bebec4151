package com.qualavex.itb;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.File;
import java.util.GregorianCalendar;
import android.content.ContentResolver;
import android.os.Build;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Base64;
import java.text.DateFormat;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import javax.net.ssl.HttpsURLConnection;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.FileReader;
import android.os.Environment;
import android.util.Log;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Optional;

/**
 * Stores calendar events in local SQLite tables: events plus the event_* child tables keyed by
 * event_id. Account id "1" is the local account and is never flagged not_sync. Rows that share a
 * repeat_id form a series, and the head row's repeat_id equals its own id.
 */
public class App {
    ProgressDialog pd;
    private Context mContext;
    public WebSocket ws;
    private SQLiteDatabase db;
    public String device_id;
    public String token;
    public Integer langId;
    public Integer theme;
    public String type;
    public Integer isInvertLang = 0;
    public Integer is_admin;
    public String accountId;
    public String accountName;
    public String itb_id;
    public String itb_username;
    public String itb_login;
    public String voiceName;
    public Integer is_notify;
    public Integer notify_time_start;
    public Integer notify_time_end;
    public String notify_time_allday;
    public Integer notify_sound_on;
    public Integer notify_speak_on;
    public Integer isMultiAccount = 0;
    public String langCode;
    public Integer voiceCommands_on = 0;

    public ArrayMap<String, String> messages = new ArrayMap<>();
    //---------attach
    public String pathAttach;
    public boolean isStart = false;
    int idNotif = 1;
    public Uri attUploadUri;
    public List<uriAtt> attUploadUriARR = new ArrayList<>();
    SharedPreferences sPref;

    static class uriAtt {
        String fileName;
        Uri uri;
        String index;
        String src;
        boolean isCamera;

        public uriAtt(String fileName, Uri uri, String index, String src, boolean isCamera) {
            this.fileName = fileName;
            this.uri = uri;
            this.index = index;
            this.src = src;
            this.isCamera = isCamera;
        }
    }

    public App(Context context) {
        mContext = context;

        pathAttach = mContext.getFilesDir() + "/attach";

        sPref = mContext.getSharedPreferences(AppActivity.name_SharedPreferences, Context.MODE_PRIVATE);
    }

    public void initWebSocket() {
        ws = new WebSocket(mContext, this);
    }

    public boolean init(String deviceId, SQLiteDatabase db) {
        boolean result = false;
        this.db = db;
        Cursor cursor = db.rawQuery("select * from accounts where device_id=? and is_active=1", new String[]{String.valueOf(deviceId)});
        if (cursor.moveToNext()) {
            accountId = cursor.getString(cursor.getColumnIndex("id"));
            accountName = cursor.getString(cursor.getColumnIndex("name"));
            itb_login = cursor.getString(cursor.getColumnIndex("itb_login"));
            itb_id = cursor.getString(cursor.getColumnIndex("itb_id"));
            itb_username = cursor.getString(cursor.getColumnIndex("itb_username"));
            langId = cursor.getInt(cursor.getColumnIndex("id_lang"));
            theme = cursor.getInt(cursor.getColumnIndex("theme"));
            type = cursor.getString(cursor.getColumnIndex("type"));
            is_notify = cursor.getInt(cursor.getColumnIndex("is_notify"));
            notify_time_start = cursor.getInt(cursor.getColumnIndex("notify_time_start"));
            notify_time_end = cursor.getInt(cursor.getColumnIndex("notify_time_end"));
            notify_time_allday = cursor.getString(cursor.getColumnIndex("notify_time_allday"));
            notify_sound_on = cursor.getInt(cursor.getColumnIndex("notify_sound_on"));
            notify_speak_on = cursor.getInt(cursor.getColumnIndex("notify_speak_on"));
            voiceCommands_on = cursor.getInt(cursor.getColumnIndex("voiceCommands_on"));
            token = cursor.getString(cursor.getColumnIndex("token"));
            is_admin = cursor.getInt(cursor.getColumnIndex("is_admin"));
            device_id = deviceId;
            result = true;

            Cursor cursor1 = this.db.rawQuery("select code, invert from languages where id=" + langId, null);
            if (cursor1.moveToNext()) {
                langCode = cursor1.getString(0);
                isInvertLang = cursor1.getInt(cursor1.getColumnIndex("invert"));

            }
            cursor1.close();
            initMessages();
        }
        cursor.close();

        Cursor cursor_ma = this.db.rawQuery("select isMultiAccount from accounts where id=1", null);
        if (cursor_ma.getCount() > 0) {
            cursor_ma.moveToNext();
            isMultiAccount = cursor_ma.getInt(0);
        }
        cursor_ma.close();
        return result;
    }

    public JSONArray getProjects(String sql) {
        JSONArray dataArray = new JSONArray();
        try {
            Cursor cursor = this.db.rawQuery(sql, null);
            List<String> listColNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                try {
                    for (int i = 0; i < listColNames.size(); i++) {
                        obj.put(listColNames.get(i), cursor.getString(cursor.getColumnIndex(listColNames.get(i))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArray.put(obj);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return dataArray;
    }

    public JSONArray getEvents(String sql, boolean isWrapper) {
        //isWrapper - получать доп инфу по событиям - вложения, комменты и пр
        JSONArray dataArray = new JSONArray();
        try {
            Cursor cursor = this.db.rawQuery(sql, null);
            List<String> listColNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                try {
                    for (int i = 0; i < listColNames.size(); i++) {
                        obj.put(listColNames.get(i), cursor.getString(cursor.getColumnIndex(listColNames.get(i))));
                    }
                    if (isWrapper) {
                        obj.put("isRel", isRel(cursor.getString(cursor.getColumnIndex("id"))));
                        obj.put("att_count", getAttachments(cursor.getString(cursor.getColumnIndex("id")), true));
                        obj.put("comments", getComments(cursor.getString(cursor.getColumnIndex("id")), true));
                        obj.put("rel_users", getRelUsers(cursor.getString(cursor.getColumnIndex("id")), true));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArray.put(obj);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return dataArray;
    }

    public JSONObject getEvent(String itemId, boolean sendToServer) {
        String sql = "select *, " +
                "(select name from accounts where accounts.id=account_id ) as org_name, " +
                "(select itb_id from accounts where accounts.id=account_id ) as account_itb_id,  " +
                "(select count(id) from accounts where accounts.itb_id=owner_user_id ) as is_edit_ok " +
                "from events where id=?";

        Cursor cursor = this.db.rawQuery(sql, new String[]{String.valueOf(itemId)});
        List<String> listColNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        JSONObject objWrapper = new JSONObject();
        if (cursor.getCount() == 0) {
            cursor.close();
            return objWrapper;
        }

        if (cursor.moveToNext()) {
            try {
                for (int i = 0; i < listColNames.size(); i++) {
                    objWrapper.put(listColNames.get(i), cursor.getString(cursor.getColumnIndex(listColNames.get(i))));
                }
                if (sendToServer && cursor.getString(cursor.getColumnIndex("repeat_id")) != null) {
                    String repeat_id = getItbId_by_Id(cursor.getString(cursor.getColumnIndex("repeat_id")));
                    objWrapper.put("repeat_id", repeat_id == null ? cursor.getString(cursor.getColumnIndex("repeat_id")) : repeat_id);
                }

                objWrapper.put("ownerTZ", "");


                objWrapper.put("comments", getComments(cursor.getString(cursor.getColumnIndex("id")), false));
                objWrapper.put("attachments", getAttachments(cursor.getString(cursor.getColumnIndex("id")), false));
                objWrapper.put("statuses", getStatuses(cursor.getString(cursor.getColumnIndex("id"))));
                objWrapper.put("rel_participants", getRelParticipants(cursor.getString(cursor.getColumnIndex("id")), sendToServer));
                objWrapper.put("rel_task", getRelEvents(cursor.getString(cursor.getColumnIndex("id")), sendToServer));
                objWrapper.put("rel_users", getRelUsers(cursor.getString(cursor.getColumnIndex("id")), false));
                objWrapper.put("notification", getNotification(cursor.getString(cursor.getColumnIndex("id"))));
                objWrapper.put("project", getProjectByEvent(cursor.getString(cursor.getColumnIndex("id"))));

                if (type.equals("pro")) {
                    String sql1 = "select * from users where itb_id=" + cursor.getString(cursor.getColumnIndex("owner_user_id")) + " and id_lang=" + langId;
                    Cursor cursor1 = db.rawQuery(sql1, null);
                    if (cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        if (isInvertLang == 0) {
                            objWrapper.put("ownerName", cursor1.getString(cursor1.getColumnIndex("name")) + " " + cursor1.getString(cursor1.getColumnIndex("surname")));
                        } else {
                            objWrapper.put("ownerName", cursor1.getString(cursor1.getColumnIndex("surname")) + " " + cursor1.getString(cursor1.getColumnIndex("name")));
                        }
                    }
                    cursor1.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return objWrapper;
    }

    public JSONObject getProject(String itemId, boolean sendToServer) {
        String sql = "select *, " +
                "(select name from accounts where accounts.id=account_id ) as org_name, " +
                "(select itb_id from accounts where accounts.id=account_id ) as account_itb_id,  " +
                "(select id from accounts where accounts.itb_id=owner_user_id ) as is_edit_ok " +
                "from projects where id=?";

        Cursor cursor = this.db.rawQuery(sql, new String[]{String.valueOf(itemId)});
        List<String> listColNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        JSONObject objWrapper = new JSONObject();
        if (cursor.getCount() == 0) {
            cursor.close();
            return objWrapper;
        }

        if (cursor.moveToNext()) {
            try {
                for (int i = 0; i < listColNames.size(); i++) {
                    objWrapper.put(listColNames.get(i), cursor.getString(cursor.getColumnIndex(listColNames.get(i))));
                }
                objWrapper.put("ownerTZ", "");
                //----------------------------------------------------------------- get events in project
                JSONObject objProjectEvents = (JSONObject) getProjectsEvents(cursor.getString(cursor.getColumnIndex("id")), sendToServer);
                if (sendToServer && objProjectEvents != null) {
                    Iterator<String> iterator = objProjectEvents.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = objProjectEvents.opt(key);
                        if (value.toString().equals("NO_itbId")) {
                            cursor.close();
                            return new JSONObject();
                        }
                    }
                }
                objWrapper.put("rel_task", objProjectEvents);
                //----------------------------------------------------------------- get users in project
                objWrapper.put("rel_users", getProjectsUsers(cursor.getString(cursor.getColumnIndex("id")), sendToServer));
                if (type.equals("pro") && !sendToServer) {
                    String sql1 = "select * from users where itb_id=" + cursor.getString(cursor.getColumnIndex("owner_user_id")) + " and id_lang=" + langId;
                    Cursor cursor1 = db.rawQuery(sql1, null);
                    if (cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        if (isInvertLang == 0) {
                            objWrapper.put("ownerName", cursor1.getString(cursor1.getColumnIndex("name")) + " " + cursor1.getString(cursor1.getColumnIndex("surname")));
                        } else {
                            objWrapper.put("ownerName", cursor1.getString(cursor1.getColumnIndex("surname")) + " " + cursor1.getString(cursor1.getColumnIndex("name")));
                        }
                    }
                    cursor1.close();
                }
                //----------------------------------------------------------------------- выполнение
                int percent = 0;
                int i = 0;
                JSONObject mObject = new JSONObject();
                if (!sendToServer && objProjectEvents != null) {
                    Iterator<String> iterator = objProjectEvents.keys();
                    while (iterator.hasNext()) {
                        mObject = objProjectEvents.getJSONObject(iterator.next());
                        if (mObject.has("status_id") && mObject.getInt("status_id") == 2) i++;
                    }
                    if (i > 0) percent = i * 100 / objProjectEvents.length();
                }
                objWrapper.put("percent", percent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return objWrapper;
    }

    public Object getProjectsUsers(String projectId, boolean sendToServer) {
        JSONObject objWrapper = new JSONObject();
        Cursor cursor_u = this.db.rawQuery("select itb_id, name, surname from projects_users " +
                "left join users on users.itb_id=user_id and id_lang=" + langId + " " +
                "where project_id=?", new String[]{String.valueOf(projectId)});
        if (cursor_u.getCount() == 0) {
            cursor_u.close();
            return null;
        }
        while (cursor_u.moveToNext()) {
            try {
                if (!cursor_u.isNull(0)) {
                    if (!sendToServer) objWrapper.put(cursor_u.getString(0), cursor_u.getString(1) + " " + cursor_u.getString(2));
                    else objWrapper.put(cursor_u.getString(0), "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor_u.close();

        return objWrapper;
    }

    public Object getProjectsEvents(String projectId, boolean sendToServer) {
        JSONObject objWrapper = new JSONObject();

        String sql = "";
        if (!sendToServer) sql = "select " +
                "project_id, projects_events.event_id, events.title, events.start, event_statuses.status_id, event_statuses.is_system as status_is_system " +
                "from projects_events " +
                "left join events on events.id=projects_events.event_id " +
                "left join event_statuses on event_statuses.id = (" +
                "        select id " +
                "        from event_statuses " +
                "        where event_statuses.event_id = events.id " +
                "        order by event_statuses.id desc " +
                "        limit 1" +
                "    )" +
                "where project_id=?";
        else sql = "select event_id, events.itb_id from projects_events " +
                "left join events on events.id=event_id " +
                "where project_id=?";

        Cursor cursor_u = this.db.rawQuery(sql, new String[]{String.valueOf(projectId)});
        if (cursor_u.getCount() == 0) {
            cursor_u.close();
            return null;
        }
        while (cursor_u.moveToNext()) {
            JSONObject objWrapper_in = new JSONObject();
            try {
                if (!sendToServer) {
                    objWrapper_in.put("event_id", cursor_u.getString(0));
                    objWrapper_in.put("rel_event_id", cursor_u.getString(1));
                    objWrapper_in.put("title", cursor_u.getString(2) + " (" + cursor_u.getString(3).substring(0, 16) + ")");
                    objWrapper_in.put("start", cursor_u.getString(3).substring(0, 10));
                    objWrapper_in.put("status_id", cursor_u.getString(4));
                    objWrapper_in.put("is_system", cursor_u.getString(5));
                    objWrapper.put(cursor_u.getString(1), objWrapper_in);
                } else {
                    if (!cursor_u.isNull(1)) objWrapper.put(cursor_u.getString(1), "");
                    else objWrapper.put(cursor_u.getString(0), "NO_itbId"); // если нет ссылки на сервер, то как отображать этот елемент?
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor_u.close();

        return objWrapper;
    }

    public JSONObject getSettings(String year, String accountIdLocal) {
        String accId = TextUtils.isEmpty(accountIdLocal) ? this.accountId : accountIdLocal;
        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select key, value from settings where account_id=? and year=?", new String[]{String.valueOf(accId), String.valueOf(year)});
        while (cursor.moveToNext()) {
            try {
                objWrapper.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        try {
            if (!objWrapper.has("weekendDays")) objWrapper.put("weekendDays", "[]");
            if (!objWrapper.has("holidays")) objWrapper.put("holidays", "{}");
            if (!objWrapper.has("workingDays")) objWrapper.put("workingDays", "{}");
            if (!objWrapper.has("workingTime")) objWrapper.put("workingTime", "[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objWrapper;
    }

    public JSONObject getListStatuses() {
        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select id, name_action from list_statuses where not_list is null and id_lang=" + langId + " order by id asc ", null);
        while (cursor.moveToNext()) {
            try {
                objWrapper.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public JSONObject getListType() {
        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select id, name from list_type where id_lang=" + langId + " order by id asc ", null);
        while (cursor.moveToNext()) {
            try {
                objWrapper.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public JSONObject getListImportance() {
        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select id, name from list_importance where id_lang=" + langId + " order by id asc ", null);
        while (cursor.moveToNext()) {
            try {
                objWrapper.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public JSONObject getListUser(String accid) {
        String s = "";
        String[] args = null;
        if (!accid.equals("all") && !accid.isEmpty()) {
            s = "account_id=? and ";
            args = new String[]{accid};
        }

        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select * from users where " + s + " id_lang=" + langId + " order by id asc ", args);
        while (cursor.moveToNext()) {
            try {
                if (isInvertLang == 0) {
                    objWrapper.put(cursor.getString(cursor.getColumnIndex("itb_id")), cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("surname")));
                } else {
                    objWrapper.put(cursor.getString(cursor.getColumnIndex("itb_id")), cursor.getString(cursor.getColumnIndex("surname")) + " " + cursor.getString(cursor.getColumnIndex("name")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public JSONArray getListCrmOrg(String accountIdLocal) {
        String accId = accountIdLocal.isEmpty() ? this.accountId : accountIdLocal;
        JSONArray objWrapper1 = new JSONArray();

        try {
            Cursor cursor1 = this.db.rawQuery("select distinct partner_type from crm_org where account_id=? order by partner_type asc", new String[]{String.valueOf(accId)});
            while (cursor1.moveToNext()) {
                JSONObject objWrapper_partner_types = new JSONObject();
                objWrapper_partner_types.put("id", cursor1.getString(0));
                if (cursor1.getString(0).equals("1")) objWrapper_partner_types.put("name", "SYSUS");
                else if (cursor1.getString(0).equals("2")) objWrapper_partner_types.put("name", "EXUS");
                else objWrapper_partner_types.put("name", "===");// без прив сис\экс
                objWrapper_partner_types.put("count", 0);

                JSONArray objWrapper2 = new JSONArray();
                Cursor cursor2 = this.db.rawQuery("select distinct contact_type, " +
                        "(select name from list_contact_types where id=contact_type and id_lang=" + langId + ") as name " +
                        "from crm_org where account_id=? and partner_type=" + cursor1.getString(0) + " order by contact_type asc", new String[]{String.valueOf(accId)});
                while (cursor2.moveToNext()) {
                    JSONObject objWrapper_list_contact_type = new JSONObject();
                    if (cursor2.getString(0) == null) {
                        objWrapper_list_contact_type.put("id", "0");
                        objWrapper_list_contact_type.put("name", "Not selected");
                    } else {
                        objWrapper_list_contact_type.put("id", cursor2.getString(0));
                        objWrapper_list_contact_type.put("name", cursor2.getString(1));
                    }
                    objWrapper_list_contact_type.put("count", 0);

                    JSONArray objWrapper3 = new JSONArray();
                    Cursor cursor3 = this.db.rawQuery("select itb_id, nickname from crm_org where account_id=? and partner_type=" + cursor1.getString(0) + " and " + (cursor2.getString(0) == null ? "contact_type is null" : "contact_type=" + cursor2.getString(0)) + " order by nickname asc", new String[]{String.valueOf(accId)});
                    objWrapper_list_contact_type.put("count", objWrapper_list_contact_type.getInt("count") + cursor3.getCount());
                    objWrapper_partner_types.put("count", objWrapper_partner_types.getInt("count") + objWrapper_list_contact_type.getInt("count"));
                    while (cursor3.moveToNext()) {
                        JSONObject objWrapper_items = new JSONObject();
                        objWrapper_items.put("id", cursor3.getString(0));
                        objWrapper_items.put("nickname", cursor3.getString(1));
                        objWrapper3.put(objWrapper_items);
                    }
                    cursor3.close();

                    objWrapper_list_contact_type.put("list", objWrapper3);

                    objWrapper2.put(objWrapper_list_contact_type);
                }
                cursor2.close();

                objWrapper_partner_types.put("list", objWrapper2);
                objWrapper1.put(objWrapper_partner_types);
            }
            cursor1.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objWrapper1;
    }

    public JSONObject getListLangs() {
        JSONObject objWrapper = new JSONObject();

        Cursor cursor = this.db.rawQuery("select id, name from languages order by position asc ", null);
        while (cursor.moveToNext()) {
            try {
                objWrapper.put(cursor.getString(0), cursor.getString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public JSONArray listAccounts() {
        JSONArray objWrapper = new JSONArray();

        Cursor cursor = this.db.rawQuery("select id, is_active, itb_username, type, name, itb_id from accounts order by id asc", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getString(0));
                obj.put("is_active", cursor.getString(1));
                obj.put("itb_username", cursor.isNull(2) ? "Local" : cursor.getString(2) + "<br>" + cursor.getString(4));
                obj.put("username", cursor.getString(2));
                obj.put("name", cursor.isNull(2) ? "Local" : cursor.getString(4));
                obj.put("type", cursor.getString(3));
                obj.put("itb_id", cursor.isNull(5) ? "0" : cursor.getString(5));
                objWrapper.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return objWrapper;
    }

    public void initMessages() {
        Cursor cursor = this.db.rawQuery("select code, text, ifnull((select text from messages en where en.id_lang=1 and en.code=messages.code), '') as text_en from messages where id_lang=" + langId, null);
        while (cursor.moveToNext()) {
            if (cursor.getString(1).isEmpty() && cursor.getString(2).isEmpty()) continue;
            messages.put(cursor.getString(0), !cursor.getString(1).isEmpty() ? cursor.getString(1) : cursor.getString(2));
        }
        cursor.close();
    }

    public JSONObject getMessages() {
        JSONObject objWrapper = new JSONObject();
        if (messages.isEmpty()) return objWrapper;
        try {
            for (Map.Entry<String, String> entry : messages.entrySet()) {
                objWrapper.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
        }
        return objWrapper;
    }

    public String getMessagesByCode(String code) {
        return getMessagesByCode(code, "");
    }
    /**
     * With an empty lang and a loaded map, only the map is used, and an unknown code comes back as
     * itself. Otherwise the database is read: lang first, then language 1, then "". Any exception
     * returns the code unchanged.
     */
    public String getMessagesByCode(String code, String lang) {
        if (lang.isEmpty() && !messages.isEmpty()) {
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
        List<String> columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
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
                for (int i = 0; i < columns.size(); i++) {
                    o.put(columns.get(i), c.getString(c.getColumnIndex(columns.get(i))));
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
    public void changeStatusEvent(String event_id, String status_id, String startDate, String startTime, String endTime) {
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
            // Same-day case: the stored start text contains startDate. Only the times move, and
            // the method returns early, so the project re-check below is skipped.
            if (event_date.contains(startDate)) {
                values.put("start", startDate + " " + startTime + ":00");
                values.put("end", startDate + " " + endTime + ":00");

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
                if (startTime != null) {// record a status 1 entry at the start time and the new status at the end time

                    add_to_vw = false;
                    // The date part is today's date, not startDate. startTime "09:15" becomes
                    // "<today> 09:15:00".
                    String _act_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    ContentValues v = new ContentValues();
                    v.put("event_id", event_id);
                    v.put("status_id", 1);
                    v.put("user_id", itb_id);
                    v.put("date", _act_date + " " + startTime + ":00");
                    db.insert("event_statuses", null, v);

                    v = new ContentValues();
                    v.put("event_id", event_id);
                    v.put("status_id", status_id);
                    v.put("user_id", itb_id);
                    v.put("date", _act_date + " " + endTime + ":00");
                    db.insert("event_statuses", null, v);
                }
            }
        }
        // startTime and endTime are expected whenever startDate is given. Each gets ":00"
        // appended, so "14:30" is stored as "14:30:00".
        if (startDate != null) {
            values.put("start", startDate + " " + startTime + ":00");
            values.put("end", startDate + " " + endTime + ":00");
        }
        db.update("events", values, "id=?", new String[]{event_id});
        if (add_to_vw) {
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
                    JSONObject oj = new JSONObject(j.getString("rel_task"));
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
                    if (oj.length() > 0 && has_new) {
                        // new tasks reopen a project with status 2 or 4
                        if (c.getInt(c.getColumnIndex("status_id")) == 2
                                || c.getInt(c.getColumnIndex("status_id")) == 4)
                            db.execSQL("update projects set status_id=1 where id=?", new Object[]{project_id});
                    }
                }
                // An empty string keeps the existing user links. "[]" removes them all.
                if (!j.getString("rel_users").isEmpty()) {
                    db.delete("projects_users", "project_id=?", new String[]{project_id});
                    JSONArray a = new JSONArray(j.getString("rel_users"));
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
                JSONArray a = new JSONArray(j.getString("rel_users"));
                for (int i = 0; i < a.length(); i++) {
                    ContentValues values2 = new ContentValues();
                    values2.put("project_id", row_id);
                    values2.put("user_id", a.getString(i));
                    db.insert("projects_users", null, values2);
                }
            }
            if (!j.getString("rel_task").isEmpty()) {
                JSONObject oj2 = new JSONObject(j.getString("rel_task"));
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
                        Iterator<String> keys = jso.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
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
                        if (cursor.getString(cursor.getColumnIndex("account_id")).equals(accountId) && !post.has("is_private")) {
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
                    c.close();
                }
            }
            else {
                if (!post.getString("rel_task").isEmpty()) {
                    db.delete("event_rel", "event_id=?", new String[]{post.getString("id")});
                    db.delete("event_rel", "rel_event_id=?", new String[]{post.getString("id")});
                    JSONObject jso = new JSONObject(post.getString("rel_task"));
                    Iterator<String> keys = jso.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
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
            if (!post.getString("attach").isEmpty()) {
                JSONObject at = new JSONObject(post.getString("attach"));
                at.put("event_id", post.getString("id"));
                attApply(at.toString());
            }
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
                Iterator<String> keys = jso.keys();
                while( keys.hasNext() ){
                    String key = keys.next();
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
        try {
            JSONArray array = new JSONArray(events);
            if(type.equals("lite")) {
                for (int i = 0; i < array.length(); i++) {
                    this.removeEvent(array.getString(i), "");
                }
                return array.toString() ;
            }
            JSONArray localIds = new JSONArray();
            JSONArray serverIds = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Ids that have an itb id go into serverIds and are removed through the server.
                // Ids without one go into localIds and are removed here directly.
                String itbId = getItbId_by_Id(array.getString(i));
                if(itbId != null) {
                    serverIds.put(itbId);
                }
                else {
                    localIds.put(array.getString(i));
                }
            }
            for (int i = 0; i < localIds.length(); i++) {
                this.removeEvent(localIds.getString(i), "");
            }
            if(serverIds.length() > 0) {
                JSONObject data = new JSONObject();
                data.put("ids", serverIds);
                // When the socket send succeeds, local removal of those events is left to whatever
                // answers it. On the HTTP fallback, the reply lists the itb ids to remove locally.
                // The ids are sent as JSON array text.
                if(!sendToSocket("removeEventsFromApp", data)) {
                    Request request = new Request();
                    String res = request.get(AppActivity.URL_API + "apptask/default/remove-events-from-app", "token=" + token + "&ids=" + serverIds.toString());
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

    /**
     * Applies an attachment change set. "delete" maps event_attachments ids to anything, "new" is
     * keyed by upload index, and "event_id" names the owning event. It returns false only when the
     * JSON cannot be read.
     */
    public boolean attApply(String attApply){
        File dir = new File(pathAttach);
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent of pathAttach must already
            // exist.
            dir.mkdir();
        }

        try {
            JSONObject jApply = new JSONObject(attApply);

            if(jApply.has("delete")){

                JSONObject jDelete = jApply.getJSONObject("delete");

                Iterator<String> iDelete = jDelete.keys();
                while (iDelete.hasNext()) {
                    String key = iDelete.next();

                    Cursor query = db.rawQuery("select * from event_attachments where id=?", new String[]{key});
                    // An id with no row has no file to remove, and the delete below changes nothing.
                    // The local file is removed only when attachment_id is null. Rows that have an
                    // attachment_id lose their row but keep their file.
                    if(query.moveToNext() && query.getString(query.getColumnIndex("attachment_id")) == null)
                        new File(query.getString(query.getColumnIndex("location"))).delete();
                    db.delete("event_attachments", "id=?", new String[]{key});

                    query.close();
                }

                // Marked once after all deletions, and only when "delete" is present.
                setNotSync(jApply.getString("event_id"));
            }

            if(jApply.has("new")){

                for(int i = 0; i < attUploadUriARR.size(); i++){

                    // Only pending uploads whose index is a key of "new" are stored. The rest are
                    // dropped when the list is reset below.
                    if(jApply.getJSONObject("new").has(attUploadUriARR.get(i).index)){

                        String ext = "";
                        String file =  attUploadUriARR.get(i).fileName;

                        // For "report.pdf" ext is "pdf". For "README" or ".profile" ext stays
                        // empty and the title becomes "<index>.", with a trailing dot.
                        int dotIndexName = file.lastIndexOf(".");
                        if (dotIndexName != -1 && file.lastIndexOf(".") != 0)
                            ext = file.substring(file.lastIndexOf(".") + 1);
                        // The stored file is named after the upload index. The original file name
                        // goes into the name column.
                        String title = attUploadUriARR.get(i).index + "." + ext;

                        String attType ="";

                        if(!attUploadUriARR.get(i).isCamera){

                            if(attUploadUriARR.get(i).src.isEmpty()){
                                // Copies in 1000-byte chunks. The loop ends when read returns -1
                                // at end of stream, or 0.
                                byte[] buffer = new byte[1000];

                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(pathAttach + "/" + title);

                                    InputStream inputStream = mContext.getContentResolver().openInputStream(attUploadUriARR.get(i).uri);
                                    int l = 0;
                                    while ((l = inputStream.read(buffer)) > 0) {
                                        fileOutputStream.write(buffer, 0, l);
                                    }
                                    fileOutputStream.close();
                                    inputStream.close();

                                    ContentResolver cr = mContext.getContentResolver();
                                    attType = cr.getType(attUploadUriARR.get(i).uri);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                String filePath = pathAttach + "/" + title;

                                String srcHTTP = attUploadUriARR.get(i).src;

                                try {
                                    String url = srcHTTP.substring(0, srcHTTP.indexOf("=")+1)+ Base64.getEncoder().encodeToString(srcHTTP.substring(srcHTTP.indexOf("=")+1, srcHTTP.indexOf("&")).getBytes()) + srcHTTP.substring(srcHTTP.indexOf("&")) + "&b64=1";

                                    URL website = URI.create(url).toURL();
                                    attType = "image";

                                    try {
                                        InputStream in = website.openStream();
                                        // Files.copy needs API 26. On older devices nothing is
                                        // written to filePath, but the row is still inserted
                                        // below.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Files.copy(in, Paths.get(filePath));
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } catch (MalformedURLException malformedURLException) {
                                    malformedURLException.printStackTrace();
                                }
                            }
                        }else{
                            byte[] buffer = new byte[1000];

                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(pathAttach + "/" + title);

                                InputStream inputStream = new FileInputStream(attUploadUriARR.get(i).src.replace("file://",""));

                                int l = 0;
                                while ((l = inputStream.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, l);
                                }
                                fileOutputStream.close();
                                inputStream.close();

                                // The camera capture is removed once it has been copied into
                                // pathAttach.
                                new File(attUploadUriARR.get(i).src.replace("file://","")).delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            attType = "image";
                        }

                        ContentValues eventAttachmentsValues = new ContentValues();
                        eventAttachmentsValues.put("event_id", jApply.getString("event_id"));
                        eventAttachmentsValues.put("location", pathAttach + "/" + title);
                        // Any MIME type containing "image", such as "image/png", is stored as
                        // "image". An empty attType, or none from the provider, is stored as "file".
                        eventAttachmentsValues.put("type", (attType != null && attType.indexOf("image") > -1)? "image":"file");
                        eventAttachmentsValues.put("name", attUploadUriARR.get(i).fileName);
                        db.insert("event_attachments", null, eventAttachmentsValues);

                        setNotSync(jApply.getString("event_id"));
                    }
                }
                // The pending list is cleared only when "new" was handled.
                attUploadUriARR = new ArrayList<>();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns null when the event has no relations. Otherwise it returns a JSON object of relation
     * rows.
     */
    public Object getRelEvents(String eventId, boolean sendToServer) {
        JSONObject eventRelations = new JSONObject();
        Cursor query;

        if(!sendToServer) {
            // The union covers relations stored in either direction, and each side joins the title
            // of the other event.
            query = db.rawQuery("select event_id, rel_event_id, events.title, events.start from event_rel left join events on events.id=rel_event_id where event_id=? union select event_id, rel_event_id, events.title, events.start from event_rel left join events on events.id=event_id where rel_event_id=?", new String[]{eventId, eventId});

            if(query.getCount() == 0){
                query.close();
                return null;
            }

            while (query.moveToNext()) {
                JSONObject relEvent = new JSONObject();

                try {
                    relEvent.put("event_id", query.getString(0));
                    relEvent.put("rel_event_id", query.getString(1));
                    // Keeps the first 16 characters of start, "yyyy-MM-dd HH:mm". start must be
                    // non-null and at least that long.
                    relEvent.put("title", query.getString(2) + " (" + query.getString(3).substring(0, 16) + ")");
                    // Keyed by the event on the other side of the relation, whichever column holds
                    // it.
                    eventRelations.put((query.getString(1).equals(eventId)) ? query.getString(0) : query.getString(1), relEvent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            query.close();
        }else{
            query = db.rawQuery("select event_id, rel_event_id, (select itb_id from events where id=event_id) as event_itb_id, (select itb_id from events where id=rel_event_id) as rel_itb_id  from event_rel where event_id=? union select event_id, rel_event_id, (select itb_id from events where id=event_id) as event_itb_id, (select itb_id from events where id=rel_event_id) as rel_itb_id  from event_rel where rel_event_id=?", new String[]{eventId, eventId});

            if(query.getCount() == 0){
                query.close();
                return null;
            }

            while (query.moveToNext()) {
                JSONObject relEvent = new JSONObject();

                try {
                    relEvent.put("event_id", query.getString(0));
                    relEvent.put("rel_event_id", query.getString(1));
                    relEvent.put("event_itb_id", query.getString(2));
                    relEvent.put("rel_itb_id", query.getString(3));

                    // Keyed by the event on the other side of the relation, as above, so each
                    // relation keeps its own key.
                    eventRelations.put((query.getString(1).equals(eventId)) ? query.getString(0) : query.getString(1), relEvent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            query.close();
        }

        return eventRelations;
    }

    public Object getRelParticipants(String eventId, boolean sendToServer) {
        JSONObject participant = new JSONObject();

        Cursor query = db.rawQuery("select itb_id, nickname from event_participants left join crm_org on crm_org.itb_id=crm_id where event_id=?", new String[]{eventId});

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        while (query.moveToNext()) {
            try {
                // When sendToServer is true the nickname is replaced by "-".
                if(!sendToServer)
                    participant.put(query.getString(0), query.getString(1));
                else
                    participant.put(query.getString(0),"-");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        query.close();

        return participant;
    }

    /**
     * Unlike the other lookups, this returns an empty object rather than null when nothing
     * matches. Only the first row is used.
     */
    public Object getProjectByEvent(String eventId) {

        Cursor query = db.rawQuery("select projects.id, title, start, `end` from projects_events left join projects on projects.id=project_id where event_id=?", new String[]{eventId});

        List<String> fields = new ArrayList<>(Arrays.asList(query.getColumnNames()));
        JSONObject project = new JSONObject();

        if(query.getCount() == 0) {
            return project;
        }

        query.moveToNext();

        try {
            for(int i = 0; i < fields.size(); i++) {
                project.put(fields.get(i), query.getString(query.getColumnIndex(fields.get(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return project;
    }

    public Object getRelUsers(String eventId, boolean countOnly) {
        JSONObject userNames = new JSONObject();
        // langId is concatenated into the SQL. A null langId becomes "id_lang=null", which matches
        // no user.
        Cursor query = db.rawQuery("select itb_id, name, surname from event_users left join users on users.itb_id=user_id and id_lang="+ langId +" where event_id=?", new String[]{eventId});

        // The count includes rows with no matching user.
        if(countOnly){
            int cntRes = query.getCount();
            query.close();
            return cntRes;
        }

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        while (query.moveToNext()) {
            try {
                // Rows whose user did not match the join have a null first column and are left
                // out.
                if(!query.isNull(0)) {
                    userNames.put(query.getString(0), query.getString(1) + " " + query.getString(2));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        query.close();

        return userNames;
    }

    public boolean isRel(String eventId) {
        Cursor query = db.rawQuery("select id from event_rel where event_id=? or rel_event_id=? limit 1", new String[]{eventId, eventId});

        if(query.getCount() == 0){
            query.close();
            return false;
        }else{
            return true;
        }
    }

    public Object getNotification(String eventId) {
        JSONObject rowObject = new JSONObject();

        Cursor query = db.rawQuery("select * from event_notify where event_id=?", new String[]{eventId});

        if(query.getCount() == 0){
            query.close();
            return null;
        }

        // Only the first notification row of the event is returned.
        query.moveToNext();

        try {
            rowObject.put("user_id", query.getString(query.getColumnIndex("user_id")));
            rowObject.put("is_notify", query.getString(query.getColumnIndex("is_notify")));
            rowObject.put("time_start_on", query.getString(query.getColumnIndex("time_start_on")));
            rowObject.put("time_start", query.getString(query.getColumnIndex("time_start")));
            rowObject.put("time_end_on", query.getString(query.getColumnIndex("time_end_on")));
            rowObject.put("time_end", query.getString(query.getColumnIndex("time_end")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        query.close();

        return rowObject;
    }

    /**
     * Inserts up to repeat_times copies of an event, each offset from start_date. Nothing is
     * inserted when repeat_times is above 30 or repeat_method is unknown.
     */
    private void insert_repetitive_events(JSONObject jApply, long headEventId, String account_id) {
        String startDateS=null, endDateS;
        Calendar c = Calendar.getInstance();

        // "00" is literal text, so seconds are always formatted as 00. Parsed input must end in
        // ":00", which is why ":00" is appended to start_time and end_time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        // Settings are read for the current calendar year, whatever year the occurrences fall in.
        JSONObject settings = getSettings(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), account_id);

        try {
            if(!settings.has("weekendDays"))
                settings.put("weekendDays", "[]");
            if(!settings.has("holidays"))
                settings.put("holidays", "{}");
            if(!settings.has("workingDays"))
                settings.put("workingDays", "{}");
            if(!settings.has("workingTime"))
                settings.put("workingTime", "[]");

            int repeatTimes = jApply.getInt("repeat_times");

            if (jApply.get("repeat_method").equals("every_day") && repeatTimes <= 30) {

                int i = 1, dayOffset = 0;
                while(i<=repeatTimes){
                    if(jApply.getInt("repeat_days") == 1){
                        String day;
                        int d;
                        // Skip weekend days and holidays unless they are marked as working days
                        do {
                            // dayOffset carries over between occurrences, so each new search
                            // starts after the day last used. Every date is recomputed from
                            // start_date rather than accumulated.
                            dayOffset++;
                            c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                            c.add(Calendar.DATE, dayOffset);
                            startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                            day = new SimpleDateFormat("MMdd").format(c.getTime());
                            // Weekday index with Monday as 0 and Sunday as 6
                            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                            if(dayOfWeek == 1) d=6;
                            else d=dayOfWeek-2;

                            // The end uses start_date with end_time on the same offset, so an
                            // end_time earlier than start_time yields an end before the start.
                            c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                            c.add(Calendar.DATE, dayOffset);
                            endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
                        } while ((settings.getString("weekendDays").contains(String.valueOf(d)) || new JSONObject(settings.getString("holidays")).has(day)) && !new JSONObject(settings.getString("workingDays")).has(day));
                    }else{
                        dayOffset++;
                        c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                        c.add(Calendar.DATE, dayOffset);
                        startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                        c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                        c.add(Calendar.DATE, dayOffset);
                        endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());
                    }
                    // Day repeats pass the day offset. The other methods pass the occurrence
                    // number.
                    insert_repetitive_query(headEventId, startDateS, endDateS, dayOffset, Calendar.DATE);
                    i++;
                }
            } else if (jApply.get("repeat_method").equals("every_week") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    c.add(Calendar.DATE, 7 * i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.DATE, 7 * i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(headEventId, startDateS, endDateS, i, 6 /* WEEK */);

                }
            } else if (jApply.get("repeat_method").equals("every_month") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    // Calendar clamps to the month's length. Jan 31 plus one month gives the last
                    // day of February, while plus two months gives Mar 31, because each is
                    // computed from start_date.
                    c.add(Calendar.MONTH, i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.MONTH, i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(headEventId, startDateS, endDateS, i, Calendar.MONTH);

                }
            } else if (jApply.get("repeat_method").equals("every_year") && repeatTimes <= 30) {

                for (int i = 1; i <= repeatTimes; i++) {

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("start_time") + ":00"));
                    c.add(Calendar.YEAR, i);
                    startDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    c.setTime(dateFormat.parse(jApply.getString("start_date") + " " + jApply.getString("end_time") + ":00"));
                    c.add(Calendar.YEAR, i);
                    endDateS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(c.getTime());

                    insert_repetitive_query(headEventId, startDateS, endDateS, i, Calendar.YEAR);

                }
            }

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }catch (Exception e){
            // Logs the settings in use when something other than a JSON or date error stops the
            // loop.
            d(settings.toString());
            e.printStackTrace();
        }
    }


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
        List<String> params = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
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
                // A period of 6 is a week and moves the time by 7 * delta days, as the occurrence
                // itself moved. Any other period is passed to Calendar.add as a field constant.
                if (period == 6) calendar.add(Calendar.DAY_OF_MONTH, 7 * delta);
                else calendar.add(period, delta);
                cv.put("time_start", simpleDateFormat.format(calendar.getTime()));

                calendar.setTime(simpleDateFormat.parse(cur_notify.getString(cur_notify.getColumnIndex("time_end"))));
                if (period == 6) calendar.add(Calendar.DAY_OF_MONTH, 7 * delta);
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
            cursor.close();
            cursor = db.rawQuery("select * from logs where is_read=1 order by date desc limit 20", null);
            if (cursor.getCount() == 0) {
                cursor.close();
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
        String itb_ids = "";

        // An empty from_date means the current month, as a "yyyy-MM" string.
        if (from_date.isEmpty()) {
            from_date = new SimpleDateFormat("yyyy-MM").format(new Date());
        }

        Cursor cursor = db.rawQuery("select itb_id from accounts where type='pro' and is_active=1", null);
        while (cursor.moveToNext()) {
            // Account ids are joined with commas, for example "12,40". The request is still sent
            // with an empty list when no active pro account exists.
            if (!itb_ids.isEmpty()) itb_ids += ",";
            itb_ids += cursor.getString(0);
        }
        cursor.close();

        JSONObject json = new JSONObject();
        try {
            json.put("action", "getEventsFromServer");
            json.put("date", from_date);
            json.put("itb_ids", itb_ids);
            // When langId is null, org.json leaves the idLang key out.
            json.put("idLang", langId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        d(json.toString());
        ws.send(json.toString());
    }


    /*
    по апи получает события для всех pro аккаунтов
     */
    public void getEventsFromServer_AllAccounts(String from_date) {
        // Unlike the websocket request, this also includes inactive pro accounts. Accounts are
        // synced one after another in id order.
        Cursor cursor = db.rawQuery("select id, token from accounts where type='pro' order by id asc ", null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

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

            // rel_tasks: the relations of the events just saved
            for (int i = 0; i < object.getJSONArray("events").length(); i++) {
                jsonObject = object.getJSONArray("events").getJSONObject(i);

                String local_event_id = getId_by_ItbId(jsonObject.getString("id"));

                // clear previous rel_tasks
                db.delete("event_rel", "event_id=?", new String[]{local_event_id});
                db.delete("event_rel", "rel_event_id=?", new String[]{local_event_id});

                // An empty relation set can arrive as the text "[]", which getJSONObject would
                // reject. Empty strings and "[]" are therefore skipped, while the old links are
                // still cleared above.
                if (!jsonObject.getString("rel_task").isEmpty() && !jsonObject.getString("rel_task").equals("[]")) {
                    keys = jsonObject.getJSONObject("rel_task").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        ContentValues cv = new ContentValues();
                        cv.put("event_id", local_event_id);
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
                        cv.put("rel_event_id", local_event_id);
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
                if (cursor.getInt(1) == 1) {
                    cursor.close();
                    return;
                }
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
                if (cursor.getInt(1) == 1) {
                    cursor.close();
                    return;
                }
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
                    // Comment dates are cut to their first 19 characters; a minute-precision value
                    // gets ":00".
                    cv.put("date", comment.getString("date").substring(0, Math.min(19, comment.getString("date").length())) + (comment.getString("date").length() < 19 ? ":00" : ""));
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

    /**
     * An account_id inside data, when present, overrides the accountId argument.
     */
    public void saveCalendarSettings(String data, boolean not_sync, String accountId) {
        try {
             JSONObject jsonData = new JSONObject(data);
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
             c.close();

             ContentValues cv2 = new ContentValues();
             cv2.put("value", jsonData.getString("weekendDays"));
             // not_sync is never set for account "1", even when requested.
             if (not_sync && !curAccountId.equals("1")) {
                 cv2.put("not_sync", 1);
             }
             db.update("settings", cv2, "account_id=? and year=? and key='weekendDays'", new String[]{curAccountId, jsonData.getString("year")});

             ContentValues cv3 = new ContentValues();
             cv3.put("value", jsonData.getString("holidays"));
            if (not_sync && !curAccountId.equals("1")) {
                cv3.put("not_sync", 1);
            }
             db.update("settings", cv3, "account_id=? and year=? and key='holidays'", new String[]{curAccountId, jsonData.getString("year")});

             ContentValues cv4 = new ContentValues();
             // The incoming key is "workdays" but it is stored under "workingDays".
             cv4.put("value", jsonData.getString("workdays"));
            if (not_sync && !curAccountId.equals("1")) {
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
            if (not_sync && !curAccountId.equals("1")) {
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
            c.close();
            return true;
        }
        else {
            while (c.moveToNext()) {
                if (!removeAccount(c.getString(0))) {
                    c.close();
                    return false;
                }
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
        if ("OK".equals(response)) {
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
        c3.close();
    }

    /**
     * Projects that ended before today with a status other than 2 or 5 are set to 5. Their events
     * not in 2, 3, 8 or 9 are set to 9, each with a system history row.
     */
    public void checkProjects() {
        Calendar rightNow = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String strSql = "select id, title from projects where (status_id not in (2, 5) or status_id is null) and end < '" + sdf.format(rightNow.getTime()) + "' ";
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

                // start is stored as "yyyy-MM-dd HH:mm:00" and compared as text with today's
                // "yyyy-MM-dd". Only events starting before today's midnight qualify; a start at
                // today's 00:00 compares greater and is skipped.
                String strSql = "select * from events where (status_id not in (2, 9, 8) or status_id is null) and is_archive is null and (type_id=1 or type_id is null) and form_id is null and start < '" + startDate + "' ";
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
                        Cursor c7 = db.rawQuery("select id from event_statuses where event_id = ? and status_id=1 order by id desc limit 1", new String[]{c.getString(c.getColumnIndex("id"))});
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
            c4.close();
            return false;
        }
        else {
            String value = c4.getString(0);
            c4.close();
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
                        row.add(table.get(i - 1).get(0));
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
                    if ((!table.get(i).get(1).isEmpty() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() < fromtime.getTime() && fromtime.getTime() < sdf1.parse(curDate + table.get(i).get(1) + ":00").getTime() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() > totime.getTime()) ||
                            (table.get(i).get(1).isEmpty() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() < fromtime.getTime() && sdf1.parse(curDate + table.get(i).get(0) + ":00").getTime() > totime.getTime())) {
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
                c1.close();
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
        c.close();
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
            // through. An event with no type has no type name.
            String typeName = c.isNull(c.getColumnIndex("type_name")) ? "" : c.getString(c.getColumnIndex("type_name")).toLowerCase();
            if (c.getInt(c.getColumnIndex("time_start_on")) == 1 && c.getString(c.getColumnIndex("time_start")).equals(cDateTime) &&
                    (c.isNull(c.getColumnIndex("status_id")) || c.getInt(c.getColumnIndex("status_id")) == 4 || c.getInt(c.getColumnIndex("status_id")) == 5 || c.getInt(c.getColumnIndex("status_id")) == 6)) {
                String message = getMessagesByCode("notifyTextStart").replace("<TIME>", c.getString(c.getColumnIndex("start")).substring(0,16)).replace("<TEXT>", c.getString(c.getColumnIndex("title"))).replace("<TYPE>", typeName);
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
                String message = this.getMessagesByCode("notifyTextEnd").replace("<TIME>", c.getString(c.getColumnIndex("end")).substring(0,16)).replace("<TEXT>", c.getString(c.getColumnIndex("title"))).replace("<TYPE>", typeName);
                String link = "openevent:" + c.getString(c.getColumnIndex("event_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sendNotification(idNotif++, message, "", link, notify_sound_on == 0);
                }
                saveLogs(message, c.getString(c.getColumnIndex("event_id")));
                setBell();
                speak(message);
            }
        }
        c.close();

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

    public void setImgSockets(String state){
        Intent intent = new Intent("AppBroadcast");
        intent.putExtra("action", "SET_IMG_SOCKETS");
        intent.putExtra("type", state);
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
            cursor.close();
            return false;
        }

        while(cursor.moveToNext()){
            JSONObject itemData = getProject(cursor.getString(0), true);
            // Empty project objects are left out of the batch.
            if(itemData.length() > 0) {
                projectList.put(itemData);
            }
        }
        cursor.close();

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
            writeFileStream.writeBytes("--" + attachmentBoundary + "--" + "\r\n");

            // This sends the request and reads the status. The reply is processed only on 200; any
            // other status leaves every flag set.
            int serverResponseCode = connection.getResponseCode();
            connection.getResponseMessage();

            if(serverResponseCode == HttpsURLConnection.HTTP_OK){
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
            cursor.close();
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
        cursor.close();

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
                fileInputStream.close();
            }
            writeFileStream.writeBytes("--" + attachmentBoundary + "--" + "\r\n");

            int serverResponseCode = connection.getResponseCode();
            connection.getResponseMessage();

            if(serverResponseCode == HttpsURLConnection.HTTP_OK){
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
            String account_itb_id = cursorAccount.getString(0);
            cursorAccount.close();

            try {
                jData.append(account_itb_id, item);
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

    public void checkAction_FromServer(String accountId, String token) {
// проверка действий от сервера
        String res = new Request().get(AppActivity.URL_API + "apptask/default/get-calendar-action",
                "device_id=" + device_id + "&token=" + token);

        if (res != null && !res.isEmpty()) {
            try {
                int result = 0;
                JSONArray jsonArray = new JSONArray(res);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject m = jsonArray.getJSONObject(i);
                    Iterator<String> it = m.keys();

                    while (it.hasNext()) {
                        String key = it.next();
                        Object item = m.get(key);
                        if (key.equals("sync")) {
                            result = parse_checkAction_FromServer(new JSONObject(item.toString()), accountId);
                            if (result == 0)
                                return;
                            if (result == 1)
                                getEventsFromServer_AllAccounts("");
                        }
                    }
                }
                updateView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private int afterSyncEventsFromApp(JSONObject mObj, String accountId) {
        try {
            if (!mObj.isNull("error")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    sendNotification(idNotif++, mObj.getString("error"), "", "", false);
                return 0;
            }

            if (!mObj.isNull("events")) {
                JSONObject eventsObj = mObj.getJSONObject("events");
                Iterator<String> it = eventsObj.keys();
                while (it.hasNext()) {
                    String ind = it.next();
                    ContentValues val = new ContentValues();
                    val.put("itb_id", eventsObj.getString(ind));
                    db.update("events", val, "id=?", new String[]{ind});
                }
            }

            if (!mObj.isNull("sync")) {
                JSONObject eventsObj = mObj.getJSONObject("sync");
                Iterator<String> it = eventsObj.keys();
                while (it.hasNext()) {
                    String ind = it.next();

                    if (eventsObj.getString(ind).equals("1")) {
                        ContentValues val = new ContentValues();
                        val.putNull("not_sync");
                        db.update("events", val, "id=?", new String[]{ind});
                    }
                }
            }

            if (mObj.has("attachments")) {
                JSONObject eventsObj = mObj.getJSONObject("attachments");
                Iterator<String> it = eventsObj.keys();
                while (it.hasNext()) {
                    String ind = it.next();

                    Cursor cur1 = db.rawQuery("select location from event_attachments where id=? and attachment_id is null", new String[]{ind});
                    if (cur1.getCount() > 0) {
                        cur1.moveToNext();
                        new File(cur1.getString(0)).delete();
                    }
                    cur1.close();
                    ContentValues val = new ContentValues();
                    val.put("attachment_id", eventsObj.getJSONObject(ind).getString("id"));
                    val.put("location", eventsObj.getJSONObject(ind).getString("location"));
                    db.update("event_attachments", val, "id=?", new String[]{ind});
                }
            }

            if (!mObj.isNull("comments")) {
                JSONObject eventsObj = mObj.getJSONObject("comments");
                Iterator<String> it = eventsObj.keys();
                while (it.hasNext()) {
                    String ind = it.next();
                    ContentValues val = new ContentValues();
                    val.put("user_id", eventsObj.getString(ind));
                    db.update("event_comments", val, "id=?", new String[]{ind});
                }
            }

            if (!mObj.isNull("assignment")) {
                JSONObject eventsObj = mObj.getJSONObject("assignment");
                Iterator<String> it = eventsObj.keys();
                boolean checkUpdateEvent = false;
                while (it.hasNext()) {
                    String ind = it.next();

                    if (eventsObj.getString(ind).equals("1")) {
                        Cursor cur = db.rawQuery("select location from event_attachments where event_id=?", new String[]{ind});
                        while (cur.moveToNext()) {
                            new File(cur.getString(0)).delete();
                        }
                        cur.close();
                        db.delete("event_attachments", "event_id=?", new String[]{ind});
                        db.delete("event_comments", "event_id=?", new String[]{ind});
                        db.delete("event_notify", "event_id=?", new String[]{ind});
                        db.delete("event_rel", "event_id=?", new String[]{ind});
                        db.delete("event_statuses", "event_id=?", new String[]{ind});
                        db.delete("event_users", "event_id=?", new String[]{ind});
                        db.delete("event_participants", "event_id=?", new String[]{ind});
                        db.delete("events", "id=?", new String[]{ind});
                        checkUpdateEvent = true;
                    }
                }
                if (checkUpdateEvent) return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    private int afterRemoveEventsFromApp(JSONArray mObj) {
        try {
            for (int i = 0; i < mObj.length(); i++) {
                removeEvent(getId_by_ItbId(mObj.getString(i)), "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    private int afterGetEventsFromServer(JSONObject mObj, String accountId) {
        try {
            syncUsersFromServer(mObj.getJSONArray("users"), accountId);
            saveCalendarSettings(mObj.getString("settings"), false, accountId);
            syncCrmOrgFromServer(mObj.getJSONArray("crm_org"), accountId);
            updateLists();

            JSONArray eventsArray = mObj.getJSONArray("events");
            for (int i = 0; i < eventsArray.length(); i++) {
                syncEventsFromServer(eventsArray.getJSONObject(i), accountId);
            }

            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject itemObj = eventsArray.getJSONObject(i);
                String event_id = getId_by_ItbId(itemObj.getString("id"));

                db.delete("event_rel", "event_id=?", new String[]{event_id});
                db.delete("event_rel", "rel_event_id=?", new String[]{event_id});

                if (!itemObj.getString("rel_task").isEmpty() && !itemObj.getString("rel_task").equals("[]")) {
                    JSONObject listRel = itemObj.getJSONObject("rel_task");
                    Iterator<String> it = listRel.keys();
                    while (it.hasNext()) {
                        String rel_id = it.next();
                        ContentValues val1 = new ContentValues();
                        val1.put("event_id", event_id);
                        val1.put("rel_event_id", getId_by_ItbId(rel_id));
                        db.insert("event_rel", null, val1);
                    }
                }

                if (!itemObj.getString("rel_task_parent").isEmpty() && !itemObj.getString("rel_task_parent").equals("[]")) {
                    JSONObject listRel = itemObj.getJSONObject("rel_task_parent");
                    Iterator<String> it = listRel.keys();
                    while (it.hasNext()) {
                        String rel_id = it.next();
                        ContentValues val1 = new ContentValues();
                        val1.put("event_id", getId_by_ItbId(rel_id));
                        val1.put("rel_event_id", event_id);
                        db.insert("event_rel", null, val1);
                    }
                }
            }

            if (eventsArray.length() > 0)
                return 1;
        } catch (Exception e) {
        }

        return 0;
    }

    public int parse_checkAction_FromServer(JSONObject mObj, String accountId) {
// парсинг команд от сервера
        try {
            if (mObj.has("action")) {
                String action = mObj.getString("action");
                d("action=" + action);

                if (action.equals("afterSyncEventsFromApp")) {
                    return afterSyncEventsFromApp(mObj.getJSONObject("data"), accountId);
                }

                if (action.equals("afterRemoveEventsFromApp")) {
                    return afterRemoveEventsFromApp(mObj.getJSONArray("data"));
                }

                if (action.equals("afterGetEventsFromServer")) {
                    return afterGetEventsFromServer(mObj.getJSONObject("data"), accountId);
                }
            }

            if (mObj.has("voiceAlert")) {
                Core.speak(mObj.getString("voiceAlert"));
            }

            if (mObj.has("isAdmin")) {
                db.execSQL("update accounts set is_admin=? where itb_login=?", new Object[]{mObj.getString("isAdmin"), mObj.getString("login")});
                Intent intent = new Intent("AppBroadcast");
                intent.putExtra("action", "restartApp");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            if (mObj.has("multiAccountOn")) {
                db.execSQL("update accounts set isMultiAccount=1 where id=1");
                sendNotification(0, "You have access to the \"multi-account\" mode. ", "", "", false);
                Intent intent = new Intent("AppBroadcast");
                intent.putExtra("action", "restartApp");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            if (mObj.has("multiAccountOff")) {
                if (isMultiAccount == 1) {
                    Cursor cur = db.rawQuery("select id from accounts where type='pro' order by id asc ", null);
                    if (cur.getCount() > 1) {
                        while (cur.moveToNext()) {
                            removeAccount(cur.getString(0));
                        }
                        db.execSQL("update accounts set is_active=1 where id=1");
                    } else if (cur.getCount() == 1) {
                        db.execSQL("update accounts set is_active=0 where id=1");
                        cur.moveToNext();
                        db.execSQL("update accounts set is_active=1 where id=" + cur.getString(0));
                    }
                    cur.close();
                    db.execSQL("update accounts set isMultiAccount=0 where id=1");
                    Intent intent = new Intent("AppBroadcast");
                    intent.putExtra("action", "restartApp");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }

            if (mObj.has("patchDB")) {
                try {
                    savePatch(mObj.getJSONArray("patchDB"));
                    Intent intent = new Intent("AppBroadcast");
                    intent.putExtra("action", "SEND_ALERT_PATCH");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    sendNotification(0, getMessagesByCode("messageNewPatch"),
                            "", "applypatch:", false);
                } catch (JSONException ex) {
                }

                return 0;
            }

            if (mObj.has("getDB")) {
                sendDBtoServer();
                return 0;
            }

            if (mObj.has("blocked")) {
                Intent intent = new Intent("AppBroadcast");
                intent.putExtra("action", "SEND_ALERT_BLOCKED");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                return 0;
            }

// добавим новое событие, изменим существующее
            if (mObj.has("events")) {
                JSONArray arrayEvents = mObj.getJSONArray("events");
                for (int i = 0; i < arrayEvents.length(); i++) {
                    JSONObject mObjEvent = arrayEvents.getJSONObject(i);
                    syncEvent_FromServer(mObjEvent, accountId);
                }
            }

            if (mObj.has("projects")) {
                JSONArray arrayProjects = mObj.getJSONArray("projects");
                for (int i = 0; i < arrayProjects.length(); i++) {
                    JSONObject mObjProject = arrayProjects.getJSONObject(i);
                    syncProject_FromServer(mObjProject, accountId);
                }
            }

// напоминание
            if (mObj.has("remind")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    JSONObject remindObj = new JSONObject(mObj.getString("remind"));
                    String link = "";
                    Cursor cur = db.rawQuery("select id from events where itb_id=?", new String[]{remindObj.getString("itb_id")});
                    if (cur.moveToNext())
                        link = "openevent:" + cur.getString(0);
                    cur.close();
                    sendNotification(idNotif++, remindObj.getString("text"), "", link, false);
                }
            }

            if (mObj.has("settings_calendar")) {
                JSONObject settingsObj = mObj.getJSONObject("settings_calendar");
                saveCalendarSettings(settingsObj.toString(), false, accountId);
                if (settingsObj.getString("year").equals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))) && this.accountId.equals(accountId)) {
                    updateLists();
                }
            }

            if (mObj.has("settings_notification")) {
                JSONObject notifyObj = mObj.getJSONObject("settings_notification");
                ContentValues val = new ContentValues();
                val.put("notify_time_start", notifyObj.getInt("notify_time_start"));
                val.put("notify_time_end", notifyObj.getInt("notify_time_end"));
                val.put("notify_time_allday", notifyObj.getInt("notify_time_allday"));
                val.put("is_notify", notifyObj.getInt("is_notify"));
                db.update("accounts", val, "id=" + accountId, null);
                if (this.accountId.equals(accountId)) {
                    is_notify = notifyObj.getInt("is_notify");
                    notify_time_start = notifyObj.getInt("notify_time_start");
                    notify_time_end = notifyObj.getInt("notify_time_end");
                    notify_time_allday = notifyObj.getString("notify_time_allday");
                    updateLists();
                }
            }

            if (mObj.has("users")) {
                db.delete("users", "account_id=" + accountId, null);
                db.delete("sqlite_sequence", "name='users'", null);
                JSONArray arrayUsers = mObj.getJSONArray("users");
                for (int i = 0; i < arrayUsers.length(); i++) {
                    try {
                        JSONObject itemObj = arrayUsers.getJSONObject(i);
                        ContentValues val = new ContentValues();

                        val.put("account_id", accountId);
                        val.put("itb_id", itemObj.getString("id"));
                        val.put("id_lang", itemObj.getString("id_lang"));
                        val.put("email", itemObj.getString("email"));
                        val.put("name", itemObj.getString("name"));
                        val.put("surname", itemObj.getString("surname"));
                        val.put("midname", itemObj.getString("midname"));

                        db.insert("users", null, val);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                db.execSQL("delete from event_users where user_id not in (select itb_id from users)");
                updateLists();
            }

            if (mObj.has("list_crm_org")) {
                syncCrmOrgFromServer(mObj.getJSONArray("list_crm_org"), accountId);
                db.execSQL("delete from event_participants where crm_id not in (select itb_id from crm_org)");
                updateLists();
            }

            if (mObj.has("del_crm_org")) {
                db.delete("crm_org", "account_id=? and itb_id=?", new String[]{accountId, mObj.getString("del_crm_org")});
                db.delete("event_participants", "crm_id=?", new String[]{mObj.getString("del_crm_org")});
                updateLists();
            }

            if (mObj.has("crm_org")) {
                JSONObject crmObj = mObj.getJSONObject("crm_org");
                db.delete("crm_org", "account_id=? and itb_id=?", new String[]{accountId, crmObj.getString("itb_id")});
                try {
                    ContentValues val = new ContentValues();
                    val.put("account_id", accountId);
                    val.put("itb_id", crmObj.getString("itb_id"));
                    if (!crmObj.getString("contact_type").equals("null"))
                        val.put("contact_type", crmObj.getString("contact_type"));
                    val.put("partner_type", crmObj.getString("partner_type"));
                    val.put("email", crmObj.getString("email"));
                    val.put("nickname", crmObj.getString("nickname"));

                    db.insert("crm_org", null, val);
                    updateLists();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

// новые статусы
            if (mObj.has("itb_id")) {
                Cursor cur = db.rawQuery("select id, title from events where itb_id=?", new String[]{mObj.getString("itb_id")});
                if (cur.getCount() > 0) {
                    cur.moveToNext();
                    if (mObj.has("statuses")) {
                        db.delete("event_statuses", "event_id=" + cur.getString(0), null);

                        JSONArray arrayStatuses = mObj.getJSONArray("statuses");
                        String status_id = null;
                        for (int i = 0; i < arrayStatuses.length(); i++) {
                            JSONObject itemObj = arrayStatuses.getJSONObject(i);

                            if (!itemObj.getString("status_id").equals("null"))
                                status_id = itemObj.getString("status_id");

                            ContentValues val = new ContentValues();
                            val.put("event_id", cur.getString(0));
                            if (itemObj.getString("user_id").equals("null")) val.putNull("user_id");
                            else val.put("user_id", itemObj.getString("user_id"));
                            val.put("date", itemObj.getString("date").substring(0, Math.min(19, itemObj.getString("date").length())) + (itemObj.getString("date").length() < 19 ? ":00" : ""));
                            val.put("status_id", status_id);

                            db.insert("event_statuses", null, val);
                        }

                        ContentValues val = new ContentValues();
                        val.put("status_id", status_id);

                        if (mObj.has("statuses_event_date")) {
                            JSONObject itemObj = mObj.getJSONObject("statuses_event_date");
                            val.put("start", itemObj.getString("start"));
                            val.put("end", itemObj.getString("end"));
                        }
                        db.update("events", val, "id=?", new String[]{cur.getString(0)});

                        // With no status left there is no change to announce.
                        if (status_id != null) {
                            Cursor curSt = db.rawQuery("select name from list_statuses where id_lang=? and id=?", new String[]{String.valueOf(langId), status_id});
                            curSt.moveToNext();
                            String status_name = curSt.getString(0);
                            curSt.close();

                            String message = getMessagesByCode("notifyChangeStatus").replace("<STATUS>", status_name).replace("<TEXT>", cur.getString(1));
                            alertUpdateEvent(message, "openevent:" + cur.getString(0), cur.getString(0));
                            speak(message);
                        }
                    }

// новые комментарии
                    if (mObj.has("comments")) {
                        db.delete("event_comments", "event_id=" + cur.getString(0), null);

                        JSONArray arrayComments = mObj.getJSONArray("comments");
                        for (int i = 0; i < arrayComments.length(); i++) {
                            JSONObject itemObj = arrayComments.getJSONObject(i);

                            ContentValues val = new ContentValues();
                            val.put("event_id", cur.getString(0));
                            if (itemObj.getString("user_id").equals("null")) val.putNull("user_id");
                            else val.put("user_id", itemObj.getString("user_id"));
                            val.put("date", itemObj.getString("date").substring(0, Math.min(19, itemObj.getString("date").length())) + (itemObj.getString("date").length() < 19 ? ":00" : ""));
                            val.put("text", itemObj.getString("text"));

                            db.insert("event_comments", null, val);
                        }
                        alertUpdateEvent(getMessagesByCode("alertUpdateCommentsEvent").replace("<TEXT>", cur.getString(1)),
                                "openevent:" + cur.getString(0),
                                cur.getString(0));
                        speak(getMessagesByCode("alertUpdateCommentsEvent").replace("<TEXT>", cur.getString(1)));
                    }
                }
                cur.close();
            }

// удалим события
            if (mObj.has("removeEvent")) {
                JSONArray arrayEvents = mObj.getJSONArray("removeEvent");
                for (int i = 0; i < arrayEvents.length(); i++) {
                    Cursor cur = db.rawQuery("select id, title from events where itb_id=?", new String[]{arrayEvents.getString(i)});
                    if (cur.getCount() > 0) {
                        cur.moveToNext();
                        String eventId = cur.getString(0);
                        Cursor cur1 = db.rawQuery("select location from event_attachments where event_id=" + eventId, null);
                        while (cur1.moveToNext()) {
                            new File(cur1.getString(0)).delete();
                        }
                        cur1.close();
                        db.delete("event_attachments", "event_id=" + eventId, null);
                        db.delete("event_notify", "event_id=" + eventId, null);
                        db.delete("event_statuses", "event_id=" + eventId, null);
                        db.delete("events", "id=" + eventId, null);
                    }
                    cur.close();
                }
            }

// добавление или удаление события doc-doc
            if (mObj.has("syncEventDoc")) {
                if (mObj.getJSONObject("syncEventDoc").has("delete")) {
                    String doc_id = mObj.getJSONObject("syncEventDoc").getJSONObject("delete").getString("docId");
                    String table_id = mObj.getJSONObject("syncEventDoc").getJSONObject("delete").getString("tableId");
                    db.delete("events", "doc_id=? and table_id=?", new String[]{doc_id, table_id});
                }
                if (mObj.getJSONObject("syncEventDoc").has("add")) {
                    JSONObject mObjDoc = mObj.getJSONObject("syncEventDoc").getJSONObject("add");
                    ContentValues val = new ContentValues();
                    val.put("itb_id", mObjDoc.getString("id"));
                    val.put("title", mObjDoc.getString("title"));
                    val.put("description", mObjDoc.getString("description"));
                    val.put("start", mObjDoc.getString("start"));
                    val.put("end", mObjDoc.getString("end"));
                    val.put("allDay", mObjDoc.getString("allDay"));
                    val.put("repeat_type", mObjDoc.getString("repeat_type"));
                    val.put("color", mObjDoc.getString("color"));
                    val.put("table_id", mObjDoc.getString("table_id"));
                    val.put("doc_id", mObjDoc.getString("doc_id"));
                    val.put("form_id", mObjDoc.getString("form_id"));
                    val.put("url", mObjDoc.getString("url"));
                    db.insert("events", null, val);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
        return 2;
    }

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
                JSONArray statuses_arr = event_obj_s.getJSONArray("statuses");
                // status_id carries across iterations. An entry whose status_id is null inherits
                // the last non-null value from an earlier entry, and entries before the first
                // non-null one are stored with a null status.
                String status_id = null;
                for (int i = 0; i < statuses_arr.length(); i++) {
                    JSONObject status_obj_s = statuses_arr.getJSONObject(i);

                    if(!status_obj_s.getString("status_id").equals("null"))
                        status_id = status_obj_s.getString("status_id"); //current status;

                    ContentValues statuses = new ContentValues();
                    statuses.put("event_id", event_id);
                    if(!status_obj_s.isNull("user_id"))
                        statuses.put("user_id", status_obj_s.getString("user_id"));
                    else statuses.put("is_system", 1); // system
                    // Dates shorter than 19 characters get ":00" appended once, so "YYYY-MM-DD
                    // HH:MM" (16 characters) becomes the 19-character "YYYY-MM-DD HH:MM:SS" form.
                    // Lengths of 17 or 18 still get the suffix and end up longer than 19.
                    statuses.put("date", status_obj_s.getString("date") +  ((status_obj_s.getString("date").length() < 19) ? ":00" : ""));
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
                    _comment.put("date", comment_obj_s.getString("date").substring(0, Math.min(19, comment_obj_s.getString("date").length())) + (comment_obj_s.getString("date").length() < 19 ? ":00" : ""));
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
    void alertUpdateEvent(String text, String link, String eventId) {
        //NOTIFICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendNotification(idNotif++, text, "", link, notify_sound_on == 0);
        }
        //LOGS
        saveLogs(text, eventId);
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
                    ins.close();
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
    public List<String> getTableColumns(String tableName) {
        String query = "select * from " + tableName + " limit 1";
        Cursor c = db.rawQuery(query, null);
        List<String> columns = new ArrayList<>(Arrays.asList(c.getColumnNames()));
        c.close();
        return columns;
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

    /**
     * Every method relies on db and mContext, and exportData also on sPref, so these must be set
     * before use.
     */

    public void exportData()
    {
        SharedPreferences.Editor ed;
        ed = sPref.edit();
        // Set before the worker starts so the flag is already present while events are read.
        ed.putInt("blockSync", 1);
        ed.apply();

        pd = new ProgressDialog(mContext);
        pd.setTitle("Export");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                String sql = "select * from events where is_private=1 and table_id is null ";
                sql += "order by id asc";
                Cursor cursor = db.rawQuery(sql, null);
                List<String> columnStrings = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
                int i=0;
                // The maximum equals the row count, so the bar is full after the last event.
                pd.setMax(cursor.getCount());
                while(cursor.moveToNext()) {
                    String event_id = cursor.getString(cursor.getColumnIndex("id"));
                    JSONObject jsonObject = new JSONObject();
                    try {

                        for(int k=0; k<columnStrings.size(); k++) {
                            jsonObject.put(columnStrings.get(k), cursor.getString(cursor.getColumnIndex(columnStrings.get(k))));
                        }

                        // getExportData returns null when an event has no child rows, and
                        // JSONObject.put with a null value removes the key, so such events simply
                        // lack "comments", "statuses", "notification" or "attachments".
                        jsonObject.put("comments", getExportData("select * from event_comments where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("statuses", getExportData("select * from event_statuses where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("notification", getExportData("select * from event_notify where event_id=" + event_id + " order by id asc"));
                        jsonObject.put("attachments", getExportData("select * from event_attachments where event_id=" + event_id + " order by id asc"));
                    } catch (JSONException e) {
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        // putString with a null value removes the key, so this also clears the int
                        // written at the start. Every exit path of the export thread does the same
                        // before broadcasting.
                        ed.putString("blockSync", null);
                        ed.apply();

                        Intent intent = new Intent("AppBroadcast");
                        intent.putExtra("action", "SEND_ALERT_EXPORT");
                        intent.putExtra("error", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        return;
                    }
                    i++;
                    jsonArray.put(jsonObject);
                    pd.incrementProgressBy(1);
                }
                cursor.close();

                // Nothing is written when there are no matching events, but the success broadcast
                // still goes out with countRec "0".
                if(i>0) {
                    // Names have one-second resolution, so two exports in the same second target
                    // the same file.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

                    String result = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/Download/" + sdf.format(new Date()) + ".itb";
                    try {
                        if (!new File(result).exists()) {
                            new File(result).createNewFile();
                        }
                        // The file holds Crypter.encrypt output of the whole array as UTF-8 text.
                        Files.write(Paths.get(result), Crypter.encrypt(jsonArray.toString()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
                        pd.dismiss();
                    } catch (IOException e) {
                        pd.dismiss();
                        File file = new File(result);
                        if (file.exists()) {
                            file.delete();
                        }
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        ed.putString("blockSync", null);
                        ed.apply();

                        Intent intent = new Intent("AppBroadcast");
                        intent.putExtra("action", "SEND_ALERT_EXPORT");
                        intent.putExtra("error", 1);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        return;
                    }
                }
                pd.dismiss();

                SharedPreferences.Editor ed;
                ed = sPref.edit();
                ed.putString("blockSync", null);
                ed.apply();

                Intent intent = new Intent("AppBroadcast");
                intent.putExtra("action", "SEND_ALERT_EXPORT");
                // Success carries the count as a String extra; failures carry the int extra error
                // = 1 instead.
                intent.putExtra("countRec", String.valueOf(i));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }).start();

    }

    /**
     * Returns null when the query has no rows, otherwise a JSONArray with every column as a
     * string. A row that fails JSON conversion is skipped and the rest are kept. Object is the
     * return type so both results fit.
     */
    private Object getExportData(String sql)
    {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        List<String> columnStrings = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        if(cursor.getCount()==0){
            cursor.close();
            return null;
        }
        while(cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject();
            try {
                for(int k=0; k<columnStrings.size(); k++) {
                    jsonObject.put(columnStrings.get(k), cursor.getString(cursor.getColumnIndex(columnStrings.get(k))));
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return jsonArray;
    }

    /**
     * Returns the local id for an itb_id, or null if none matches. Only the first row is used.
     */
    private String getId_by_ItbId(String itb_id)
    {
        String result = null;
        Cursor cursor = db.rawQuery("select id from events where itb_id=?", new String[]{itb_id});
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Reverse of getId_by_ItbId: local id to itb_id, or null if none matches.
     */
    private String getItbId_by_Id(String id)
    {
        String result = null;
        Cursor cursor = db.rawQuery("select itb_id from events where id=?", new String[]{id});
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Uploads the local app.db as the multipart field "file". token and device_id go in the query
     * string. Failures are only logged and nothing is returned.
     */
    private void sendDBtoServer()
    {
        HttpsURLConnection connection;
        DataOutputStream dataOutputStream;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 4*1024*1024;



        try {


            URL url = new URL(AppActivity.URL_API + "apptask/default/send-db-to-server?token=" + token + "&device_id=" + device_id);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Use a post method.
            connection.setRequestMethod("POST");

            connection.setRequestProperty( "Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            // Chunked streaming sends the body as it is written instead of buffering the whole
            // file to compute a length.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary);

            dataOutputStream = new DataOutputStream( connection.getOutputStream() );

            // Multipart layout: "--*****", part headers, a blank line, the file bytes, then
            // "\r\n--*****--\r\n" closes the body.
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                    "file" + "\";filename=\"" + "app.db" + "\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);

            String path = mContext.getFilesDir().getPath() + "/app.db";
            FileInputStream fileInputStream = new FileInputStream(new File(path) );

            // For a file stream, available() gives the remaining bytes, so the buffer is the file
            // size capped at 4 MiB.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            fileInputStream.close();

            dataOutputStream.writeBytes(lineEnd);
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the response code completes the request. Only a 200 response has its body
            // read, and that body is not used.
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            if(serverResponseCode == HttpsURLConnection.HTTP_OK) {
                InputStreamReader is = new InputStreamReader(connection.getInputStream());
                BufferedReader bufReader = new BufferedReader(is);

                String s = "";
                String ret = "";
                while ((s = bufReader.readLine()) != null) ret += s;

            }

            dataOutputStream.flush();
            dataOutputStream.close();

        } catch (MalformedURLException ex) {
            d("MalformedURLException " + ex.getMessage());
            ex.printStackTrace();
        }

        catch (Exception ioe) {
            ioe.printStackTrace();
            d("IOException " + ioe.getMessage());
        }
    }

    /**
     * Each patch goes to its own file under files/patch/, named by epoch milliseconds. mkdir
     * creates only that one level. APPEND means a second patch in the same millisecond is
     * concatenated onto the first.
     */
    private void savePatch(JSONArray patch)
    {
        String path = mContext.getFilesDir().getPath() + "/patch/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }

        path = path + Calendar.getInstance().getTimeInMillis();
        file = new File(path);

        try {
            if (!file.exists()) {
                new File(path).createNewFile();
            }
            Files.write(Paths.get(path), patch.toString().getBytes(), StandardOpenOption.APPEND);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed, not thrown. If the source cannot be opened, the destination is never
     * created. The input closes in the inner finally, or in the outer one when the output cannot be
     * opened; the output closes in the outer one.
     */
    public static void copyFile(String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);

        InputStream in = null;
        try {
            in = new FileInputStream(sourceFile);

            OutputStream out = null;
            try {
                out = new FileOutputStream(destFile);

                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    in.close();
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores pings, messages without userId or items, and users with no local account. The view
     * is refreshed only when parsing reports a change.
     */
    public void actionFromSockets (String str) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            if(jsonObject.has("ping")){
                return;
            }

            if(!jsonObject.has("userId")) {
                return;
            }
            if(!jsonObject.has("items")) {
                return;
            }

            Cursor cursor = db.rawQuery("select id from accounts where itb_id=?", new String[]{jsonObject.getString("userId")});
            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }
            cursor.moveToNext();
            // This local shadows the field accountId, so the field is left unchanged.
            String accountId = cursor.getString(0);
            cursor.close();

            if (parse_checkAction_FromServer(jsonObject.getJSONObject("items"), accountId)==0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        updateView();
    }

    /**
     * Multi-turn voice dialog whose state lives in VoiceCommand.taskData. Edit phrases are checked
     * first, then cancel, then confirm, then free parsing. Returns 1 when the dialog ends
     * (cancelled or saved) and 0 while it continues or after a failed save.
     */
    public int voiceParseCommand(String spoken) {
        String lower = spoken.toLowerCase();

        // Команды изменения отдельных полей задачи
        Map<String, Integer> commands = Map.of(
                getMessagesByCode("voiceCommandChangeDate"), 1,
                getMessagesByCode("voiceCommandChangeStartTime"), 2,
                getMessagesByCode("voiceCommandChangeEndTime"), 3,
                getMessagesByCode("voiceCommandChangeTitle"), 4
        );

        // Map.of has no fixed iteration order, so if an utterance contains more than one edit
        // phrase, which command wins is not fixed. Map.of also throws if two message codes resolve
        // to the same text or to null.
        Optional<Map.Entry<String, Integer>> command = commands.entrySet().stream().filter(e->lower.contains(e.getKey())).findFirst();
        if (command.isPresent()) {
            switch (command.get().getValue()) {
                case 1:
                    // Clearing a field makes the flow below ask for it again. error = 1 marks the
                    // next utterance as an answer to that prompt.
                    VoiceCommand.taskData.date = null;
                    Core.speak(getMessagesByCode("voiceEnterDate"), 100);
                    break;
                case 2:
                    VoiceCommand.taskData.timeStart = null;
                    Core.speak(getMessagesByCode("voiceEnterStartTime"), 100);
                    break;
                case 3:
                    VoiceCommand.taskData.timeEnd = null;
                    Core.speak(getMessagesByCode("voiceEnterEndTime"), 100);
                    break;
                case 4:
                    VoiceCommand.taskData.title = null;
                    Core.speak(getMessagesByCode("voiceEnterTitle", ""), 100);
                    break;
            }
            VoiceCommand.taskData.error = 1;
        }
        else if (Arrays.asList(
                getMessagesByCode("voiceCommandCancel1"),
                getMessagesByCode("voiceCommandCancel2")
        ).stream().anyMatch(lower::contains)) {
            return 1;
        }
        else if (Arrays.asList(
                getMessagesByCode("voiceCommandConfirm1"),
                getMessagesByCode("voiceCommandConfirm2"),
                getMessagesByCode("voiceCommandConfirm3")
        ).stream().anyMatch(lower::contains)) {

            // Every value is sent as a string. LocalDate and LocalTime toString give ISO forms
            // such as "09:30". Notification times mirror the event's own date and times. date,
            // timeStart and timeEnd must all be set, or toString throws NullPointerException.
            String json = "{"+
                    "\"is_private\":\""+ VoiceCommand.taskData.isPrivate +"\","+
                    "\"type_id\":\""+ VoiceCommand.taskData.typeId +"\","+
                    "\"title\":\""+ VoiceCommand.taskData.title +"\","+
                    "\"description\":\"\","+
                    "\"allDay\":\"0\","+
                    "\"save_repeat_method\":\"1\","+
                    "\"repeat_method\":\"no\","+
                    "\"repeat_times\":\"1\","+
                    "\"repeat_days\":\"1\","+
                    "\"id\":\"null\","+
                    "\"start_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"start_time\":\""+ VoiceCommand.taskData.timeStart.toString() +"\","+
                    "\"end_time\":\""+ VoiceCommand.taskData.timeEnd.toString() +"\","+
                    "\"attach\":\"{\\\"event_id\\\":null,\\\"new\\\":{},\\\"delete\\\":{}}\","+
                    "\"rel_participants\":\"[]\","+
                    "\"rel_task\":\"{}\","+
                    "\"rel_users\":\"[]\","+
                    "\"owner_users\":\"[]\","+
                    "\"importance_id\":\""+ VoiceCommand.taskData.importanceId +"\","+
                    "\"notify_time_start_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"notify_time_start_time\":\""+ VoiceCommand.taskData.timeStart.toString() +"\","+
                    "\"notify_time_end_date\":\""+ VoiceCommand.taskData.date.toString() +"\","+
                    "\"notify_time_end_time\":\""+ VoiceCommand.taskData.timeEnd.toString() +"\","+
                    "\"is_notify\":\"0\","+
                    "\"notify_time_start_on\":\"0\","+
                    "\"notify_time_end_on\":\"0\","+
                    "\"method\":\"add-calendar-event\"}";
            if (!addEvent(json)) {
                Core.speak(getMessagesByCode("voiceErrorSave"));
                return 0;
            }
            Core.speak(getMessagesByCode("voiceSaved"));
            return 1;
        }
        else {

            String workingTime = null;
            Cursor cursor = db.rawQuery("select value from settings where key='workingTime' and account_id=? and year=" + LocalDate.now().getYear(), new String[]{accountId});
            String values = cursor.moveToNext() ? cursor.getString(0) : null;
            cursor.close();
            if(values!=null) {
                try {
                    JSONArray jsonArray = new JSONArray(values);
                    if(jsonArray.length() > 0) {
                        JSONArray jsonArrayStartEnd = jsonArray.getJSONArray(jsonArray.length() - 1);
                        // Takes the last element of the last pair in the stored JSON, e.g.
                        // [["09:00","18:00"]] gives "18:00". If the JSON is unreadable,
                        // workingTime stays null.
                        workingTime = LocalTime.parse(jsonArrayStartEnd.getString(jsonArrayStartEnd.length() - 1)).toString();
                    }
                }
                catch(JSONException e) {
                }
            }

            TaskData taskData = new NaturalLanguageTaskParser(lower, workingTime, langId).parse();

            // The first utterance of a dialog must parse as a create command, because it seeds the
            // shared VoiceCommand.taskData. Later utterances only fill fields that are still null.
            if(!VoiceCommand.taskData.isInit) {
                if(taskData.isCreate) {
                    VoiceCommand.taskData = taskData;
                    VoiceCommand.taskData.isInit = true;
                }
                else {
                    Core.speak(getMessagesByCode("voiceCommandInvalid"), 100);
                    return 0;
                }
            }

            // While a title is being prompted for (error == 1), any non-blank utterance is
            // accepted. Otherwise the parser must have found a title. In both cases the whole
            // lowercased utterance is stored, not the parser's title.
            if(VoiceCommand.taskData.title==null) {
                if((VoiceCommand.taskData.error==0 && taskData.title==null)
                        || (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceInvalidTitle"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.title = lower;
            }
            // Unlike title and times, a missing date re-prompts without setting error.
            if(VoiceCommand.taskData.date==null) {
                if(taskData.date==null) {
                    Core.speak(getMessagesByCode("voiceEnterDate"), 100);
                    return 0;
                }
                VoiceCommand.taskData.date = taskData.date;
            }
            // A new start time must come from the parser whatever the error state. The
            // blank-utterance clause only repeats that outcome.
            if(VoiceCommand.taskData.timeStart==null) {
                if((VoiceCommand.taskData.error==0 && taskData.timeStart==null)
                        ||
                    (VoiceCommand.taskData.error==1 && taskData.timeStart==null)
                        ||
                    (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceEnterStartTime"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.timeStart = taskData.timeStart;
            }
            if(VoiceCommand.taskData.timeEnd==null) {
                if((VoiceCommand.taskData.error==0 && taskData.timeEnd==null)
                        ||
                    (VoiceCommand.taskData.error==1 && taskData.timeEnd==null)
                        ||
                    (VoiceCommand.taskData.error==1 && lower.trim().isEmpty())) {
                    VoiceCommand.taskData.error = 1;
                    Core.speak(getMessagesByCode("voiceEnterEndTime"), 100);
                    return 0;
                }
                VoiceCommand.taskData.error = 0;
                VoiceCommand.taskData.timeEnd = taskData.timeEnd;
            }

            // Compared at minute precision: a 10:00 start with a 09:45 end is rejected and only
            // the end time is asked for again, while 10:00 to 10:00 is accepted.
            if (VoiceCommand.taskData.timeEnd.truncatedTo(ChronoUnit.MINUTES).isBefore(VoiceCommand.taskData.timeStart.truncatedTo(ChronoUnit.MINUTES))) {
                VoiceCommand.taskData.error = 1;
                VoiceCommand.taskData.timeEnd = null;
                Core.speak(getMessagesByCode("voiceEnterTimeError"), 100);
                return 0;
            }
            else if(VoiceCommand.taskData.date.equals(LocalDate.now())) {
                if(VoiceCommand.taskData.timeStart.truncatedTo(ChronoUnit.MINUTES).isBefore(LocalTime.now().truncatedTo(ChronoUnit.MINUTES))) {
                    VoiceCommand.taskData.date = VoiceCommand.taskData.date.plusDays(1);
                }
            }

            String text = getMessagesByCode("voiceConfirmCorrect");
            // Importance 2 and 3 get spoken wording. 1 or less removes the placeholder.
            if(VoiceCommand.taskData.importanceId>TaskData.IMPORTANCE_ORDINARY) {

                if(VoiceCommand.taskData.importanceId==TaskData.IMPORTANCE_IMPORTANT) {
                    text = text.replaceAll("<importance>", getMessagesByCode("voiceConfirmImportant"));
                }
                if(VoiceCommand.taskData.importanceId==TaskData.IMPORTANCE_URGENT) {
                    text = text.replaceAll("<importance>", getMessagesByCode("voiceConfirmUrgent"));
                }
            }
            else {
                text = text.replaceAll("<importance>", "");
            }

            if(VoiceCommand.taskData.isPrivate==TaskData.ACCESS_PRIVATE && VoiceCommand.taskData.typeId==TaskData.TYPE_TASK) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmPersonalTask"));
            }
            else if(VoiceCommand.taskData.isPrivate==TaskData.ACCESS_WORK && VoiceCommand.taskData.typeId==TaskData.TYPE_TASK) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmWorkTask"));
            }
            else if(VoiceCommand.taskData.isPrivate==TaskData.ACCESS_PRIVATE && VoiceCommand.taskData.typeId==TaskData.TYPE_EVENT) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmPersonalEvent"));
            }
            else if(VoiceCommand.taskData.isPrivate==TaskData.ACCESS_WORK && VoiceCommand.taskData.typeId==TaskData.TYPE_EVENT) {
                text = text.replaceAll("<what>", getMessagesByCode("voiceConfirmWorkEvent"));
            }

            text = text.replace("<title>", VoiceCommand.taskData.title);
            // Full weekday name, day without a leading zero and full month name, in the langCode
            // locale.
            text = text.replaceAll("<date>", VoiceCommand.taskData.date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag(langCode))));
            text = text.replaceAll("<startTime>", VoiceCommand.taskData.timeStart.toString());
            text = text.replaceAll("<endTime>", VoiceCommand.taskData.timeEnd.toString());

            Core.speak(text, 100);
        }

        // 0 keeps the dialog open for the next utterance.
        return 0;
    }

    public void d(String msg, String tag) {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // On Android the first stack frames are the VM's stack-trace call, Thread.getStackTrace
        // and this method, so index 3 is the caller of d. Calling d through another wrapper shifts
        // that index by one.
        Log.d(tag, ste[3].getClassName() + "::" + ste[3].getMethodName() + "(line:" + ste[3].getLineNumber() + ")\n" + msg);
    }

    /**
     * The single-argument form has an empty body, so messages passed here are dropped and only
     * printStackTrace output remains.
     */
    public void d(String msg)
    {
    }
}
