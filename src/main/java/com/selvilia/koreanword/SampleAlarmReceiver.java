package com.selvilia.koreanword;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm receiver named by SampleDownloaderService: restarts the expansion-file downloader when its alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes the alarm intent on; the downloader is started only if the expansion files are
        // still incomplete.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, SampleDownloaderService.class);
    }
}
