// Stand-in for the Google Play APK expansion downloader's DownloaderService: the base of the app's
// SampleDownloaderService. Started by DownloaderClientMarshaller, it runs the licence check, which
// always refuses here (no licence server is reached and no key is made), so it downloads nothing
// and stops itself.
//
// To see that it was asked and refused: getLastLicenceResult() is LICENCE_NOT_CHECKED until a
// downloader service has run, then LICENCE_REFUSED. (Under Robolectric, startService only records
// the intent: run the service with Robolectric.buildService(cls, intent).create().startCommand(0, 1).)
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {

    public static final int LICENCE_NOT_CHECKED = 0;
    public static final int LICENCE_REFUSED = 1;

    private static int s_iLastLicenceResult = LICENCE_NOT_CHECKED;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public static int getLastLicenceResult() {
        return s_iLastLicenceResult;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the licence check: it refuses, so no expansion file is downloaded
        s_iLastLicenceResult = LICENCE_REFUSED;
        Log.w("DownloaderService", "licence check refused: expansion files are not downloaded");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
