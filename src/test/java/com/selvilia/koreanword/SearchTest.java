/*
 * Robolectric tests for word search on the phone Search tab and in the tablet search dialog.
 * Helpers pick a language, type a keyword and press Find, then read each result row back as text
 * with every highlighted span wrapped in brackets, so one string compares a whole result list. The
 * tests cover highlighting, a miss that shows one alert and clears the list, the ten-keyword
 * history kept per language, locked and free results, and restoring the last search after the
 * activity is closed and started again.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvilia.koreanword.fragment.SearchDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Installs the database before the start, because search reads it.
     */
    static MainActivity startOnSearch() throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = TestHost.start();
        activity.showTab(MainActivity.TAB_SEARCH);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Picks the language (btnLanguage1 Chinese, btnLanguage2 Korean), types the keyword and presses Find. */
    static void search(View root, int iLanguage, String sKeyword) {
        // The language button is clicked before the text is set and Find pressed, so the search
        // runs in that language.
        root.findViewById(iLanguage).performClick();
        ((EditText) root.findViewById(R.id.editInputWord)).setText(sKeyword);
        root.findViewById(R.id.btnFind).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The result rows as "Korean/Chinese", the highlighted keyword in brackets. */
    static String results(View root) {
        ListView list = (ListView) root.findViewById(R.id.myListView);
        StringBuilder s = new StringBuilder();
        // getView with no recycled view builds every row, including rows off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are joined by one space, and each row's word and translation by a slash.
            s.append(i > 0 ? " " : "").append(marked(row, R.id.WordItem)).append("/").append(marked(row, R.id.TransItem));
        }
        return s.toString();
    }

    static String marked(View row, int id) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        // Text without spans has no highlight and is returned as it is.
        if (!(text instanceof Spanned)) return text.toString();
        StringBuilder s = new StringBuilder(text);
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // Walking the spans from last to first, and inserting each end bracket before its start
        // bracket, keeps the offsets still to be used valid; a span over 0 to 2 in "안녕하세요." gives
        // "[안녕]하세요.".
        for (int i = spans.length - 1; i >= 0; i--) {
            // Every highlight span must use this exact colour.
            assertEquals(0xFFA52A2A, spans[i].getForegroundColor());
            s.insert(((Spanned) text).getSpanEnd(spans[i]), "]").insert(((Spanned) text).getSpanStart(spans[i]), "[");
        }
        return s.toString();
    }

    /** The user leaves the app and the system ends it. */
    static void close(MainActivity activity) {
        // Calls pause, stop and destroy in the order the system uses, so anything saved in those
        // steps is stored before the next start.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void keywordsListTheEntriesHoldingThemHighlightedAndAMissShowsOneAlertAndNoRow() throws Exception {
        MainActivity activity = startOnSearch();
        View root = activity.findViewById(R.id.container);
        search(root, R.id.btnLanguage2, "안녕");
        assertEquals("[안녕]하세요./你好。 [안녕]히 가세요./再見。", results(root));
        search(root, R.id.btnLanguage1, "謝謝");
        assertEquals("감사합니다./[謝謝]。 고마워요./[謝謝]你。", results(root));

        EditText input = (EditText) activity.findViewById(R.id.editInputWord);
        input.setText("없는");
        int iShown = ShadowDialog.getShownDialogs().size();
        // Enter, pressed and released, must run the search just as Find does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        // A miss shows exactly one new dialog.
        assertEquals(iShown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.SearchNotFoundKey), message(ShadowDialog.getLatestDialog()));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("", results(root));   // no old row is left to tap
    }

    @Test
    public void eachLanguageKeepsItsTenNewestKeywordsNewestFirst() throws Exception {
        MainActivity activity = startOnSearch();
        View root = activity.findViewById(R.id.container);
        // Twelve Korean keywords with "하" given twice: the repeat moves to the front, leaving
        // eleven distinct ones, so the oldest, "안", falls off the list of ten.
        for (String sKeyword : new String[]{"안", "녕", "하", "세", "요", "감", "사", "니", "다", "만", "이", "하"})
            search(root, R.id.btnLanguage2, sKeyword);
        search(root, R.id.btnLanguage1, "一");
        // The Korean history is stored under RecentKeyWordLangIndex1, newest first and split by
        // ";;".
        assertEquals("하;;이;;만;;다;;니;;사;;감;;요;;세;;녕",
                activity.getSharedPreferences("AppPrefsFile", 0).getString("RecentKeyWordLangIndex1", ""));
        ListView recent = (ListView) activity.findViewById(R.id.listViewRecentSearch);
        // The recent list shows the chosen language's history: one Chinese keyword, then ten after
        // switching to Korean.
        assertEquals(1, recent.getAdapter().getCount());
        activity.findViewById(R.id.btnLanguage2).performClick();
        assertEquals(10, recent.getAdapter().getCount());
    }

    @Test
    public void aLockedResultAsksToBuyAFreeOneOpensTheLessonAtItAndBothComeBackOnTheNextStart() throws Exception {
        MainActivity activity = startOnSearch();
        View root = activity.findViewById(R.id.container);
        search(root, R.id.btnLanguage2, "만");
        assertEquals("[만]나서 반갑습니다./很高興認識你。 천[만]에요./不客氣。 [만] 원이에요./一萬韓元。", results(root));
        ListView list = (ListView) activity.findViewById(R.id.myListView);
        // Row 2 is locked and must ask to buy instead of opening the lesson.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), message(ShadowAlertDialog.getLatestDialog()));
        ShadowAlertDialog.getLatestDialog().dismiss();
        // Row 1 is free and is expected to open the lesson scrolled to its table.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        TestHost.assertLessonOpenedAt(activity, "천만에요.", "table-1-1-0");

        // After a close and a new start, the keyword and all three results are expected back.
        close(activity);
        activity = TestHost.start();
        assertEquals("만", ((EditText) activity.findViewById(R.id.editInputWord)).getText().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.myListView)).getAdapter().getCount());
        close(activity);
        // The row last tapped, 1, is stored on close.
        assertEquals(1, activity.getSharedPreferences("AppPrefsFile", 0).getInt("LastSearchResultSelectedRow", -1));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletDialogAsksToBuyALockedResultAndReturnsAFreeOne() throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = TestHost.start();
        // On a tablet, search runs in a dialog, so views are found from its decor view.
        SearchDialogFragment dialog = TestHost.showDialog(activity, new SearchDialogFragment());
        View root = dialog.getDialog().getWindow().getDecorView();
        search(root, R.id.btnLanguage2, "만");
        search(root, R.id.btnLanguage2, "없는");
        // The miss must clear the earlier "만" results.
        assertEquals("", results(root));   // a miss leaves no old row
        search(root, R.id.btnLanguage2, "만");
        shadowOf((ListView) root.findViewById(R.id.myListView)).performItemClick(2);
        ShadowLooper.idleMainLooper();
        // Confirming the purchase prompt is expected to send result 3 to the host and close the
        // dialog.
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, TestHost.s_iResult);
        assertFalse(dialog.isAdded());

        // A new dialog is expected to show the last search again.
        dialog = TestHost.showDialog(activity, new SearchDialogFragment());   // the last search comes back
        root = dialog.getDialog().getWindow().getDecorView();
        shadowOf((ListView) root.findViewById(R.id.myListView)).performItemClick(0);
        // Advances the clock 100 ms so a delayed result can arrive.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, TestHost.s_iResult);
        // The free row returns result 1 with preset category, type and scroll values "1 1 1 0 1".
        assertEquals("1 1 1 0 1", TestHost.s_result.getInt("PresetMainCategory") + " " + TestHost.s_result.getInt("PresetSubCategory") + " "
                + TestHost.s_result.getInt("PresetType") + " " + TestHost.s_result.getInt("PresetIndexForScroll") + " " + TestHost.s_result.getInt("PresetSubIndexForScroll"));
        assertFalse(dialog.isAdded());
    }
}
