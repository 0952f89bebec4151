package com.qualavex.itb;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves each uncaught exception as a text report in the app's files/errors folder, after showing a
 * toast on a thread that can show one, then hands it to the handler that was there before.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    Context mContext;
    Thread.UncaughtExceptionHandler defaultHandler;

    public MyExceptionHandler(Context context) {
        mContext = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A recreated activity installs a new handler; it passes on to the first one's default.
        if (defaultHandler instanceof MyExceptionHandler) {
            defaultHandler = ((MyExceptionHandler) defaultHandler).defaultHandler;
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (Looper.myLooper() != null) {
            Toast toast = Toast.makeText(mContext, "An error has occurred in the application.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }

        StringBuilder report = new StringBuilder();
        report.append(t.toString()).append("\n");

        StackTraceElement[] stackTrace = e.getStackTrace();
        report.append("Exception: ").append(e.getClass().getName()).append("\n");
        report.append("Message: ").append(e.getMessage()).append("\n");
        report.append("Stacktrace:\n");
        for (StackTraceElement element : stackTrace) {
            report.append("\t").append(element.toString()).append("\n");
        }

        // mkdir makes only this last level, because the files directory above it already exists.
        String folderPath = mContext.getFilesDir().getPath() + "/errors/";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filename = folderPath + sdf.format(new Date()) + ".log";

        try {
            if(!new File(filename).exists()) {
                new File(filename).createNewFile();
            }
            // APPEND without CREATE needs an existing file, so the file is created first. A second
            // report written in the same second is added to the same file.
            Files.write(Paths.get(filename), report.toString().getBytes(), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
