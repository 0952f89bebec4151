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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
                String langShort = cursor1.getString(0).substring(0, 2);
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

                TimeZone tz = Calendar.getInstance().getTimeZone();
                int offset = tz.getRawOffset() / 3600000;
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
                TimeZone tz = Calendar.getInstance().getTimeZone();
                int offset = tz.getRawOffset() / 3600000;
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
        Object result = null;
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

        result = objWrapper;

        cursor_u.close();

        return result;
    }

    public Object getProjectsEvents(String projectId, boolean sendToServer) {
        JSONObject objWrapper = new JSONObject();
        Object result = null;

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

        result = objWrapper;

        cursor_u.close();

        return result;
    }

    public JSONObject getSettings(String year, String accounId) {
        String accId = TextUtils.isEmpty(accounId) ? this.accountId : accounId;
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
        Cursor cursor = this.db.rawQuery("select code, text, (select text from messages where id_lang=1) as text_en from messages where id_lang=" + langId, null);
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

}
