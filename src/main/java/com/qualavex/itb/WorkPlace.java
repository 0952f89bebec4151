/*
 * Prepares a www folder under the app's files directory and fills it, only on its first creation,
 * with a copy of the html asset tree. copyFiles walks the assets recursively: an entry with
 * children becomes a folder, and any other entry is copied in 1000-byte chunks.
 */
package com.qualavex.itb;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WorkPlace {
    /**
     * Static, so every instance uses the path set by the most recently constructed one.
     */
    private static String WorkPlace_PATH;
    Context mContext;
    final AssetManager am;

    WorkPlace(Context context) {
        mContext = context;
        WorkPlace_PATH = mContext.getFilesDir() + "/www";
        am = mContext.getAssets();
    }

    void checkInit() {
        File dir = new File(WorkPlace_PATH);
        // Only the folder's existence is checked, so the copy never repeats once the folder is
        // there.
        if(!dir.exists()) {
            dir.mkdir();
            copyFiles(WorkPlace_PATH,"html");
        }
    }

    private void copyFiles(String path, String rpath){

        AssetManager assetManager = mContext.getAssets();
        try {
            String[] assets = assetManager.list(rpath);

            for (String asset : assets) {
                String[] subAssets = assetManager.list(rpath + "/" + asset);

                // AssetManager.list reports no entry type, so an entry with no children is treated
                // as a file.
                if (subAssets.length > 0) {
                    File folder = new File(path + "/" + asset);
                    folder.mkdir();
                    copyFiles(path + "/" + asset, rpath + "/" + asset);

                } else {
                    byte[] buf = new byte[1000];

                    FileOutputStream outStream = new FileOutputStream(path + "/" + asset);
                    InputStream inStream = assetManager.open(rpath + "/" + asset);

                    int len;
                    while ((len = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }

                    outStream.close();
                    inStream.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
