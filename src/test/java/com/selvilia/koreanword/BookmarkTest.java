/*
 * Robolectric tests of the bookmark list, on the phone's tab and in the tablet dialog:
 * newest-first order, script change, opening a lesson, reading all rows in the foreground and
 * through the background service, stopping at records without a voice id, removal after
 * confirming, and the dialog's results. Bookmarks are made by tapping a lesson's star link or
 * written straight into the user database. A test tells which clip was queued by reading
 * word_audio_file.mp3, which each sample clip fills with its voice id, and the
 * LastBookmarkSelection preference both picks the start row and reports the row being read.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.koreanword.fragment.BookmarkDialogFragment;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Starts the app over the sample word database, each clip holding its own voice id so a test
     * can tell which one was queued, and bookmarks the given items one second apart (CREATE_TIME
     * counts seconds).
     */
    static MainActivity startWithBookmarks(String... keys) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SampleData.installLabelledWordDatabase(ctx);
        // Every clip lasts 300 ms, so with the 500 ms gap the next row starts 800 ms after the one
        // before.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity activity = TestHost.start();
        for (int i = 0; i < keys.length; i++) {
            // The one-second sleep gives each bookmark its own CREATE_TIME, so the list order is
            // fixed: the last key given is the first row.
            if (i > 0) Thread.sleep(1000);
            star(activity, keys[i]);
        }
        return activity;
    }

    /** Opens the lesson holding the item, as a bookmark or search tap does, and taps the item's star. */
    static void star(MainActivity activity, String key) {
        // The key's first part is the sub-category; key 5^0^1 gives main category (5 + 1) / 2 = 3
        // and sub-category 5.
        int iSubCategory = Integer.parseInt(key.split("\\^")[0]);
        Utilities.m_iPresetMainCategory = (iSubCategory + 1) / 2;   // the sample has two lessons in each category
        Utilities.m_iPresetSubCategory = iSubCategory;
        // Opening the preset lesson draws its page; idling lets that finish before the star link
        // is passed to the page's client.
        activity.passData("", "", "SHOW_LESSON_CONTENT", "0", null);
        ShadowLooper.idleMainLooper();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bookmark:" + key);
    }

    /**
     * Lists each row as original/translation, space separated, in adapter order, so one string
     * checks both order and text.
     */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            s.append(i > 0 ? " " : "").append(row.get("original")).append("/").append(row.get("translation"));
        }
        return s.toString();
    }

    /**
     * Gives the text last written to the clip file, or an empty string when there is none, so a
     * test deletes the file when the next write must be told apart.
     */
    static String clip() throws Exception {
        File file = new File(Utilities.FILE_PATH + "word_audio_file.mp3");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Idles after the click so the work it posts runs before the next assert.
     */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses OK on the latest alert, the removal's confirmation.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsNewestFirstInTheChosenScriptAndATapOpensTheLesson() throws Exception {
        MainActivity activity = startWithBookmarks("1^1^1", "2^1^0");
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.myListView);
        // The bookmark made last, 2^1^0, comes first.
        assertEquals("죄송합니다./對不起。 천만에요./不客氣。", rows(list));

        // Script 3 changes only the translations' characters; the tab must be shown again to
        // rebuild the list.
        Utilities.m_iTransLanguage = 3;
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper();
        list = (ListView) activity.findViewById(R.id.myListView);
        assertEquals("죄송합니다./对不起。 천만에요./不客气。", rows(list));

        // Row 1 is the older bookmark, 1^1^1; tapping it opens its lesson at that item.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        TestHost.assertLessonOpenedAt(activity, "천만에요.", "table-1-1-0");
    }

    @Test
    public void readAllPlaysEachClipInTurnLocallyAndInTheBackgroundAndLoops() throws Exception {
        MainActivity activity = startWithBookmarks("1^0^0", "2^1^0");
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper();
        // Loop is set before read-all starts, and reading begins with row 0, the newest.
        click(activity, R.id.btnPlayLoop);
        click(activity, R.id.btnReadAll);
        assertEquals("v2-1-0", clip());
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);   // 500 ms gap, 300 ms clip
        assertEquals("v1-0-0", clip());
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("v2-1-0", clip());                          // looped back to the first row
        click(activity, R.id.btnReadAll);                          // stop

        // background play hands the whole list to the service, which reports the row it reads
        Utilities.m_bBackgroundPlay = true;
        // Deleting the file makes sure the next check sees a fresh write, not the one from the run
        // just stopped.
        new File(Utilities.FILE_PATH + "word_audio_file.mp3").delete();
        click(activity, R.id.btnReadAll);
        assertEquals("v2-1-0", clip());
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("v1-0-0", clip());
        // In the background the row being read comes back through the preference: 1 while v1-0-0
        // plays, 0 after looping back.
        assertEquals(1, activity.getSharedPreferences("AppPrefsFile", 0).getInt("LastBookmarkSelection", -1));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("v2-1-0", clip());
        assertEquals(0, activity.getSharedPreferences("AppPrefsFile", 0).getInt("LastBookmarkSelection", -1));
        click(activity, R.id.btnReadAll);
        assertFalse(Utilities.playMusicService.isPlaying());
    }

    /**
     * Plants four records, newest first: one without a voice id (four ";;" parts), v1-0-0, another
     * without, and v2-1-0.
     */
    static void addRecordsWithoutVoiceIds(MainActivity activity) {
        // Writes straight into the user database at the path UserDataAccess uses, without the star
        // flow.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new UserDataAccess(activity).db_path, null, SQLiteDatabase.OPEN_READWRITE);
        // A record's parts are split by ;;, and a fifth part is the voice id, so rows 0 and 2 have
        // none.
        String[] data = {"0^1^0^a;;a;;a;;가", "0^1^0^b;;b;;b;;나;;v1-0-0", "0^2^0^c;;c;;c;;다", "0^2^1^d;;d;;d;;라;;v2-1-0"};
        // Keys 0^0^0 to 3^0^0; the CREATE_TIME seconds run 4, 3, 2, 1, so row 0 is the newest and
        // is listed first.
        for (int i = 0; i < data.length; i++)
            db.execSQL("INSERT INTO Table9999_99_99_99_99_99 VALUES (?, ?, ?)", new Object[] {i + "^0^0", data[i], "2020/01/01 00:00:0" + (4 - i)});
        db.close();
    }

    static void selectRow(MainActivity activity, int iRow) {
        // commit writes at once, so the tab shown next reads the chosen start row.
        activity.getSharedPreferences("AppPrefsFile", 0).edit().putInt("LastBookmarkSelection", iRow).commit();
    }

    @Test
    public void readAllStopsAtARecordWithoutAVoiceIdAndTheBackgroundListLeavesItOut() throws Exception {
        MainActivity activity = startWithBookmarks();
        addRecordsWithoutVoiceIds(activity);
        // Row 0 has no voice id, so read-all writes no clip at all.
        selectRow(activity, 0);
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        click(activity, R.id.btnReadAll);                          // nothing to read on that row
        assertEquals("", clip());

        selectRow(activity, 1);
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // From row 1 the clip plays, then row 2 has none, so reading stops and the clip stays
        // v1-0-0.
        click(activity, R.id.btnReadAll);
        assertEquals("v1-0-0", clip());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);   // the next row has no voice id
        assertFalse(Utilities.IsPlayingAudio());
        assertEquals("v1-0-0", clip());

        // From row 3 with loop on, the next row wraps to row 0, which has none, so playing stops
        // there too.
        selectRow(activity, 3);
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        click(activity, R.id.btnPlayLoop);
        click(activity, R.id.btnReadAll);
        assertEquals("v2-1-0", clip());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);   // looping back to the first row, which has none
        assertFalse(Utilities.IsPlayingAudio());
        assertEquals("v2-1-0", clip());

        Utilities.m_bBackgroundPlay = true;
        // The background list leaves out both rows without a voice id, so from row 3 the loop
        // reaches row 1 and the preference says 1.
        click(activity, R.id.btnReadAll);
        assertEquals("v2-1-0", clip());
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);    // loops on to the other row with a voice id
        assertEquals("v1-0-0", clip());
        assertEquals(1, activity.getSharedPreferences("AppPrefsFile", 0).getInt("LastBookmarkSelection", -1));
        click(activity, R.id.btnReadAll);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletDialogReadAllStopsAtARecordWithoutAVoiceId() throws Exception {
        MainActivity activity = startWithBookmarks();
        addRecordsWithoutVoiceIds(activity);
        selectRow(activity, 0);
        // The tablet dialog's read-all must keep the same rules: nothing from row 0, a stop after
        // row 1 and after wrapping from row 3, and the row-1 clip in the background.
        BookmarkDialogFragment dialog = TestHost.showDialog(activity, new BookmarkDialogFragment());
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
        assertEquals("", clip());
        // Back closes the dialog so each case opens a fresh one.
        dialog.getDialog().findViewById(R.id.btnBack).performClick();

        selectRow(activity, 1);
        dialog = TestHost.showDialog(activity, new BookmarkDialogFragment());
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
        assertEquals("v1-0-0", clip());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertFalse(Utilities.IsPlayingAudio());
        dialog.getDialog().findViewById(R.id.btnBack).performClick();

        selectRow(activity, 3);
        dialog = TestHost.showDialog(activity, new BookmarkDialogFragment());
        dialog.getDialog().findViewById(R.id.btnPlayLoop).performClick();
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
        assertEquals("v2-1-0", clip());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertFalse(Utilities.IsPlayingAudio());
        assertEquals("v2-1-0", clip());

        Utilities.m_bBackgroundPlay = true;
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("v1-0-0", clip());
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
    }

    @Test
    public void removingSelectedBookmarksAfterConfirmingKeepsTheRestAndAnEmptyListShowsTheLabel() throws Exception {
        // Listed newest first as 2^1^0, 1^1^0, 1^0^0; rows 0 and 2 are chosen, so only 1^1^0
        // should remain.
        MainActivity activity = startWithBookmarks("1^0^0", "1^1^0", "2^1^0");
        activity.showTab(MainActivity.TAB_BOOKMARKS);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.myListView);
        click(activity, R.id.btnEdit);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        click(activity, R.id.btnRemove);
        confirm();
        assertEquals("감사합니다./謝謝。", rows(list));
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        // The count of 1 from the user table shows the removal reached the database, not only the
        // list.
        assertEquals(1, new UserDataAccess(activity).readBookmarkItems("Table9999_99_99_99_99_99", items));

        // Removing every row must show the empty label and hide the list layout.
        click(activity, R.id.btnSelectAll);
        click(activity, R.id.btnRemove);
        confirm();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEmptyContent).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutListView).getVisibility());
    }

    @Test
    public void rowsAddedToTheListAfterTheAdapterIsBuiltShowTheirSelection() {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> row = new HashMap<String, String>();
        row.put("original", "감사합니다.");
        row.put("translation", "謝謝。");
        row.put("selected", "1");
        list.add(row);
        // the edit mode's list, with check boxes
        SelectedAdapter2 adapter = new SelectedAdapter2(RuntimeEnvironment.getApplication(), list, R.layout.wordtranslist_item,
                new String[] { "original", "translation", "selected" }, new int[] { R.id.WordItem, R.id.TransItem, -1 }, 360, 60, 308,
                R.drawable.remove_bookmark_rowbkground, R.drawable.remove_bookmark_rowbkground_selected, 1f, true, 66);
        // The copy is a separate map with the same selected flag, added after the adapter exists;
        // notifyDataSetChanged tells it of the new row.
        list.add(new HashMap<String, String>(row));
        adapter.notifyDataSetChanged();
        // Both views must get the very same background object, so the added row is drawn like the
        // first.
        assertSame(adapter.getView(0, null, null).getBackground(), adapter.getView(1, null, null).getBackground());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletDialogReturnsTheTappedBookmarkAndReportsRemovals() throws Exception {
        // Rows are 2^1^0 then 5^0^1, so tapping row 1 hands back 5^0^1.
        MainActivity activity = startWithBookmarks("5^0^1", "2^1^0");
        BookmarkDialogFragment dialog = TestHost.showDialog(activity, new BookmarkDialogFragment());
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.myListView);
        assertEquals("죄송합니다./對不起。 만 원이에요./一萬韓元。", rows(list));
        shadowOf(list).performItemClick(1);
        // 100 ms lets the dialog hand back its result and dismiss.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, TestHost.s_iResult);
        // Main category (5 + 1) / 2 = 3, sub-category 5, PresetType 1, and the key's last two
        // parts, 0 and 1, as the two scroll indexes.
        assertEquals("3 5 1 0 1", TestHost.s_result.getInt("PresetMainCategory") + " " + TestHost.s_result.getInt("PresetSubCategory") + " "
                + TestHost.s_result.getInt("PresetType") + " " + TestHost.s_result.getInt("PresetIndexForScroll") + " " + TestHost.s_result.getInt("PresetSubIndexForScroll"));
        assertFalse(dialog.isAdded());

        dialog = TestHost.showDialog(activity, new BookmarkDialogFragment());
        list = (ListView) dialog.getDialog().findViewById(R.id.myListView);
        Utilities.m_bBackgroundPlay = true;
        dialog.getDialog().findViewById(R.id.btnReadAll).performClick();
        assertEquals("v5-0-1", clip());                          // from the last opened row
        dialog.getDialog().findViewById(R.id.btnEdit).performClick();
        shadowOf(list).performItemClick(0);
        // Removing row 0 in edit mode leaves only 5^0^1.
        dialog.getDialog().findViewById(R.id.btnRemove).performClick();
        confirm();
        assertEquals("만 원이에요./一萬韓元。", rows(list));
        dialog.getDialog().findViewById(R.id.btnBack).performClick();
        ShadowLooper.idleMainLooper();
        // Closing after a removal reports 2, where a tapped bookmark reported 1.
        assertEquals(2, TestHost.s_iResult);
    }
}
