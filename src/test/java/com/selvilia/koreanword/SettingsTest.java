/*
 * Robolectric tests for the settings screen: the phone tab saves only on Done, Cancel and Back
 * leave without saving, and the tablet dialog opened from the alphabet saves as each control
 * changes. Each test checks what was written to the "AppPrefsFile" preferences, the static copies
 * in Utilities, and the screens that reflect them afterwards. Saved preferences and Utilities
 * settings outlive a test, so tearDown clears the file, reloads the settings from it and drops any
 * recorded purchase.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvilia.koreanword.util.IabHelper;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        // Clearing before reloading puts the Utilities settings back to the values an empty
        // preference file gives.
        prefs().edit().clear().commit();
        Utilities.loadSettings(RuntimeEnvironment.getApplication());
        IabHelper.clearPurchases();
        Utilities.m_bIsFullVersion = false;
    }

    private SharedPreferences prefs() {
        // The same preference file and mode the tests read back after saving.
        return activity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // 300 ms covers the short delayed posts the settings screens make.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private String page(int id) {
        return shadowOf((WebView) v(id)).getLastLoadDataWithBaseURL().data;
    }

    private static void assertUnpaidAnswer() {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("not purchased"));
        assertFalse(Utilities.m_bIsFullVersion);
        // Dismissed here so the next call to getLatestDialog cannot return this stale alert.
        alert.dismiss();
    }

    @Test
    public void phoneDoneStoresEachSettingWithItsTypeAndTheScreenBelowShowsThem() throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        activity = TestHost.start();
        // Lessons is opened first, so Settings sits over the lesson index that Done returns to.
        activity.showTab(MainActivity.TAB_LESSONS);
        idle();
        activity.showTab(MainActivity.TAB_SETTINGS);
        idle();
        ((SwitchCompat) v(R.id.switchAutoPlayNext)).setChecked(true);
        ((SwitchCompat) v(R.id.switchBackgroundPlay)).setChecked(true);
        ((Spinner) v(R.id.spinnerWordSentReadingTimes)).setSelection(2);
        ((Spinner) v(R.id.spinnerUnitReadingTimes)).setSelection(4);
        ((Spinner) v(R.id.spinnerReadAllTimeDelay)).setSelection(0);
        v(R.id.btnSimplifiedChinese).performClick();
        v(R.id.fontBiggest).performClick();
        idle();
        assertFalse(prefs().contains("BackgroundPlay"));   // saved by Done
        // Done saves all the settings together.
        v(R.id.btnDone).performClick();
        idle();

        Map<String, ?> saved = prefs().getAll();
        assertEquals(Boolean.TRUE, saved.get("AutoPlayNext"));
        assertEquals(Boolean.TRUE, saved.get("BackgroundPlay"));
        // The test expects the first spinner's position 2 to be stored as 3, the second's position
        // 4 as 5, and delay position 0 as the long 500.
        assertEquals(3, saved.get("WordSentReadingTimes"));
        assertEquals(5, saved.get("UnitReadingTimes"));
        assertEquals(500L, saved.get("ReadAllTimeDelay"));
        // After Simplified Chinese and the biggest font, the test expects TransLanguage 3 and
        // FontSize 2.
        assertEquals(3, saved.get("TransLanguage"));
        assertEquals(2, saved.get("FontSize"));
        assertTrue(Utilities.m_bAutoPlayNext && Utilities.m_bBackgroundPlay);
        assertEquals("3 5 500 3 2", Utilities.m_iWordSentReadingTimes + " " + Utilities.m_iUnitReadingTimes + " "
                + Utilities.m_readAllTimeDelay + " " + Utilities.m_iTransLanguage + " " + Utilities.m_iFontSize);

        // back on the lesson index, in the new script and size; the alphabet follows them too
        assertNull(v(R.id.btnDone));
        // The sticky-header view wraps a plain ListView whose first row holds the first lesson
        // title.
        ListView list = ((ExpandableStickyListHeadersListView) v(R.id.listContentTable)).getWrappedList();
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.list_item_entry_title);
        assertEquals("1. 처음 만남\n初次见面", title.getText().toString());
        // The title must be 21 sp, converted to pixels by the display's scaledDensity, within
        // 0.01.
        assertEquals(21 * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        activity.showTab(MainActivity.TAB_ALPHABET);
        idle();
        // The alphabet page is expected to use the Chinese vowel image and a different body style
        // after the change.
        assertTrue(page(R.id.webViewPhonet).contains("phonetimages/vowel_v1_cn.png"));
        assertTrue(page(R.id.webViewPinyin).contains("<body class=\"contentstyle2\">"));
    }

    @Test
    public void phoneCancelAndBackLeaveWithoutSavingAndPurchaseAnswersUnpaid() {
        activity = TestHost.start();
        activity.showTab(MainActivity.TAB_SETTINGS);
        idle();
        // Both purchase rows are shown while the full version is not owned.
        assertEquals(View.VISIBLE, v(R.id.layoutPurchase).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.layoutRestorePurchase).getVisibility());
        v(R.id.btnPurchase).performClick();
        idle();
        assertUnpaidAnswer();

        ((SwitchCompat) v(R.id.switchBackgroundPlay)).setChecked(true);
        v(R.id.btnCancel).performClick();
        idle();
        assertNull(v(R.id.btnCancel));
        // Cancel returns to the alphabet page, and the switch change is not kept.
        assertTrue(page(R.id.webViewPhonet).contains("vid:1"));

        activity.showTab(MainActivity.TAB_SETTINGS);
        idle();
        ((SwitchCompat) v(R.id.switchBackgroundPlay)).setChecked(true);
        // Back must be taken by the key-down event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // the key up of the same press is not handled a second time
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle();
        assertNull(v(R.id.btnCancel));
        assertTrue(page(R.id.webViewPhonet).contains("vid:1"));
        // Neither Cancel nor Back saved the background play switch.
        assertFalse(prefs().contains("BackgroundPlay") || Utilities.m_bBackgroundPlay);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletDialogFromTheAlphabetSavesBackgroundPlayAndSpeedAndItsPurchaseAnswersUnpaid() {
        activity = TestHost.start();   // the alphabet
        // The tablet starts on the alphabet, where this button opens settings as a dialog.
        v(R.id.btnSetting).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switchBackgroundPlay)).setChecked(true);
        dialog.findViewById(R.id.btn085).performClick();
        dialog.findViewById(R.id.btnSimplifiedChinese).performClick();
        idle();
        // Unlike the phone screen, the dialog saves each change at once, before Done is pressed;
        // the btn085 speed button is stored as 2.
        assertEquals(Boolean.TRUE, prefs().getAll().get("BackgroundPlay"));
        assertEquals(2, prefs().getAll().get("PlaySoundSpeed"));
        assertTrue(Utilities.m_bBackgroundPlay);
        assertEquals(2, Utilities.m_iReadSpeed);
        dialog.findViewById(R.id.btnDone).performClick();
        idle();
        assertTrue(page(R.id.webViewPhonet).contains("phonetimages/vowel_v1_cn.png"));

        v(R.id.btnSetting).performClick();
        idle();
        // The dialog's purchase button must give the same unpaid answer as the phone screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchase).performClick();
        idle();
        assertUnpaidAnswer();
    }
}
