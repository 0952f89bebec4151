/*
 * Repairs stored data in the SQLite database given to the constructor. Each method scans the rows
 * it affects and rewrites or deletes them by id. The repairs cover date text in event_statuses,
 * events owned by pro accounts together with their dependent rows, and the JSON nesting of
 * workingTime settings.
 */
package com.qualavex.itb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class correct {
    private SQLiteDatabase db;

    public correct(SQLiteDatabase db){
        this.db = db;
    }

    public void correct244(){
        // Picks up rows whose date holds no space at all.
        Cursor cursor = db.rawQuery("select id, date from event_statuses where date not LIKE '% %'", null);

        while(cursor.moveToNext()) {
            // The first 10 characters are taken as the date. Ten date characters followed by 08:15
            // become those characters, a space, then 08:15.
            String dateStr = cursor.getString(1);

            // вставляем пропущенный пробел между датой и временем
            dateStr = dateStr.substring(0, 10)+" "+dateStr.substring(10);

            ContentValues cv = new ContentValues();
            cv.put("date", dateStr);
            db.update("event_statuses", cv,"id="+cursor.getString(0), null);
        }
        cursor.close();
    }

    public void correct240(){
        Cursor cursor = db.rawQuery("select id from accounts where type='pro' order by id asc ", null);
        // With no pro account, nothing is deleted, and the sequence reset and VACUUM below are
        // skipped too.
        if(cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        while(cursor.moveToNext()) {
            String selectQuery = "select id from events where account_id="+cursor.getString(0);
            Cursor cursor1 = db.rawQuery(selectQuery, null);

            while(cursor1.moveToNext()) {
                String id = cursor1.getString(0);
                // For each event of the account, its rows in the seven dependent tables go first,
                // then the event itself.
                db.delete("event_attachments", "event_id="+id, null);
                db.delete("event_comments", "event_id="+id, null);
                db.delete("event_notify", "event_id="+id, null);
                db.delete("event_rel", "event_id="+id, null);
                db.delete("event_statuses", "event_id="+id, null);
                db.delete("event_users", "event_id="+id, null);
                db.delete("event_participants", "event_id="+id, null);
                db.delete("events", "id="+id, null);
            }
            cursor1.close();
        }
        cursor.close();
        // With its SQLITE_SEQUENCE entry gone, the next AUTOINCREMENT id for a table becomes one
        // more than the largest id still present, or 1 if the table is empty.
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name in ('event_attachments','event_comments','event_notify','event_rel','event_statuses','event_users','event_participants','events')");
        // VACUUM rebuilds the file to reclaim freed pages, and SQLite rejects it inside a
        // transaction, so this method must run outside one.
        db.execSQL("VACUUM;");
        db.execSQL("REINDEX;");
    }

    public void correct239(){
        Cursor cursor = db.rawQuery("select id, value from settings where `key`='workingTime'", null);

        while(cursor.moveToNext()) {
            // NULL values are skipped.
            if (cursor.isNull(1)) continue;

            String text = cursor.getString(1);
            JSONArray parent = null;
            try {
                parent = new JSONArray(text);
                // Empty arrays are left unchanged.
                if(parent.length() == 0)    continue;

                // нам нужно добавить еще один уровень т.е. должно быть [ [{...},{...}] ] , а не [{...},{...}]
                if(parent.get(0) instanceof JSONArray)    continue;

                // The stored text is wrapped rather than re-serialised, so [a,b] becomes [[a,b]].
                // Values already nested were skipped above, so running this again changes nothing.
                ContentValues cv = new ContentValues();
                cv.put("value", "["+text+"]");
                db.update("settings", cv,"id="+cursor.getString(0), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

}
