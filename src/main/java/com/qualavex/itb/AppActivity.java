package com.qualavex.itb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualavex.itb.tmp.JavaScriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The launcher activity: opens the database, starts App, the page with its bridge, the socket and
 * AppService, and shows what they report.
 */
public class AppActivity extends AppCompatActivity {
    public static final String URL_API = "https://api.calendar.example/";
    public static final String name_SharedPreferences = "itb";
    static final String PAGE = "file:///android_asset/html/index.html";

    SQLiteDatabase db;
    App myApp;
    WebView webView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAppBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        setContentView(R.layout.activity_app);

        DbHelper dbHelper = new DbHelper(getApplicationContext());
        dbHelper.create_db();
        db = dbHelper.open();
        new WorkPlace(this).checkInit();

        String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        myApp = new App(this);
        boolean hasAccount = myApp.init(ANDROID_ID, db);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        JavaScriptInterface bridge = new JavaScriptInterface(this, db, myApp, webView);
        webView.addJavascriptInterface(bridge, "Android");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("AppBroadcast"));

        if (hasAccount) {
            webView.loadUrl(PAGE);
        } else {
            bridge.init();
            myApp.setSettingsAccount(Long.valueOf(myApp.accountId));
        }
        Core.init(this, myApp.langCode);

        myApp.initWebSocket();
        if (myApp.type.equals("pro")) {
            myApp.ws.inActive = true;
            myApp.ws.connect(myApp.token);
        }

        Intent service = new Intent(this, AppService.class);
        service.putExtra("pendingIntent", createPendingResult(1, new Intent(), 0));
        startService(service);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        myApp.ws.close();
        super.onDestroy();
    }

    /**
     * AppService's results: 3 rings the bell, 4 refreshes the view, 5 the lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 3) {
            setBell();
        } else if (resultCode == 4 || resultCode == 5) {
            refresh();
        }
    }

    /**
     * An .itb file to import, or a tapped notification's identifier.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            intent.setAction(null); // once: a restart keeps the intent
            myApp.importData(intent.getData());
        }
        String identifier = intent.getIdentifier();
        if (identifier == null) {
            return;
        }
        intent.setIdentifier(null);
        if (identifier.startsWith("openevent:")) {
            webView.loadUrl(PAGE + "#event=" + identifier.substring("openevent:".length()));
        } else if (identifier.equals("applypatch:")) {
            applyPatch();
        }
    }

    private void onAppBroadcast(Intent intent) {
        String action = String.valueOf(intent.getStringExtra("action"));
        switch (action) {
            case "ACTION_UPDATE_VIEW":
            case "ACTION_UPDATE_LISTS":
                refresh();
                break;
            case "ACTION_BELL":
                setBell();
                break;
            case "SET_IMG_SOCKETS":
                ImageView imageView = findViewById(R.id.imageView);
                imageView.setImageResource("1".equals(intent.getStringExtra("type")) ? R.drawable.logo_first : R.drawable._logo_first);
                break;
            case "restartApp":
                recreate();
                break;
            case "ACTION_VOICE_COMMAND":
                if (myApp.voiceParseCommand(intent.getStringExtra("text")) == 1) {
                    refresh();
                }
                break;
            case "SEND_ALERT_EXPORT":
                alert(myApp.getMessagesByCode("titleAlertExport"), intent.hasExtra("error")
                        ? myApp.getMessagesByCode("messageAlertExportError")
                        : myApp.getMessagesByCode("messageAlertExportCountRecords").replace("<COUNT>", intent.getStringExtra("countRec")));
                break;
            case "SEND_ALERT_IMPORT":
                refresh();
                alert(myApp.getMessagesByCode("titleAlertImport"), myApp.getMessagesByCode("messageAlertImportDone"));
                break;
            case "SEND_ALERT_BLOCKED":
                alert(myApp.getMessagesByCode("titleAlertError"), myApp.getMessagesByCode("messageAlertBlocked"));
                break;
            case "SEND_ALERT_PATCH":
                new AlertDialog.Builder(this)
                        .setMessage(myApp.getMessagesByCode("messageNewPatch"))
                        .setPositiveButton(myApp.getMessagesByCode("btnContinue"), (dialog, id) -> applyPatch())
                        .setNegativeButton(myApp.getMessagesByCode("Cancel"), null)
                        .show();
                break;
        }
    }

    private void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(myApp.getMessagesByCode("btnOk"), null).show();
    }

    private void refresh() {
        webView.evaluateJavascript("refresh()", null);
    }

    private void setBell() {
        webView.evaluateJavascript("setBell(" + myApp.getCountUnreadLogs() + ")", null);
    }

    /**
     * Runs the SQL statements of every patch the server sent (files/patch/, oldest first), then
     * removes the files.
     */
    void applyPatch() {
        File[] patches = new File(getFilesDir(), "patch").listFiles();
        if (patches == null || patches.length == 0) {
            return;
        }
        Arrays.sort(patches);
        for (File patch : patches) {
            try {
                JSONArray statements = new JSONArray(new String(Files.readAllBytes(patch.toPath()), "UTF-8"));
                for (int i = 0; i < statements.length(); i++) {
                    db.execSQL(statements.getString(i));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            patch.delete();
        }
        recreate();
    }
}
