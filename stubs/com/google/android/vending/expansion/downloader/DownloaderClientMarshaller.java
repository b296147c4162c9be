// Stand-in for the Google Play APK expansion downloader's DownloaderClientMarshaller: only the call
// that starts the downloader service. The service's licence check always refuses (see
// impl.DownloaderService), so a check is required each time and nothing is ever downloaded.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DownloaderClientMarshaller {

    public static final int LVL_CHECK_REQUIRED = 1;

    /** Extra holding the PendingIntent that opens the app from the download notification. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** Starts serviceClass for its licence check; returns LVL_CHECK_REQUIRED. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // Always this value; the real call returns NO_DOWNLOAD_REQUIRED, starting nothing, once
        // files are present.
        return LVL_CHECK_REQUIRED;
    }

    /** The alarm receivers' form: the PendingIntent comes with the alarm's intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }
}
