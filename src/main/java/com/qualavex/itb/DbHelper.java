package com.qualavex.itb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's database, files/app.db. create_db makes it from assets/db/app.sql when it is absent;
 * open runs the correct fixes that the stored version predates.
 */
public class DbHelper {
    /**
     * Stored as the database's user_version. A database made before the fixes has 0.
     */
    static final int DB_VERSION = 244;
    private final Context mContext;
    private final String path;

    public DbHelper(Context context) {
        mContext = context;
        path = context.getFilesDir().getPath() + "/app.db";
    }

    public void create_db() {
        if (new File(path).exists()) {
            return;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        try (InputStream in = mContext.getAssets().open("db/app.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            db.beginTransaction();
            for (String statement : out.toString("UTF-8").replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("db/app.sql", e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }

    public SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        int version = db.getVersion();
        if (version < DB_VERSION) {
            correct fixes = new correct(db);
            if (version < 239) {
                fixes.correct239();
            }
            if (version < 240) {
                fixes.correct240();
            }
            if (version < 244) {
                fixes.correct244();
            }
            db.setVersion(DB_VERSION);
        }
        return db;
    }
}
