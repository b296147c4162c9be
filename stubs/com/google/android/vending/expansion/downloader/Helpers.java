// Stand-in for the Google Play APK expansion downloader library (Helpers): only what the app calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {

    /** Where Google Play saves the app's expansion files: <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + c.getPackageName();
    }
}
