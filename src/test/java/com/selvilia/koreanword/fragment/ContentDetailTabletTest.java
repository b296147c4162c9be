/*
 * Drives the tablet Lessons screen in landscape through a real MainActivity started by TestHost,
 * with the side index and the lesson page in one fragment. Setup opens the Lessons tab by its tag,
 * plays the WebView's page-load callbacks that Robolectric does not run by itself, and idles two
 * seconds so the delayed first-lesson work is done. Helpers read back the HTML and the last script
 * sent to the page, and the dialog shown under the "dialog" tag. Tests change the static Utilities
 * settings, the audio state and the recorded purchase, so teardown stops audio and recording and
 * clears purchases.
 */
package com.selvilia.koreanword.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selvilia.koreanword.MainActivity;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.SampleData;
import com.selvilia.koreanword.TestHost;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.list.EntryItem;
import com.selvilia.koreanword.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The tablet's Lessons tab (issue 12), from the start with the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ContentDetailTabletTest {
    private MainActivity activity;
    private ContentDetailTabletFragment lesson;

    @Before
    public void openTheLessonsTab() throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        // Each clip lasts 300 ms, which the idles later rely on: a sentence is playing 500 ms
        // after its link and done 400 ms after that.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        activity = TestHost.start();
        // Tab bar buttons are found by tag, which holds the tab id.
        activity.findViewById(R.id.tabBar).findViewWithTag(1).performClick();   // Lessons
        idle(100);
        lesson = (ContentDetailTabletFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Runs the WebViewClient's start and finish callbacks, so the fragment's on-load work runs
        // as if the HTML had loaded.
        shadowOf(lesson.webView).performSuccessfulPageLoadClientCallbacks();
        idle(2000);
    }

    @After
    public void forgetPurchases() {
        // Clears the purchase that a test records with IabHelper.recordPurchase.
        IabHelper.clearPurchases();
        Utilities.stopAudio();
        Utilities.StopRecord();
    }

    /**
     * Advances the main looper's clock by ms, running every posted or delayed task that falls due
     * in that time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String page() {
        // The HTML last passed to loadDataWithBaseURL, while lastScript gives the last URL passed
        // to loadUrl, where page scripts such as scrollToTable are sent.
        return shadowOf(lesson.webView).getLastLoadDataWithBaseURL().data;
    }

    private String lastScript() {
        return shadowOf(lesson.webView).getLastLoadedUrl();
    }

    private Fragment dialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** True if row iRow of the side list is drawn as the selected one. */
    private boolean rowSelected(int iRow) {
        ListView list = lesson.listContentTable.getWrappedList();
        // Compares the row's background with a reference row's, 1 when iRow is 0 and 0 otherwise;
        // rowSelected(2) compares rows 2 and 0, relying on unselected rows sharing one background.
        return lesson.listItemAdapter.getView(iRow, null, list).getBackground() != lesson.listItemAdapter.getView(iRow == 0 ? 1 : 0, null, list).getBackground();
    }

    private void tapRow(int iRow) {
        // Goes through the list's OnItemClickListener as a tap would; the side list is reached
        // through its wrapper.
        shadowOf(lesson.listContentTable.getWrappedList()).performItemClick(iRow);
        idle(100);
    }

    @Test
    public void theSideIndexOpensLessonsAndALockedOneAsksToBuyUntilPurchased() {
        assertEquals(View.VISIBLE, lesson.panelMainCourseList.getVisibility());
        assertEquals(View.GONE, lesson.btnLessonList.getVisibility());
        assertEquals(6, lesson.items.size());
        assertEquals("3. 하나, 둘, 셋\n數字", ((EntryItem) lesson.items.get(2)).title);
        // the first start opens the first lesson
        assertEquals(1, lesson.m_iCurSubCategory);
        assertEquals("1. 처음 만남 / 初次見面", lesson.labelTitle.getText().toString());
        // The first lesson's page holds its text, the table spacer cell and no leftover %phrase
        // marker.
        assertTrue(page().contains("<td width=\"8\"></td>") && page().contains("만나서 반갑습니다.") && !page().contains("%phrase"));

        tapRow(2);
        assertEquals(3, lesson.m_iCurSubCategory);
        assertEquals("3. 하나, 둘, 셋 / 數字", lesson.labelTitle.getText().toString());
        assertTrue(page().contains("하나") && !page().contains("만나서"));
        // The font size change rebuilds the side list; after the 1100 ms idle, row 2 must still be
        // drawn as selected.
        lesson.btnFontSize.performClick();   // rebuilds the list and keeps the row
        idle(1100);
        assertTrue(rowSelected(2));

        tapRow(4);
        // Row 4 is sub-category 5, locked in the free version: the tap only shows the buy alert
        // and lesson 3 stays loaded, while one ad is shown.
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), alertMessage());
        assertEquals(3, lesson.m_iCurSubCategory);
        assertEquals(1, lesson.layoutAdContainer.getChildCount());

        // The purchase is recorded before Buy now is pressed, so that press sees the full version;
        // the ad container is empty afterwards and row 4 then opens lesson 5.
        IabHelper.recordPurchase(MainActivity.kFullVersionSku);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Buy now
        idle(1100);
        assertEquals(0, lesson.layoutAdContainer.getChildCount());
        tapRow(4);
        assertEquals(5, lesson.m_iCurSubCategory);
        tapRow(5);
        int iToasts = ShadowToast.shownToastCount();
        // A swipe message with arg1 = 1 moves forward; from lesson 6, the last, it shows one more
        // toast and stays on 6.
        Message swipe = Message.obtain(lesson.swipeHandler);
        swipe.arg1 = 1;   // past the last lesson
        swipe.sendToTarget();
        idle(100);
        assertEquals(iToasts + 1, ShadowToast.shownToastCount());
        assertEquals(6, lesson.m_iCurSubCategory);
    }

    @Test
    public void bookmarkAndSearchResultsOpenTheLessonAtTheItemAndSelectItsRow() {
        // Lesson 4 is opened to star a phrase and then lesson 1 is opened, so the bookmark below
        // has to switch lessons.
        tapRow(3);   // 4: star its second phrase
        lesson.mWebClient.shouldOverrideUrlLoading(lesson.webView, "bookmark:4^1^0");
        tapRow(0);

        lesson.btnBookmark.performClick();
        idle(100);
        ListView bookmarks = (ListView) ((BookmarkDialogFragment) dialog()).getDialog().findViewById(R.id.myListView);
        shadowOf(bookmarks).performItemClick(0);
        idle(1100);
        assertEquals(4, lesson.m_iCurSubCategory);
        assertEquals(1, lesson.m_iCurSentIndex);
        // The selected row is 3 for sub-category 4 because rows count from 0 across the index.
        assertEquals(3, lesson.m_iCurSelectedRow);
        assertTrue(rowSelected(3));
        lesson.btnRead.performClick();   // reads the bookmarked phrase
        // Read scrolls the page to the phrase's table first; its audio has started within 500 ms.
        assertTrue(lastScript().contains("scrollToTable(\"table-1-0-0\""));
        idle(500);
        assertTrue(Utilities.IsPlayingAudio());

        lesson.btnFind.performClick();
        idle(100);
        SearchDialogFragment search = (SearchDialogFragment) dialog();
        ((EditText) search.getDialog().findViewById(R.id.editInputWord)).setText("謝謝你");
        search.getDialog().findViewById(R.id.btnFind).performClick();
        shadowOf((ListView) search.getDialog().findViewById(R.id.myListView)).performItemClick(0);
        idle(1100);
        assertEquals(2, lesson.m_iCurSubCategory);
        assertEquals(2, lesson.m_iCurSentIndex);
        assertTrue(rowSelected(1));

        lesson.btnSetting.performClick();
        idle(100);
        assertTrue(dialog() instanceof SettingFragmentTablet);
    }

    @Test
    public void rotatingKeepsTheLessonAndSwapsTheSideIndexForTheListButton() {
        tapRow(2);
        // The qualifiers change the configuration and onConfigurationChanged is called on the same
        // activity, so the fragment checked afterwards is the same instance: the side panel hides,
        // the list button shows and lesson 3 stays.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port-mdpi");
        Configuration config = activity.getResources().getConfiguration();
        activity.onConfigurationChanged(config);
        idle(200);
        assertEquals(View.GONE, lesson.panelMainCourseList.getVisibility());
        assertEquals(View.VISIBLE, lesson.btnLessonList.getVisibility());
        assertEquals(3, lesson.m_iCurSubCategory);
        assertEquals("3. 하나, 둘, 셋 / 數字", lesson.labelTitle.getText().toString());
        assertTrue(page().contains("하나"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void inPortraitTheListButtonOpensThePopupAndItsChoiceLoadsTheLesson() {
        // In portrait the side panel is hidden from the start, so the list button and its popup
        // are the only way to pick a lesson.
        assertEquals(View.GONE, lesson.panelMainCourseList.getVisibility());
        lesson.btnLessonList.performClick();
        idle(1100);
        LessonListDialogFragment popup = (LessonListDialogFragment) dialog();
        assertEquals(6, popup.items.size());
        // Popup row 1 loads lesson 2 and closes the popup, so isAdded is false.
        shadowOf(popup.lessonListView.getWrappedList()).performItemClick(1);
        idle(100);
        assertFalse(popup.isAdded());
        assertEquals(2, lesson.m_iCurSubCategory);
        assertEquals(1, lesson.m_iCurSelectedRow);

        lesson.btnLessonList.performClick();
        idle(1100);
        popup = (LessonListDialogFragment) dialog();
        // Row 5 is locked lesson 6: the buy alert shows, the same popup stays open and lesson 2
        // stays loaded.
        shadowOf(popup.lessonListView.getWrappedList()).performItemClick(5);
        idle(100);
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), alertMessage());
        assertSame(popup, dialog());
        assertEquals(2, lesson.m_iCurSubCategory);

        // the system recreates the screen with the popup open: a tap still loads the lesson
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Recreation replaces the activity and its fragments, so the activity, lesson and popup
        // are all fetched again; the restored popup's tap on row 2 must reach the new lesson
        // fragment and load lesson 3.
        TestHost.s_controller.recreate();
        activity = TestHost.s_controller.get();
        idle(1100);
        lesson = (ContentDetailTabletFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        popup = (LessonListDialogFragment) dialog();
        shadowOf(popup.lessonListView.getWrappedList()).performItemClick(2);
        idle(100);
        assertEquals(3, lesson.m_iCurSubCategory);
    }

    @Test
    public void aSentenceLinkAndReadAllPlayAsOnThePhone() {
        // The link is handled by the page (true) and sets sentence 1; with 300 ms clips it plays
        // at 500 ms and has stopped at 900 ms.
        assertTrue(lesson.mWebClient.shouldOverrideUrlLoading(lesson.webView, "vid:0;1;1"));
        idle(500);
        assertTrue(Utilities.IsPlayingAudio());
        assertEquals(1, lesson.m_iCurSentIndex);
        idle(400);
        assertFalse(Utilities.IsPlayingAudio());

        // With a 1000 ms delay, read all from sentence 1 has moved to sentence 2 by 1800 ms; the
        // second press stops it.
        Utilities.m_readAllTimeDelay = 1000;
        lesson.btnReadAll.performClick();   // from the sentence above to the end
        idle(500);
        assertTrue(Utilities.IsPlayingAudio());
        idle(1300);
        assertEquals(2, lesson.m_iCurSentIndex);
        assertTrue(lastScript().contains("scrollToTable(\"table-1-0-0\""));
        lesson.btnReadAll.performClick();
        assertFalse(Utilities.IsPlayingAudio());
    }
}
