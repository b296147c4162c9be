package com.selvilia.koreanword;

import android.content.Context;
import android.media.MediaPlayer;

import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.koreanword.data.Dialog;
import com.selvilia.koreanword.data.Phrase;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the app (paths, settings, the lesson list, presets handed from one screen to
 * the next), the audio player and recorder, and the lesson page builders.
 */
public class Utilities {

    /*====================================================================================================*/
    // Paths
    /*====================================================================================================*/
    public static String FILE_PATH = "";
    public static String m_sWordDBPath = Constants.WORDDB_NAME;
    public static String m_sUserDBPath = Constants.USERDB_NAME_TARGET;

    /*====================================================================================================*/
    // Device and version
    /*====================================================================================================*/
    public static boolean m_bIsPad = false;
    public static int m_iTabHeightInDp = 0;
    public static int m_iStatusBarInDp = 0;
    public static boolean m_bIsFullVersion = false;
    public static int m_iStartDisabledSubgroupID = 0;
    public static boolean m_bContentTableWithTargetLanguageOnly = false;
    public static boolean m_bIndexTableHeaderCanBeClosed = true;
    public static boolean m_bSupportSetAudioRate = true;

    /*====================================================================================================*/
    // Lessons and the lesson to open next
    /*====================================================================================================*/
    public static ArrayList<ContentCategory> m_arrayCategory = new ArrayList<ContentCategory>();
    public static int m_iPresetMainCategory = -1;
    public static int m_iPresetSubCategory = -1;
    public static int m_iPresetType = -1;
    public static int m_iPresetIndexForScroll = -1;
    public static int m_iPresetSubIndexForScroll = -1;
    public static int m_iPresetSubSubIndexForScroll = -1;

    /*====================================================================================================*/
    // Settings (AppPrefsFile)
    /*====================================================================================================*/
    public static int m_iFontSize = 0;
    public static int m_iTransLanguage = 2;
    public static int m_iReadSpeed = 1;
    public static boolean m_bAutoPlayNext = false;
    public static boolean m_bBackgroundPlay = false;
    public static int m_iWordSentReadingTimes = 1;
    public static int m_iUnitReadingTimes = 1;
    public static long m_readAllTimeDelay = 1000;

    /*====================================================================================================*/
    // Audio
    /*====================================================================================================*/
    public static PlayMusicService playMusicService = null;
    public static boolean isRecording = false;

    public Utilities() {
    }

    // SKELETON (issue 4): settings, categories, audio, recording
    public static void loadSettings(Context context) { }
    public static void loadCategories(Context context) { }
    public static boolean setVoiceFile(Context context, String sFileName, boolean bApplySpeed) { return false; }
    public static boolean setVoiceFile(Context context, String sFileName, boolean bApplySpeed, long delay) { return false; }
    public static void setAssetVoiceFile(Context context, String sAssetPath) { }
    public static void playAudio() { }
    public static void stopAudio() { }
    public static boolean IsPlayingAudio() { return false; }
    public static void setAudioCompletionListener(MediaPlayer.OnCompletionListener listener) { }
    public static void setRate(float fRate) { }
    public static void RecordMyVoice(Context context, String sFileName) { }
    public static void StopRecord() { }
    public float getReadSpeedFactor(int iSpeedIndex) { return 1.0f; }
    public IndexPath getCategoryIndex(int iMainCatID, int iSubCatID) { return null; }
    public int getListItemIndexFromSubCategoryID(int iSubCatID) { return 0; }
    public int getStartDisabledCategoryIndexForFree() { return 0; }
    public String createFormattedIDForIndexes(int i, int j, int k) { return ""; }

    // SKELETON (issue 7): the lesson page
    public void readPhraseTable(Context context, String sSubCatID, List<Phrase> arrayPhrase, StringBuilder sBigPictureIDs) { }
    public void readConversation(Context context, String sSubCatID, List<Dialog> arrayDialog) { }
    public void loadPhraseTableBookmarkInfo(Context context, int iMainCatID, int iSubCatID, int iType, List<Phrase> arrayPhrase, List<String> arrayKeyData, List<Integer> arrayBookmark) { }
    public void loadConversationBookmarkInfo(Context context, int iMainCatID, int iSubCatID, int iType, List<Dialog> arrayDialog, List<String> arrayKeyData, List<Integer> arrayBookmark) { }
    public boolean checkIfMarked(List<String> arrayKeyData, List<Integer> arrayBookmark, String sKey) { return false; }
    public void setMark(String sKey, List<String> arrayKeyData, List<Integer> arrayBookmark, int iNewStatus) { }
    public String getPhraseTableTextData(Context context, List<Phrase> arrayPhrase, int iRow, int iIndex, int iFlag) { return ""; }
    public String getConversationTextData(Context context, List<Dialog> arrayDialog, int iRow, int iIndex, int iFlag) { return ""; }
    public String setPhraseWebContent(Context context, int iSubCatID, int iTransLanguage, int iFontSize, int iType, boolean bShowReading,
                                      List<Phrase> arrayPhrase, List<String> arrayKeyData, List<Integer> arrayBookmark, String sBigPictureIDs,
                                      int iShowIndex, List<String> arrayReadIndex, int iDisplayMode, String sTopBottomTemplate) { return ""; }
    public String setConversationWebContent(Context context, int iSubCatID, int iTransLanguage, int iFontSize, boolean bShowReading,
                                            List<Dialog> arrayDialog, List<String> arrayKeyData, List<Integer> arrayBookmark,
                                            int iShowIndex, int iDisplayMode, List<String> arrayReadIndex, String sTopBottomTemplate) { return ""; }
}
