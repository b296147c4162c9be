/*
 * Checks the data layer against the sample word database under Robolectric: category loading and
 * index lookups in Utilities, voice clips and keyword search in DataAccess, bookmarks in
 * UserDataAccess, settings loading, and the shared player when idle. Utilities keeps its
 * categories, settings and audio state in static fields, so setUp points its file path at the
 * app's files directory and installs the database before each test, and tearDown clears the
 * preferences and reloads them so one test's settings do not leak into the next.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.oteklibrary2.data.IndexPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The trailing slash is needed because callers append file names directly, as in FILE_PATH
        // + "word_audio_file.mp3" below; it must be set before the database is installed and read.
        Utilities.FILE_PATH = ctx.getFilesDir().getPath() + "/";
        SampleData.installWordDatabase(ctx);
        // Every media source is reported as 200 ms long with no preparation delay, so any clip can
        // be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() {
        // Clearing the preferences alone would leave the static settings fields holding this
        // test's values; loadSettings copies the cleared defaults back into them.
        ctx.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        Utilities.loadSettings(ctx);
    }

    @Test
    public void categoriesLoadWithLessonsNumberedAcrossTheIndex() {
        // loadCategories fills the static category list, which the instance lookups below read, so
        // it must run before them.
        Utilities.loadCategories(ctx);
        Utilities utilities = new Utilities();

        assertEquals(3, Utilities.m_arrayCategory.size());
        ContentCategory greetings = Utilities.m_arrayCategory.get(0);
        assertEquals(1, greetings.m_iCategoryID);
        assertEquals("問候 问候 인사", greetings.m_sTChName + " " + greetings.m_sSChName + " " + greetings.m_sJpnName);
        // The sample data has six sub-categories in three categories; the arrays are sized for
        // exactly that and would overflow if more were loaded.
        int[] ids = new int[6], types = new int[6], numbers = new int[6];
        int n = 0;
        for (ContentCategory category : Utilities.m_arrayCategory) {
            for (int i = 0; i < category.arraySubCategory.size(); i++, n++) {
                ids[n] = category.arraySubCategory.get(i).m_iSubCatID;
                types[n] = category.arraySubCategory.get(i).m_iType;
                numbers[n] = category.arraySubCategory.get(i).iNumberingIndex;
            }
        }
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, ids);
        assertArrayEquals(new int[]{1, 2, 3, 2, 1, 3}, types);
        // The numbering index runs across the whole index rather than restarting per category:
        // sub-category 4, the first of category 2, gets 3, not 0.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, numbers);
        assertEquals("在商店 / 가게에서", Utilities.m_arrayCategory.get(2).arraySubCategory.get(0).m_sTChName + " / " + Utilities.m_arrayCategory.get(2).arraySubCategory.get(0).m_sJpnName);

        // Category 2 is the second category (section 1) and sub-category 4 is its second lesson
        // (row 1); in the flat list it sits at index 3, and an unknown id such as 999 gives -1.
        IndexPath indexPath = utilities.getCategoryIndex(2, 4);
        assertEquals(1, (int) indexPath.section);
        assertEquals(1, (int) indexPath.row);
        assertEquals(3, utilities.getListItemIndexFromSubCategoryID(4));
        assertEquals(-1, utilities.getListItemIndexFromSubCategoryID(999));
        // the free version locks the last category
        assertEquals(4, utilities.getStartDisabledCategoryIndexForFree());
    }

    @Test
    public void voiceClipsAndSearchComeFromTheWordDatabase() throws Exception {
        DataAccess dataAccess = new DataAccess(ctx);
        File clip = new File(Utilities.FILE_PATH + "word_audio_file.mp3");
        // A found voice id returns 1 and writes the stored clip to FILE_PATH under the given name,
        // byte for byte the placeholder mp3.
        assertEquals(1, dataAccess.getVoiceData("v3-2-0", "word_audio_file.mp3"));
        assertArrayEquals(Files.readAllBytes(new File("src/main/data/placeholder.mp3").toPath()), Files.readAllBytes(clip.toPath()));
        // The clip is deleted first so that the exists check after the unknown id really shows
        // nothing was written; a missing id returns 0.
        assertTrue(clip.delete());
        assertEquals(0, dataAccess.getVoiceData("v999", "word_audio_file.mp3"));
        assertFalse(clip.exists());

        // The three lists are output parameters filled in step, one entry per hit, while the
        // return value is the hit count.
        List<String> keys = new ArrayList<String>(), chinese = new ArrayList<String>(), korean = new ArrayList<String>();
        assertEquals(1, dataAccess.getDataContainKeyword(Constants.KOREAN_LANGUAGE, "감사", 150, keys, chinese, korean, 2));
        assertEquals("1^1^0^0^1^1 謝謝。 감사합니다.", keys.get(0) + " " + chinese.get(0) + " " + korean.get(0));
        // Simplified search shows the simplified text; 谢谢 is in two sentences
        assertEquals(2, dataAccess.getDataContainKeyword(Constants.S_CHINESE_LANGUAGE, "谢谢", 150, keys, chinese, korean, 3));
        assertEquals("谢谢你。", chinese.get(1));
        assertEquals("2^2^0^0^1^2", keys.get(1));
        // The same simplified text searched as traditional Chinese finds nothing, so the search
        // matches only the column of the chosen script.
        assertEquals(0, dataAccess.getDataContainKeyword(Constants.T_CHINESE_LANGUAGE, "谢谢", 150, keys, chinese, korean, 2));
    }

    @Test
    public void userDatabaseIsInstalledAndHoldsBookmarks() throws Exception {
        // createDataBase must install the user database before UserDataAccess reads it; a fresh
        // one holds no bookmarks, so the read returns 0.
        new UserDataDatabase(ctx).createDataBase();
        UserDataAccess userData = new UserDataAccess(ctx);
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        assertEquals(0, userData.readBookmarkItems("Table9999_99_99_99_99_99", items));

        assertEquals(0, userData.addItemToBookmark("2^1^0", "0^1^2^對不起。;;对不起。;;joesonghamnida;;죄송합니다.;;v2-1-0"));
        List<String> keys = new ArrayList<String>();
        keys.add("1^0^0");
        keys.add("2^1^0");
        List<Integer> marks = new ArrayList<Integer>();
        // marks gets one 0 or 1 per key in key order: "[0, 1]" means only "2^1^0" is bookmarked,
        // and after removal both are 0.
        userData.loadBookmarkInfo(keys, marks);
        assertEquals("[0, 1]", marks.toString());
        assertEquals(1, userData.readBookmarkItems("Table9999_99_99_99_99_99", items));
        assertEquals("2^1^0", items.get(0).sPrimaryKey);

        userData.removeItemFromBookmark("2^1^0");
        userData.loadBookmarkInfo(keys, marks);
        assertEquals("[0, 0]", marks.toString());
    }

    @Test
    public void settingsComeBackWithTheTypesTheScreensWrite() {
        ctx.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        Utilities.loadSettings(ctx);
        assertEquals("0 2 1 false false 1 1 1000", Utilities.m_iFontSize + " " + Utilities.m_iTransLanguage + " " + Utilities.m_iReadSpeed
                + " " + Utilities.m_bAutoPlayNext + " " + Utilities.m_bBackgroundPlay + " " + Utilities.m_iWordSentReadingTimes
                + " " + Utilities.m_iUnitReadingTimes + " " + Utilities.m_readAllTimeDelay);

        // Each value is written with the type loadSettings reads it back with (ReadAllTimeDelay as
        // a long); SharedPreferences throws ClassCastException when a key is read with another
        // type.
        ctx.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit().putInt("FontSize", 2).putInt("TransLanguage", 3)
                .putInt("PlaySoundSpeed", 4).putBoolean("AutoPlayNext", true).putBoolean("BackgroundPlay", true)
                .putInt("WordSentReadingTimes", 3).putInt("UnitReadingTimes", 5).putLong("ReadAllTimeDelay", 500L).commit();
        Utilities.loadSettings(ctx);
        assertEquals("2 3 4 true true 3 5 500", Utilities.m_iFontSize + " " + Utilities.m_iTransLanguage + " " + Utilities.m_iReadSpeed
                + " " + Utilities.m_bAutoPlayNext + " " + Utilities.m_bBackgroundPlay + " " + Utilities.m_iWordSentReadingTimes
                + " " + Utilities.m_iUnitReadingTimes + " " + Utilities.m_readAllTimeDelay);
    }

    @Test
    public void sharedPlayerRefusesAMissingClipAndStopsSafelyWhenIdle() {
        // With nothing playing or recording, both stop calls must return without failing;
        // setVoiceFile returns false for a clip that does not exist and leaves the player idle.
        Utilities.stopAudio();
        Utilities.StopRecord();
        assertFalse(Utilities.setVoiceFile(ctx, "no_such_clip.mp3", true));
        assertFalse(Utilities.IsPlayingAudio());
        assertFalse(Utilities.isRecording);
    }
}
