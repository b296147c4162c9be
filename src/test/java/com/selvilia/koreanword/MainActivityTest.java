/*
 * Robolectric tests that drive MainActivity through tab switching on phone and tablet layouts,
 * background reading while paused, the About and Help pages, the tablet purchase answer, the About
 * layout on rotation, a dialog rebuilt by the system, and a start without the word database. Most
 * tests install the sample database through SampleData, start the activity through TestHost, act
 * on views and then idle the main looper so posted fragment changes and callbacks run before
 * anything is asserted. Flags in Utilities and purchases in IabHelper are static and outlive a
 * test, so tearDown resets both after each one.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.selvilia.koreanword.fragment.BookmarkFragment;
import com.selvilia.koreanword.fragment.ContentDetailTabletFragment;
import com.selvilia.koreanword.fragment.ContentTableFragment;
import com.selvilia.koreanword.fragment.PhonetFragment;
import com.selvilia.koreanword.fragment.PhonetTabletFragment;
import com.selvilia.koreanword.fragment.SearchFragment;
import com.selvilia.koreanword.fragment.SettingFragment;
import com.selvilia.koreanword.util.IabHelper;
import com.selvilia.oteklibrary2.AppInfoFragment;
import com.selvilia.oteklibrary2.AppInfoTabletFragment;
import com.selvilia.oteklibrary2.DataPassListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after every test, so a purchase recorded by the tablet purchase test cannot make a
     * later test start as the full version.
     */
    @After
    public void tearDown() {
        IabHelper.clearPurchases();
        Utilities.m_bIsFullVersion = false;
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL on the content WebView, which the
     * Robolectric shadow records instead of rendering. It fails with a NullPointerException if
     * nothing has been loaded yet.
     */
    private static String page(MainActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webContent);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The fragment currently held by the container view, which is the screen the selected tab
     * shows.
     */
    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the app with the sample data, opens each tab in turn and checks the screen it shows. */
    private static MainActivity checkTabs(Class<?>... screens) throws Exception {
        // The database must be in place before the activity starts; with it, the test expects the
        // message label hidden and three categories loaded.
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = TestHost.start();
        assertEquals(View.GONE, activity.findViewById(R.id.labelMessage).getVisibility());
        assertEquals(3, Utilities.m_arrayCategory.size());
        LinearLayout tabBar = (LinearLayout) activity.findViewById(R.id.tabBar);
        // One tab button per expected screen: six on the phone layout and three on the tablet
        // layout, so this also checks each layout's tab count.
        assertEquals(screens.length, tabBar.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tabBar.getChildAt(i).performClick();
            // The click only posts the fragment change; idling runs it before the container is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(screens[i], screen(activity).getClass());
        }
        return activity;
    }

    @Test
    public void phoneTabsShowTheirScreensAndTheLastTabComesBack() throws Exception {
        MainActivity activity = checkTabs(PhonetFragment.class, ContentTableFragment.class, BookmarkFragment.class,
                SearchFragment.class, SettingFragment.class, AppInfoFragment.class);
        // Settings is pushed over the tab below it and leaves through DONE_SETTING
        activity.passData("SettingFragment", "", "DONE_SETTING", "0", null);
        ((LinearLayout) activity.findViewById(R.id.tabBar)).getChildAt(3).performClick();
        // After DONE_SETTING takes Settings off, tab 3 (Search) is clicked last, so Search is the
        // tab a new start should restore.
        ShadowLooper.idleMainLooper();

        // A second start is expected to open on Search, the last tab chosen in the previous
        // activity.
        assertEquals(SearchFragment.class, screen(TestHost.start()).getClass());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletTabsShowTheirScreens() throws Exception {
        checkTabs(PhonetTabletFragment.class, ContentDetailTabletFragment.class, AppInfoTabletFragment.class);
        // The xlarge landscape qualifiers are expected to set the tablet flag.
        assertTrue(Utilities.m_bIsPad);
    }

    @Test
    public void whileTheAppIsPausedTheBackgroundPlayerReadsOnWithoutHighlighting() throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        // Every clip is reported as 300 ms long with no preparation delay, so a clip ends well
        // inside one 500 ms idle step.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity activity = TestHost.start();
        final List<String> reports = new ArrayList<String>();
        // Records only the command of each callback, in arrival order.
        DataPassListener listener = new DataPassListener() {
            @Override
            public void passData(String component, String name, String command, String type, Bundle bundle) {
                reports.add(command);
            }
        };
        ArrayList<String> playlist = new ArrayList<String>(Arrays.asList(
                "v1-0-0^^indicator-0-0-0^^table-0-0-0", "v1-0-1^^indicator-0-1-0^^table-0-1-0"));

        // Pausing first means the expected reports for this run hold completion only, with no
        // highlight.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Both runs pass the same playlist and arguments, so only the paused or resumed state
        // differs between them.
        Utilities.playMusicService.setArrayList(playlist, 0, 0, false, 0, listener);
        // Four 500 ms steps move the clock 2 s, enough in this test for both 300 ms clips to end.
        for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("OnCompletionListener"), reports);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        reports.clear();
        Utilities.playMusicService.setArrayList(playlist, 0, 0, false, 0, listener);
        for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Resumed, the same playlist is expected to add one highlight command before the
        // completion report.
        assertEquals(Arrays.asList("HighlighAndScrollToTable", "OnCompletionListener"), reports);
    }

    @Test
    public void aboutAndHelpLoadTheirPages() {
        // No database is installed here; the About tab is expected to work without it.
        MainActivity activity = TestHost.start();
        activity.showTab(MainActivity.TAB_ABOUT);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btnAbout).performClick();
        assertTrue(page(activity).contains("writereview:"));
        // The About page must carry the review link and no literal "%webwidth" text left in it.
        assertFalse(page(activity).contains("%webwidth"));
        activity.findViewById(R.id.btnHelp).performClick();
        assertTrue(page(activity).contains("How to use"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletPurchaseAnswersUnpaidUntilAPurchaseIsRecorded() {
        MainActivity activity = TestHost.start();
        assertTrue(Utilities.m_bIsPad);
        activity.showTab(MainActivity.TAB_ABOUT);
        ShadowLooper.idleMainLooper();
        ListView topics = (ListView) activity.findViewById(R.id.appinfoList);
        // Five topics are listed while the full version is not owned.
        assertEquals(5, topics.getAdapter().getCount());

        shadowOf(topics).performItemClick(3);   // Purchase full version
        ShadowLooper.idleMainLooper();
        // With no purchase recorded, the answer dialog says "not purchased" and the flag stays
        // false.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("not purchased"));
        assertFalse(Utilities.m_bIsFullVersion);

        // Recording the full-version SKU makes the next purchase query find it.
        IabHelper.recordPurchase(MainActivity.kFullVersionSku);
        shadowOf(topics).performItemClick(3);
        ShadowLooper.idleMainLooper();
        assertTrue(Utilities.m_bIsFullVersion);
        // Once the full version is owned, the list is expected to shrink from five topics to
        // three.
        assertEquals(3, topics.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletAboutTopicsMoveToTheListButtonWhenTurnedUpright() {
        MainActivity activity = TestHost.start();
        activity.showTab(MainActivity.TAB_ABOUT);
        ShadowLooper.idleMainLooper();
        // In landscape the topic list panel is shown and its button hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AppinfoListPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.BtnAppinfoList).getVisibility());

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port-mdpi");
        // onConfigurationChanged is called on the same activity rather than recreating it, so that
        // activity must swap the panel for the button by itself.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.AppinfoListPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnAppinfoList).getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void tabletTopicDialogRecreatedByTheSystemStillOpensTheTappedTopic() {
        MainActivity activity = TestHost.start();
        activity.showTab(MainActivity.TAB_ABOUT);
        ShadowLooper.idleMainLooper();
        // Opens the topic dialog, which is looked up later under the tag "dialog".
        activity.findViewById(R.id.BtnAppinfoList).performClick();
        ShadowLooper.idleMainLooper();

        // the system rebuilds the Activity, its About screen and the open dialog
        activity = TestHost.s_controller.recreate().get();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        shadowOf((ListView) dialog.getDialog().findViewById(R.id.LessonList)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        // Item 1 must load the Help page into the new activity's WebView, showing that the
        // restored dialog reports to the activity that now exists.
        assertTrue(page(activity).contains("How to use"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void withoutTheWordDatabaseTheAppStartsAndSaysTheDataIsMissing() {
        // Saving Lessons as the last tab makes the start try to restore a screen that needs the
        // data; the test expects the Alphabet screen instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0).edit()
                .putInt(Constants.kLastTabIndexKey, MainActivity.TAB_LESSONS).commit();
        MainActivity activity = TestHost.start();
        // the lesson screens need the data: the Alphabet and About tabs remain
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.tabBar)).getChildCount());
        assertEquals(PhonetTabletFragment.class, screen(activity).getClass());
        TextView message = (TextView) activity.findViewById(R.id.labelMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.LessonDataMissingKey), message.getText().toString());
        // No categories can be read without the database.
        assertTrue(Utilities.m_arrayCategory.isEmpty());

        // the downloader was asked for the expansion file, and its licence check refused
        Intent asked = shadowOf(activity.getApplication()).getNextStartedService();
        // The first service started is expected to be the sample downloader.
        assertEquals(SampleDownloaderService.class.getName(), asked.getComponent().getClassName());
        // Runs the service's creation and one start command with flags 0 and start id 1, which
        // carries out the licence check.
        Robolectric.buildService(SampleDownloaderService.class, asked).create().startCommand(0, 1);
        assertEquals(DownloaderService.LICENCE_REFUSED, DownloaderService.getLastLicenceResult());
    }
}
