/*
 * Stores a fixed download address in urlPath when go is called.
 */
package com.qualavex.itb;

import android.app.Activity;

public class UpdateApp {
    String urlPath;

    public void go(Activity activity) {
        urlPath = "https://updates.example/app/itb.apk";
    }
}
