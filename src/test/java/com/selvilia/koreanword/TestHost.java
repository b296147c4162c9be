package com.selvilia.koreanword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the device's part for the tests: binds the background player the start asks for, then starts the app. */
public class TestHost {

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        PlayMusicService service = Robolectric.setupService(PlayMusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, PlayMusicService.class), new ComponentName(app, PlayMusicService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
