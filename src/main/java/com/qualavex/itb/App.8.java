package com.qualavex.itb;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
    private Context mContext;
    private SQLiteDatabase db;
    public String accountId;
    public String device_id;
    public Integer langId;
    int idNotif;

    public void checkAction_FromServer(String accountId, String token) {
// проверка действий от сервера
        String res = new Request().get(AppActivity.URL_API + "apptask/default/get-calendar-action",
                "device_id=" + device_id + "&token=" + token);

        if (res != null && !res.isEmpty()) {
            try {
                int resul = 0;
                JSONArray jsonArray = new JSONArray(res);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject m = jsonArray.getJSONObject(i);
                    Iterator<String> it = m.keys();

                    while (it.hasNext()) {
                        String key = it.next();
                        Object item = m.get(key);
                        if (key.equals("sync")) {
                            resul = parse_checkAction_FromServer(new JSONObject(item.toString()), accountId);
                            if (resul == 0)
                                return;
                            if (resul == 1)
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
                if (android.os.Build.VERSION.SDK_INT >= 29)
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
                        File myFirstFile = new File(cur1.getString(0));
                        myFirstFile.delete();
                    }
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
                while (it.hasNext()) {
                    String ind = it.next();

                    if (eventsObj.getString(ind).equals("1")) {
                        Cursor cur = db.rawQuery("select location from event_attachments where event_id=?", new String[]{ind});
                        while (cur.moveToNext()) {
                            File myFirstFile = new File(cur.getString(0));
                            myFirstFile.delete();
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
                        return 1;
                    }
                }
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

            JSONArray logsArray = mObj.getJSONArray("events");
            for (int i = 0; i < logsArray.length(); i++) {
                syncEventsFromServer(logsArray.getJSONObject(i), accountId);
            }

            for (int i = 0; i < logsArray.length(); i++) {
                JSONObject itemObj = logsArray.getJSONObject(i);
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

            if (logsArray.length() > 0)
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
                    JSONObject mObjEvent = arrayProjects.getJSONObject(i);
                    syncProject_FromServer(mObjEvent, accountId);
                }
            }

// напоминание
            if (mObj.has("remind")) {
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    JSONObject remindObj = new JSONObject(mObj.getString("remind"));
                    String link = "";
                    Cursor cur = db.rawQuery("select id from events where itb_id=?", new String[]{remindObj.getString("itb_id")});
                    cur.moveToNext();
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
                JSONArray arrayEvents = mObj.getJSONArray("users");
                for (int i = 0; i < arrayEvents.length(); i++) {
                    try {
                        JSONObject itemObj = arrayEvents.getJSONObject(i);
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

                        JSONArray arrayEvents = mObj.getJSONArray("statuses");
                        String status_id = null;
                        for (int i = 0; i < arrayEvents.length(); i++) {
                            JSONObject itemObj = arrayEvents.getJSONObject(i);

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

                        Cursor curSt = db.rawQuery("select name from list_statuses where id_lang=? and id=?", new String[]{String.valueOf(langId), status_id});
                        curSt.moveToNext();
                        String status_name = curSt.getString(0);
                        curSt.close();

                        String message = getMessagesByCode("notifyChangeStatus").replace("<STATUS>", status_name).replace("<TEXT>", cur.getString(1));
                        alertUpdateEvent(message, "openevent:" + cur.getString(0), cur.getString(0));
                        speak(message);
                    }

// новые комментарии
                    if (mObj.has("comments")) {
                        db.delete("event_comments", "event_id=" + cur.getString(0), null);

                        JSONArray arrayEvents = mObj.getJSONArray("comments");
                        for (int i = 0; i < arrayEvents.length(); i++) {
                            JSONObject itemObj = arrayEvents.getJSONObject(i);

                            ContentValues val = new ContentValues();
                            val.put("event_id", cur.getString(0));
                            if (itemObj.getString("user_id").equals("null")) val.putNull("user_id");
                            else val.put("user_id", itemObj.getString("user_id"));
                            val.put("date", itemObj.getString("date").substring(0, 19));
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
                            File myFirstFile = new File(cur1.getString(0));
                            myFirstFile.delete();
                        }
                        cur1.close();
                        db.delete("event_attachments", "event_id=" + eventId, null);
                        db.delete("event_notify", "event_id=" + eventId, null);
                        db.delete("event_statuses", "event_id=" + eventId, null);
                        db.delete("events", "id=" + eventId, null);
                    }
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

    public Integer is_notify;
    public Integer notify_time_start;
    public Integer notify_time_end;
    public String notify_time_allday;
    public Integer isMultiAccount;
}
