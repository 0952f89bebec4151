package com.qualavex.itb;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends dated lines to files/logs.txt, only when the flag given to the constructor is on.
 */
public class Logs {
    private final Context mContext;
    private final boolean isSave;

    public Logs(Context context, boolean isSave) {
        mContext = context;
        this.isSave = isSave;
    }

    public void save(String text) {
        if (!isSave) {
            return;
        }
        try (FileWriter writer = new FileWriter(mContext.getFilesDir() + "/logs.txt", true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
