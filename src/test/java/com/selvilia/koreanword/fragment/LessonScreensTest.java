/*
 * Drives the phone's lesson index and lesson page through a real MainActivity, starting on the
 * index because the saved last tab is Lessons. The labelled sample database stores each clip's
 * voice id as its content, so a test can tell which clip was prepared, and every clip lasts 300
 * ms. Tapping an index row replaces the container's fragment with the lesson page unless the
 * lesson is locked, and helpers fetch that fragment again after each change. Tests change the
 * static Utilities settings; teardown stops the shared player and recorder.
 */
package com.selvilia.koreanword.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvilia.koreanword.MainActivity;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.SampleData;
import com.selvilia.koreanword.TestHost;
import com.selvilia.koreanword.UserDataAccess;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.koreanword.list.EntryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The phone's lesson index (issue 6) and lesson page (issue 7), from the start with the sample data. */
@RunWith(RobolectricTestRunner.class)
public class LessonScreensTest {
    private MainActivity activity;
    private ContentTableFragment index;

    @Before
    public void startOnTheIndex() throws Exception {
        // The labelled data writes each clip with its voice id as text, which clipPlayed reads
        // back.
        SampleData.installLabelledWordDatabase(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Lessons was the tab last shown (tab id 1)
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit().putInt("LastTabIndex", 1).commit();
        activity = TestHost.start();
        index = (ContentTableFragment) screen();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The voice id in the clip last prepared (the labelled sample data holds it). */
    private static String clipPlayed() throws Exception {
        // Gives a readable id only with the labelled data installed in setup.
        return new String(Files.readAllBytes(new File(Utilities.FILE_PATH + "word_audio_file.mp3").toPath()), "UTF-8");
    }

    @After
    public void stopTheSharedPlayerAndRecorder() {
        Utilities.stopAudio();
        Utilities.StopRecord();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private ListView list() {
        return index.lessonListView.getWrappedList();
    }

    /** Taps row iRow of the index as a finger would and returns the screen shown then. */
    private Fragment tapRow(int iRow) {
        // Returns the fragment shown after the tap, so a caller can tell whether the lesson opened
        // or the index stayed.
        shadowOf(list()).performItemClick(iRow);
        idle(100);
        return screen();
    }

    private ContentFragment openLesson(int iRow) {
        ContentFragment lesson = (ContentFragment) tapRow(iRow);
        idle(100);
        return lesson;
    }

    private void tapLessonsTab() {
        ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tabBar);
        tabBar.findViewWithTag(1).performClick();   // the Lessons tab (id 1)
        // The tab switch builds a new index fragment, so the field is fetched again after the
        // idle.
        idle(2000);
        index = (ContentTableFragment) screen();
    }

    private View headerOfSection(int iSection) {
        ListView list = list();
        // Only views on screen are scanned; child i holds item getFirstVisiblePosition() + i, and
        // a section whose header is off screen fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.labelSource);
            if (label != null && ((EntryItem) index.items.get(list.getFirstVisiblePosition() + i)).section_index == iSection)
                return (View) label.getParent();
        }
        fail("no header for section " + iSection);
        return null;
    }

    private String rowsAndHeaders() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < index.items.size(); i++) {
            // A header is printed for the first row and wherever the header id changes; newlines
            // become '/', so "3. 하나, 둘, 셋\n數字" prints as "3. 하나, 둘, 셋/數字".
            if (i == 0 || index.listItemAdapter.getHeaderId(i) != index.listItemAdapter.getHeaderId(i - 1))
                s.append("[").append(((TextView) index.listItemAdapter.getHeaderView(i, null, list()).findViewById(R.id.labelSource)).getText()).append("] ");
            s.append(((EntryItem) index.items.get(i)).title).append(" ");
        }
        return s.toString().replace('\n', '/');
    }

    private static String page(ContentFragment lesson) {
        return shadowOf(lesson.webView).getLastLoadDataWithBaseURL().data;
    }

    private static String lastScript(ContentFragment lesson) {
        return shadowOf(lesson.webView).getLastLoadedUrl();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // ---- issue 6: the lesson index ----

    @Test
    public void indexListsEveryCategoryAndLessonInOrderInTheTranslationScript() {
        assertEquals("[인사/問候] 1. 처음 만남/初次見面 2. 인사말/問候語 [숫자와 시간/數字與時間] 3. 하나, 둘, 셋/數字 4. 시간/時間 "
                + "[쇼핑/購物] 5. 가게에서/在商店 6. 물건 사기/買東西 ", rowsAndHeaders());
        // the free version greys the locked lessons (sub-category 5 on)
        assertEquals(0xFF909090, ((TextView) index.listItemAdapter.getView(4, null, list()).findViewById(R.id.list_item_entry_title)).getCurrentTextColor());
        // Row 3, lesson 4, keeps its normal colour, so the grey starts at row 4.
        assertFalse(0xFF909090 == ((TextView) index.listItemAdapter.getView(3, null, list()).findViewById(R.id.list_item_entry_title)).getCurrentTextColor());

        // Language 3 turns the translations simplified, as in 問候 to 问候; REFRESH_VIEW rebuilds the
        // list in place.
        Utilities.m_iTransLanguage = 3;
        index.passData("MainActivity", "", "REFRESH_VIEW", "", null);
        assertEquals("[인사/问候] 1. 처음 만남/初次见面 2. 인사말/问候语 [숫자와 시간/数字与时间] 3. 하나, 둘, 셋/数字 4. 시간/时间 "
                + "[쇼핑/购物] 5. 가게에서/在商店 6. 물건 사기/买东西 ", rowsAndHeaders());
    }

    @Test
    public void tappingAFreeLessonOpensItAndALockedOneOnlyAsksToBuy() {
        ContentFragment lesson = (ContentFragment) tapRow(2);
        assertEquals(3, lesson.m_iCurSubCategory);
        // The saved last lesson is the row index 2, not the sub-category 3.
        assertEquals(2, activity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).getInt("LastLessonIndex", -1));

        tapLessonsTab();
        // A locked row leaves the same index instance on screen and shows only the buy alert; the
        // preset sub-category and saved row still point at lesson 3.
        assertSame(index, tapRow(4));
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), alertMessage());
        assertEquals(3, Utilities.m_iPresetSubCategory);
        assertEquals(2, activity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).getInt("LastLessonIndex", -1));
    }

    @Test
    public void tappingAClosableHeaderOpensItAndClosesTheOthers() {
        // Opening section 1 collapses sections 0 and 2; tapping an open header again collapses it.
        headerOfSection(1).performClick();
        assertFalse(index.lessonListView.isHeaderCollapsed(1));
        assertTrue(index.lessonListView.isHeaderCollapsed(0) && index.lessonListView.isHeaderCollapsed(2));
        idle(300);
        headerOfSection(2).performClick();
        assertFalse(index.lessonListView.isHeaderCollapsed(2));
        assertTrue(index.lessonListView.isHeaderCollapsed(1));
        headerOfSection(2).performClick();
        assertTrue(index.lessonListView.isHeaderCollapsed(2));
    }

    @Test
    public void reopeningTheIndexHighlightsTheLastLessonWithoutOpeningIt() {
        tapRow(3);
        tapLessonsTab();   // waits past the delayed scroll and select
        assertFalse(index.lessonListView.isHeaderCollapsed(1));
        assertTrue(index.lessonListView.isHeaderCollapsed(0) && index.lessonListView.isHeaderCollapsed(2));
        // row 3 has the selected background, the other rows share the normal one
        assertNotSame(index.listItemAdapter.getView(3, null, list()).getBackground(), index.listItemAdapter.getView(2, null, list()).getBackground());
        assertSame(index.listItemAdapter.getView(0, null, list()).getBackground(), index.listItemAdapter.getView(2, null, list()).getBackground());
        assertSame(index, screen());
    }

    @Test
    public void theHeaderPictureOpensThePopupWithTheCategoryPicture() {
        headerOfSection(1).findViewById(R.id.imageView).performClick();
        idle(100);
        ShowPictureDialogFragment popup = (ShowPictureDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The popup shows the category picture, checked by its 320 pixel width.
        assertEquals(320, ((BitmapDrawable) popup.imageView.getDrawable()).getBitmap().getWidth());   // images/2.png
    }

    // ---- issue 7: the lesson page ----

    @Test
    public void pagesHoldEverySentenceWithItsTranslationAndReadIndex() {
        ContentFragment lesson = openLesson(0);
        String html = page(lesson);
        assertTrue(html.contains("<span class=\"TWOBYTECAT1\">처음 만남</span><br/><span class=\"TWOBYTECAT2\">初次見面</span>"));
        assertTrue(html.contains("만나서 반갑습니다.") && html.contains("mannaseo bangapseumnida") && html.contains("很高興認識你。"));
        // Each read index entry joins the voice id, indicator id and table id with "^^"; entry 3
        // matches the link vid:1;1;3, whose last field is that entry's position.
        assertEquals(4, lesson.arrayReadIndex.size());
        assertEquals("v1-1-1^^indicator-1-1-0^^table-1-1-0", lesson.arrayReadIndex.get(3));
        assertTrue(html.contains("id=\"table-1-1-0\"") && html.contains("id=\"indicator-1-1-0\"") && html.contains("href=\"vid:1;1;3\""));

        Utilities.m_iTransLanguage = 3;
        // Swiping forward with simplified translations loads lesson 2, a phrase table with three
        // entries, its picture link and its bookmark link.
        Message swipe = Message.obtain(lesson.swipeHandler);
        swipe.arg1 = 1;   // swipe to the next lesson: 2, a phrase table
        swipe.sendToTarget();
        idle(100);
        html = page(lesson);
        assertEquals(3, lesson.arrayReadIndex.size());
        assertEquals("v2-1-0^^indicator-1-0-0^^table-1-0-0", lesson.arrayReadIndex.get(1));
        assertTrue(html.contains("죄송합니다.") && html.contains("joesonghamnida") && html.contains("对不起。") && !html.contains("對不起。"));
        assertTrue(html.contains("href=\"img:pic1\"") && html.contains("href=\"bookmark:2^1^0\""));

        // Source only and reading aid off leave the Korean text but drop the translation and
        // romanization.
        lesson.btnDisplayMode.performClick();   // source only
        lesson.btnDisplayHiragana.performClick();   // reading aid off
        html = page(lesson);
        assertTrue(html.contains("<span class=\"TWOBYTECAT1\">인사말</span>") && html.contains("죄송합니다."));
        assertFalse(html.contains("对不起。") || html.contains("joesonghamnida") || html.contains("%phrase"));
    }

    @Test
    public void aSentenceLinkAndTheReadButtonPlayTheSentence() throws Exception {
        ContentFragment lesson = openLesson(0);
        // The link is handled (true), but audio starts only after a delay: at 500 ms clip v1-0-1
        // is playing, sentence 1 is current and the page has scrolled to its table.
        assertTrue(lesson.mWebClient.shouldOverrideUrlLoading(lesson.webView, "vid:0;1;1"));
        assertFalse(Utilities.IsPlayingAudio());
        idle(500);
        assertTrue(Utilities.IsPlayingAudio());
        assertEquals("v1-0-1", clipPlayed());
        assertEquals(1, lesson.m_iCurSentIndex);
        assertTrue(lastScript(lesson).contains("scrollToTable(\"table-0-1-0\""));

        // The 300 ms clip has ended by 900 ms, and the read button then plays it again.
        idle(400);
        assertFalse(Utilities.IsPlayingAudio());
        lesson.btnRead.performClick();
        idle(500);
        assertTrue(Utilities.IsPlayingAudio());
    }

    @Test
    public void readAllRepeatsWithTheSettingsAndGoesOnToTheNextFreeLessonOnly() {
        // Each sentence plays twice and each lesson twice, with 2000 ms between plays: lesson 3
        // gives 2×3×2 = 12 plays and lesson 4 gives 2×2×2 = 8, then read all stops at locked
        // lesson 5.
        Utilities.m_iWordSentReadingTimes = 2;
        Utilities.m_iUnitReadingTimes = 2;
        Utilities.m_readAllTimeDelay = 2000;
        Utilities.m_bAutoPlayNext = true;
        ContentFragment lesson = openLesson(2);   // 3 (3 phrases), then 4 (2), then 5 is locked
        lesson.btnReadAll.performClick();

        List<String> plays = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        boolean bWasPlaying = false;
        // Polls every 100 ms for 80 s and records each start of playback, with the lesson and
        // sentence current then.
        for (int t = 0; t < 800; t++) {
            idle(100);
            boolean bPlaying = Utilities.IsPlayingAudio();
            if (bPlaying && !bWasPlaying) {
                plays.add(lesson.m_iCurSubCategory + ":" + lesson.m_iCurSentIndex);
                starts.add(t);
            }
            bWasPlaying = bPlaying;
        }
        List<String> expected = new ArrayList<String>();
        for (int[] lessonAndCount : new int[][]{{3, 3}, {4, 2}})
            for (int unit = 0; unit < 2; unit++)
                for (int i = 0; i < lessonAndCount[1]; i++)
                    for (int n = 0; n < 2; n++) expected.add(lessonAndCount[0] + ":" + i);
        assertEquals(expected, plays);
        // The gap of 23 polls is the 300 ms clip plus the 2000 ms delay.
        assertEquals(23, starts.get(1) - starts.get(0));   // the 0.3 s clip and the 2 s delay
        assertEquals(4, lesson.m_iCurSubCategory);
        assertFalse(Utilities.IsPlayingAudio());
    }

    @Test
    public void swipingToALockedLessonAsksToBuy() {
        // Swiping forward from lesson 4, the last free one, only asks to buy; the page stays on 4.
        ContentFragment lesson = openLesson(3);   // 4, the last free lesson
        Message swipe = Message.obtain(lesson.swipeHandler);
        swipe.arg1 = 1;
        swipe.sendToTarget();
        idle(100);
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), alertMessage());
        assertEquals(4, lesson.m_iCurSubCategory);
    }

    @Test
    public void backFromSettingsThePageKeepsItsLessonInTheNewScript() {
        openLesson(3);   // 4, not the lesson saved last
        ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tabBar);
        // Picking simplified Chinese and Done returns to the lesson page, which must reload lesson
        // 4 in the new script.
        tabBar.findViewWithTag(4).performClick();   // the Settings tab (id 4)
        idle(300);
        activity.findViewById(R.id.btnSimplifiedChinese).performClick();
        activity.findViewById(R.id.btnDone).performClick();
        idle(300);
        ContentFragment lesson = (ContentFragment) screen();
        assertEquals(4, lesson.m_iCurSubCategory);
        assertTrue(page(lesson).contains("现在几点？") && !page(lesson).contains("現在幾點？"));
    }

    @Test
    public void theStarLinkAddsTheBookmarkAndASecondTapRemovesIt() {
        ContentFragment lesson = openLesson(0);
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        UserDataAccess userData = new UserDataAccess(activity);

        // The star link toggles: the first tap stores the key and the sentence's fields joined by
        // ";;", and the same link again removes it.
        lesson.mWebClient.shouldOverrideUrlLoading(lesson.webView, "bookmark:1^0^1");
        userData.readBookmarkItems("Table9999_99_99_99_99_99", items);
        assertEquals(1, items.size());
        assertEquals("1^0^1", items.get(0).sPrimaryKey);
        assertEquals("0^0^1^很高興認識你。;;很高兴认识你。;;mannaseo bangapseumnida;;만나서 반갑습니다.;;v1-0-1", items.get(0).sData);

        lesson.mWebClient.shouldOverrideUrlLoading(lesson.webView, "bookmark:1^0^1");
        userData.readBookmarkItems("Table9999_99_99_99_99_99", items);
        assertEquals(0, items.size());
    }

    @Test
    public void shadowingAsksForTheMicrophoneThenPlaysTheOriginalAndRecords() {
        ContentFragment lesson = openLesson(0);
        // Without the microphone permission, shadowing first shows an explanation; its positive
        // button requests the permission with code 222 and the shadowing view stays hidden.
        lesson.btnChangeMode.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.NeedRecordAudioPermissionKey), alertMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, lesson.shadowingModeView.getVisibility());

        // Robolectric does not deliver the permission result itself, so the grant is recorded and
        // the callback called by hand; the view then shows, the original plays at 3500 ms and
        // recording follows once the 300 ms clip ends.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(222, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, lesson.shadowingModeView.getVisibility());
        idle(3500);
        assertTrue(Utilities.IsPlayingAudio());   // the original
        assertFalse(Utilities.isRecording);
        idle(300);
        assertTrue(Utilities.isRecording);
    }

    @Test
    public void withBackgroundPlayReadAllRunsInTheServiceAndThePageFollowsIt() {
        // With background play on, read all runs in the service TestHost bound: the page's current
        // sentence and scroll follow it while the page's own player stays idle.
        Utilities.m_bBackgroundPlay = true;
        ContentFragment lesson = openLesson(0);
        lesson.btnReadAll.performClick();
        assertTrue(Utilities.playMusicService.isPlaying());
        idle(1000);
        assertEquals(1, lesson.m_iCurSentIndex);
        assertTrue(lastScript(lesson).contains("scrollToTable(\"table-0-1-0\""));
        assertFalse(Utilities.IsPlayingAudio());   // the page's own player stays idle
    }
}
