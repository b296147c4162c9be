/*
 * Runs GetNewMessageTask against a NewMessageService on localhost and checks the one broadcast it
 * sends. setUp starts a service for each test, and tearDown stops it. fetch registers a receiver
 * for ACTION and runs the task, waiting up to 30 seconds. It then idles the main looper so the
 * broadcast arrives, and returns its "result" extra. The success test parses that XML with
 * OtekLib; the failure test expects an empty string.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.tempuri.NewMessageService;

@RunWith(RobolectricTestRunner.class)
public class GetNewMessageTaskTest {

    private static final String ACTION = "com.selvilia.koreanword.GET_NEW_MESSAGE";
    private static final String PATH = "/AppInfoWebService/AppInfoService.asmx";

    private final Context context = RuntimeEnvironment.getApplication();
    private NewMessageService service;

    @Before
    public void setUp() throws Exception {
        // The port given is 0, so the URLs are built from getPort() rather than from a fixed
        // number.
        service = new NewMessageService(0, new File(NewMessageService.DATA_FILE));
    }

    @After
    public void tearDown() {
        // The server-down test stops the service itself and sets the field to null, so the null
        // check avoids stopping it twice.
        if (service != null) service.stop();
    }

    // runs the task as the app would and returns the "result" extra of the one broadcast it sends
    private String fetch(String url) throws Exception {
        final List<String> results = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter(ACTION));
        // The arguments are the app's package and the language. get blocks until the background
        // work ends, or throws TimeoutException after 30 seconds.
        new GetNewMessageTask(context, ACTION, url).execute("com.selvilia.koreanword", "english").get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // This fails if the task sent no broadcast or more than one.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void fetchesTheMessageOfTheAppAndLanguageFromTheService() throws Exception {
        String xml = fetch("http://127.0.0.1:" + service.getPort() + PATH);

        // The expected message holds &, quotes and angle brackets, so parsing must hand these back
        // as plain characters.
        NewMessageData msg = new OtekLib(context).extractMessageDataFromXml(xml);
        assertEquals("Lessons 11 & 12 are out: \"At the <market>\"", msg.m_sMessage);
        assertEquals("2027/06/30", msg.m_sValidData);
        assertEquals("2026/08/15", msg.m_sPostDate);
        assertEquals(2, msg.m_iAppliedVersion);
    }

    @Test
    public void serverDownBroadcastsAnEmptyResult() throws Exception {
        // The port is read before stopping, so the URL points at a port where nothing listens any
        // more.
        int port = service.getPort();
        service.stop();
        service = null;

        assertEquals("", fetch("http://127.0.0.1:" + port + PATH));
    }
}
