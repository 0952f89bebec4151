/*
 * Connects a page shown in a WebView to the app's SQLite database and App object; only the methods
 * marked @JavascriptInterface can be called from the page's JavaScript. init finds the device
 * language in the languages table and inserts an accounts row for this device. It then passes the
 * device id and database to App.init, loads the bundled index page and makes the WebView visible.
 * getEvents and getEvent ask App for data and return it to the page as JSON text.
 */
package com.qualavex.itb.tmp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qualavex.itb.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptInterface {
    Context mContext;
    /**
     * Read once in the constructor, then used as the device_id of the accounts row and passed to
     * App.init.
     */
    private String ANDROID_ID = null;
    private SQLiteDatabase db;
    App myApp;
    WebView webView;

    
    public int isExit;
    
    public JavaScriptInterface(Context c, SQLiteDatabase db, App myApp, WebView webView) {
        this.mContext = c;
        this.db = db;
        ANDROID_ID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.myApp = myApp;
        this.webView = webView;
    }
    
    @JavascriptInterface
    public void init() {
        // Locale.toString gives a form like "en_US", and swapping '_' for '-' turns it into
        // "en-US", the form looked up in languages.code.
        String langCode = String.valueOf(mContext.getResources().getConfiguration().getLocales().get(0)).replace('_', '-');
        Cursor languages = db.rawQuery("select id from languages where code=?", new String[]{langCode});
        // A device language with no row in languages gets the default language 1.
        String id_lang = languages.moveToNext() ? languages.getString(0) : "1";
        languages.close();

        ContentValues newAccount = new ContentValues();
        newAccount.put("device_id", ANDROID_ID);
        newAccount.put("id_lang", id_lang);
        newAccount.put("theme", "1");

        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, so init
        // goes on to App.init either way.
        db.insert("accounts", null, newAccount);
        myApp.init(ANDROID_ID, db);

        // The page calls this on the bridge's thread; the WebView is used on its own thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/html/index.html");
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @JavascriptInterface
    public String getEvents(String date, boolean isArchive) {
        // The date is wrapped in % and quoted by sqlEscapeString, so any start value that contains
        // the date text matches. When isArchive is true only rows with is_archive=1 are kept, and
        // when it is false archived and unarchived rows alike are returned, oldest start first.
        String query = "select * from events where start LIKE " + DatabaseUtils.sqlEscapeString("%" + date + "%") + " " +
                (isArchive ? "and is_archive=1" : "") + " order by start asc";
        JSONArray list = myApp.getEvents(query, true);

        // Returned as compact JSON text, which the page can parse with JSON.parse.
        return list.toString();
    }
    
    @JavascriptInterface
    public String getEvent(String event_id){
        JSONObject event = myApp.getEvent(event_id, false);
        return event.toString();
    }

    @JavascriptInterface
    public void setBell(String dateStart) {

        // The dialog is built from mContext, so that Context must be able to show a dialog window;
        // its single button only closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("In develop!")
                .setCancelable(false)
                .setPositiveButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        builder.show();
    }

    @JavascriptInterface
    public void saveComment(String event_id, String comment_id, String text) {
        Log.d("my", "event_id=" + event_id + " comment_id=" + comment_id + " text=" + text);
        if (comment_id == null) {
            ContentValues cv = new ContentValues();
            cv.put("event_id", event_id);
            cv.put("date", "date");
            cv.put("text", text);
        } else {
            Log.d("my", "update event_comments set text=\"" + text + "\" where id=" + comment_id);
            Cursor c = db.rawQuery("select * from event_comments where id=1", null);
            c.moveToNext();
            Log.d("my", String.valueOf(c.getColumnNames()));
            c.close();
        }
    }

}
