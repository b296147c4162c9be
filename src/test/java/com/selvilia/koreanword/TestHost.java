package com.selvilia.koreanword;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Plays the device's part for the tests: binds the background player the start asks for, then starts the app. */
public class TestHost {

    /** Drives the Activity start() made, e.g. to rebuild it as the system does. */
    public static ActivityController<MainActivity> s_controller;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        PlayMusicService service = Robolectric.setupService(PlayMusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, PlayMusicService.class), new ComponentName(app, PlayMusicService.class), service.onBind(null));
        s_controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = s_controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The last result a dialog shown by showDialog sent back: its code and its bundle. */
    public static int s_iResult;
    public static Bundle s_result;

    /** Shows a tablet dialog as the lesson screen does, with a Receiver for its results. */
    public static <T extends DialogFragment> T showDialog(MainActivity activity, T dialog) {
        s_iResult = 0;
        s_result = null;
        Bundle args = new Bundle();
        args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                s_iResult = resultCode;
                s_result = resultData;
            }
        });
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Checks that the lesson page shows the text and, once loaded, scrolls to the item's table. */
    public static void assertLessonOpenedAt(MainActivity activity, String sText, String sTableID) {
        WebView page = (WebView) activity.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(sText));
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("scrollToTable(\"" + sTableID + "\""));
    }
}
