package com.selvilia.koreanword;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;

import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.koreanword.data.Dialog;
import com.selvilia.koreanword.data.Phrase;
import com.selvilia.koreanword.data.SubCategory;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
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
    // the sample data locks its last category (sub-category IDs 301, 302)
    public static int m_iStartDisabledSubgroupID = 301;
    public static boolean m_bContentTableWithTargetLanguageOnly = false;
    public static boolean m_bIndexTableHeaderCanBeClosed = true;
    public static boolean m_bSupportSetAudioRate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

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
    private static MediaPlayer m_player = null;
    private static MediaRecorder m_recorder = null;
    // rate applied when the prepared clip starts (1.0 = normal)
    private static float m_fRate = 1.0f;

    public Utilities() {
    }

    /*====================================================================================================*/
    // Settings and categories
    /*====================================================================================================*/
    /**
     * Reads the settings from AppPrefsFile with the keys and types the screens write them with.
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        m_iFontSize = prefs.getInt("FontSize", 0);
        m_iTransLanguage = prefs.getInt("TransLanguage", 2);
        m_iReadSpeed = prefs.getInt("PlaySoundSpeed", 1);
        m_bAutoPlayNext = prefs.getBoolean("AutoPlayNext", false);
        m_bBackgroundPlay = prefs.getBoolean("BackgroundPlay", false);
        m_iWordSentReadingTimes = prefs.getInt("WordSentReadingTimes", 1);
        m_iUnitReadingTimes = prefs.getInt("UnitReadingTimes", 1);
        m_readAllTimeDelay = prefs.getLong("ReadAllTimeDelay", 1000);
    }// end of loadSettings

    /**
     * Fills m_arrayCategory from the word database. Names are packed "TCh^^SCh^^Korean^^English"
     * (the Korean name goes to the Jpn field). Lessons are numbered across all categories, so
     * iNumberingIndex is also the lesson's row in the index list. A missing database leaves the
     * list empty.
     */
    public static void loadCategories(Context context) {
        m_arrayCategory.clear();
        DataAccess dataAccess = new DataAccess(context);
        List<String> arrayID = new ArrayList<String>();
        List<String> arrayName = new ArrayList<String>();
        List<String> arraySubID = new ArrayList<String>();
        List<String> arraySubName = new ArrayList<String>();
        List<String> arraySubType = new ArrayList<String>();
        try {
            dataAccess.getAllCategories(arrayID, arrayName);
            int iNumberingIndex = 0;
            for (int i = 0; i < arrayID.size(); i++) {
                ContentCategory category = new ContentCategory();
                String[] sNames = splitNames(arrayName.get(i));
                category.setContent(sNames[0], sNames[1], sNames[2], sNames[3]);
                category.m_iCategoryID = Integer.parseInt(arrayID.get(i));
                dataAccess.getSubCategories(arrayID.get(i), arraySubID, arraySubName, arraySubType);
                for (int j = 0; j < arraySubID.size(); j++) {
                    SubCategory subCategory = new SubCategory();
                    sNames = splitNames(arraySubName.get(j));
                    subCategory.setContent(Integer.parseInt(arraySubID.get(j)), sNames[0], sNames[1], sNames[2], sNames[3], Integer.parseInt(arraySubType.get(j)));
                    subCategory.iNumberingIndex = iNumberingIndex++;
                    category.arraySubCategory.add(subCategory);
                }
                m_arrayCategory.add(category);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            m_arrayCategory.clear();
        }
    }// end of loadCategories

    private static String[] splitNames(String sPacked) {
        String[] sNames = {"", "", "", ""};
        String[] sArray = OtekLib.OtekStringSplit(sPacked, "^^");
        for (int i = 0; i < sArray.length && i < sNames.length; i++) sNames[i] = sArray[i];
        return sNames;
    }

    /*====================================================================================================*/
    // Audio: one shared player, and the recorder for shadowing
    /*====================================================================================================*/
    /**
     * Prepares the shared player with FILE_PATH + sFileName; false when the file is missing or can't
     * be prepared. bApplySpeed plays it at the m_iReadSpeed rate.
     */
    public static boolean setVoiceFile(Context context, String sFileName, boolean bApplySpeed) {
        if (m_player == null)
            m_player = new MediaPlayer();
        else {
            if (m_player.isPlaying())
                m_player.stop();
            m_player.reset();
        }
        m_fRate = bApplySpeed ? new Utilities().getReadSpeedFactor(m_iReadSpeed) : 1.0f;

        String path = FILE_PATH + sFileName;
        if (!FileLib.isFileExsist(path))
            return false;
        try {
            m_player.setDataSource(path);
            m_player.prepare();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The callers wait `delay` themselves (they post playAudio after it), so the clip is prepared
     * the same way as by the 3-argument form.
     */
    public static boolean setVoiceFile(Context context, String sFileName, boolean bApplySpeed, long delay) {
        return setVoiceFile(context, sFileName, bApplySpeed);
    }

    /**
     * Prepares the shared player with an asset such as "Audios/12.mp3", at normal speed.
     */
    public static void setAssetVoiceFile(Context context, String sAssetPath) {
        if (m_player == null)
            m_player = new MediaPlayer();
        else {
            if (m_player.isPlaying())
                m_player.stop();
            m_player.reset();
        }
        m_fRate = 1.0f;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(sAssetPath);
            m_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            m_player.prepare();
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the prepared clip; after a completion it plays the same clip again from the start.
     */
    public static void playAudio() {
        if (m_player == null)
            return;
        try {
            m_player.start();
            if (m_fRate != 1.0f)
                setRate(m_fRate);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void stopAudio() {
        if (m_player != null && m_player.isPlaying())
            m_player.stop();
    }

    public static boolean IsPlayingAudio() {
        return m_player != null && m_player.isPlaying();
    }

    public static void setAudioCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (m_player != null)
            m_player.setOnCompletionListener(listener);
    }

    /**
     * Changes the speed of the clip now playing, or of the prepared clip when it starts. Only where
     * the device supports it (m_bSupportSetAudioRate); a player that rejects it keeps its rate.
     */
    public static void setRate(float fRate) {
        m_fRate = fRate;
        try {
            if (m_bSupportSetAudioRate && m_player != null && m_player.isPlaying())
                m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(fRate));
        } catch (Exception e) {
        }
    }

    /**
     * Records the microphone to FILE_PATH + sFileName until StopRecord.
     */
    public static void RecordMyVoice(Context context, String sFileName) {
        StopRecord();
        m_recorder = new MediaRecorder();
        try {
            m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m_recorder.setOutputFile(FILE_PATH + sFileName);
            m_recorder.prepare();
            m_recorder.start();
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            StopRecord();
        }
    }

    public static void StopRecord() {
        if (m_recorder != null) {
            try {
                if (isRecording)
                    m_recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            m_recorder.release();
            m_recorder = null;
        }
        isRecording = false;
    }

    /**
     * Speed index 0-4 to playback rate: 1.2, 1.0, 0.85, 0.7, 0.5.
     */
    public float getReadSpeedFactor(int iSpeedIndex) {
        switch (iSpeedIndex) {
            case 0: return 1.2f;
            case 2: return 0.85f;
            case 3: return 0.7f;
            case 4: return 0.5f;
            default: return 1.0f;
        }
    }

    /*====================================================================================================*/
    // Index helpers
    /*====================================================================================================*/
    /**
     * section = index of the category in m_arrayCategory, row = index of the lesson in it.
     */
    public IndexPath getCategoryIndex(int iMainCatID, int iSubCatID) {
        IndexPath indexPath = new IndexPath();
        for (int i = 0; i < m_arrayCategory.size(); i++) {
            ContentCategory category = m_arrayCategory.get(i);
            if (category.m_iCategoryID != iMainCatID) continue;
            for (int j = 0; j < category.arraySubCategory.size(); j++) {
                if (category.arraySubCategory.get(j).m_iSubCatID == iSubCatID) {
                    indexPath.section = i;
                    indexPath.row = j;
                }
            }
        }
        return indexPath;
    }

    /**
     * Row of the lesson in the index list (lessons of all categories in order; headers are not
     * rows), or -1.
     */
    public int getListItemIndexFromSubCategoryID(int iSubCatID) {
        int iRow = 0;
        for (ContentCategory category : m_arrayCategory) {
            for (SubCategory subCategory : category.arraySubCategory) {
                if (subCategory.m_iSubCatID == iSubCatID) return iRow;
                iRow++;
            }
        }
        return -1;
    }

    /**
     * First index list row locked in the free version (sub-category ID >= m_iStartDisabledSubgroupID),
     * or -1 when none is.
     */
    public int getStartDisabledCategoryIndexForFree() {
        int iRow = 0;
        for (ContentCategory category : m_arrayCategory) {
            for (SubCategory subCategory : category.arraySubCategory) {
                if (subCategory.m_iSubCatID >= m_iStartDisabledSubgroupID) return iRow;
                iRow++;
            }
        }
        return -1;
    }

    /**
     * "i-j-k", the suffix of the indicator-/table- ids in the lesson page.
     */
    public String createFormattedIDForIndexes(int i, int j, int k) {
        return String.format("%d-%d-%d", i, j, k);
    }

    // SKELETON (issue 7): the lesson page
    /**
     * PHRASETABLE rows "[pictureId##]TCh^^SCh^^reading^^Korean@@voiceId", one Phrase each;
     * sBigPictureIDs gets each phrase's picture id (or ""), joined by "^^".
     */
    public void readPhraseTable(Context context, String sSubCatID, List<Phrase> arrayPhrase, StringBuilder sBigPictureIDs) {
        List<String> arrayData = new ArrayList<String>();
        List<Integer> arrayET = new ArrayList<Integer>();
        arrayPhrase.clear();
        sBigPictureIDs.setLength(0);
        new DataAccess(context).getTablePhrases(sSubCatID, arrayData, arrayET);
        for (int i = 0; i < arrayData.size(); i++) {
            String sData = arrayData.get(i);
            String sPictureID = "";
            int iAt = sData.indexOf("##");
            if (iAt >= 0) {
                sPictureID = sData.substring(0, iAt);
                sData = sData.substring(iAt + 2);
            }
            String[] sFields = OtekLib.OtekStringSplit(sData, "^^");
            String[] sKorean = OtekLib.OtekStringSplit(sFields[3], "@@");
            Phrase phrase = new Phrase();
            phrase.setContent(sFields[0], sFields[1], sFields[2], sKorean[0], OtekLib.decodeVoiceID(sKorean[1], arrayET.get(i)), "", "", "");
            arrayPhrase.add(phrase);
            if (i > 0) sBigPictureIDs.append("^^");
            sBigPictureIDs.append(sPictureID);
        }
    }// end of readPhraseTable

    /**
     * CONVERSATION rows, one Dialog each: sentences "TCh^^SCh^^reading^^Korean@@voiceId" joined by
     * "||", kept joined per field; the Korean field keeps "@@voiceId" (decoded).
     */
    public void readConversation(Context context, String sSubCatID, List<Dialog> arrayDialog) {
        List<String> arrayData = new ArrayList<String>();
        List<Integer> arrayET = new ArrayList<Integer>();
        arrayDialog.clear();
        new DataAccess(context).getConversationDialogs(sSubCatID, arrayData, arrayET);
        for (int i = 0; i < arrayData.size(); i++) {
            String[] sSentences = OtekLib.OtekStringSplit(arrayData.get(i), "||");
            String[] sJoined = {"", "", "", ""};
            for (int j = 0; j < sSentences.length; j++) {
                String[] sFields = OtekLib.OtekStringSplit(sSentences[j], "^^");
                String[] sKorean = OtekLib.OtekStringSplit(sFields[3], "@@");
                sFields[3] = sKorean[0] + "@@" + OtekLib.decodeVoiceID(sKorean[1], arrayET.get(i));
                for (int k = 0; k < 4; k++) sJoined[k] += (j > 0 ? "||" : "") + sFields[k];
            }
            Dialog dialog = new Dialog();
            dialog.addSentences(sJoined[0], sJoined[1], sJoined[2], sJoined[3]);
            arrayDialog.add(dialog);
        }
    }// end of readConversation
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
