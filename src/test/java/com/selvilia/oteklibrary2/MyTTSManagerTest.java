/*
 * Registers one system TTS engine with the package manager, marks only Korean as available, then
 * initialises MyTTSManager with Korean and Japanese. The test finishes the engine's connection by
 * calling its captured OnInitListener with SUCCESS. It then idles the main looper so the handler's
 * message arrives. Finally it checks that arg1 is 1 and that listEngineInfo, in the order the
 * locales were passed, names the engine for Korean and none for Japanese.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyTTSManagerTest {

    @Test
    public void reportsTheEnginesThatSpeakEachLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // The ResolveInfo needs a ServiceInfo with package, class and ApplicationInfo; FLAG_SYSTEM
        // marks the engine as a system app.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Service";
        engine.serviceInfo.applicationInfo = new ApplicationInfo();
        engine.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // It is registered for the TTS service intent action, so queries for that action find this
        // engine.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Only Korean is added as available, so Japanese should match no engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);

        // A one-element array lets the anonymous Handler store a value, because a captured local
        // variable must be effectively final.
        final int[] done = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = msg.arg1;
            }
        };
        MyTTSManager manager = new MyTTSManager();
        manager.initMyTTS(context, handler, Arrays.asList(Locale.KOREAN, Locale.JAPANESE));
        // the engine found answers its connection, as the device's TTS service would
        TextToSpeech engineTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engineTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();

        // arg1 of 1 is the value the test expects once initialisation has finished.
        assertEquals(1, done[0]);
        // Index 0 is Korean and index 1 is Japanese, following the list given to initMyTTS.
        assertEquals(Collections.singletonList("com.example.tts"), manager.listEngineInfo.get(0).arrayEngineName);
        assertEquals(Collections.emptyList(), manager.listEngineInfo.get(1).arrayEngineName);
    }
}
