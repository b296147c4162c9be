package com.selvilia.koreanword;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
    /**
     * Both in dp, set by MainActivity.startup().
     */
    public static int m_iTabHeightInDp = 0;
    public static int m_iStatusBarInDp = 0;
    public static boolean m_bIsFullVersion = false;
    // the sample data locks its last category (sub-category IDs 5, 6)
    public static int m_iStartDisabledSubgroupID = 5;
    public static boolean m_bContentTableWithTargetLanguageOnly = false;
    public static boolean m_bIndexTableHeaderCanBeClosed = true;
    /**
     * setRate only changes the speed of a playing clip when this is true.
     */
    public static boolean m_bSupportSetAudioRate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /*====================================================================================================*/
    // Lessons and the lesson to open next
    /*====================================================================================================*/
    public static ArrayList<ContentCategory> m_arrayCategory = new ArrayList<ContentCategory>();
    /**
     * -1 in any preset means none is set.
     */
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
    public static int m_iTransLanguage = Constants.T_CHINESE_LANGUAGE;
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
    /**
     * True only between a successful start in RecordMyVoice and StopRecord.
     */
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
        // The defaults are the same as the field initializers, so a first run and an unsaved key
        // give the same values.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        m_iFontSize = prefs.getInt("FontSize", 0);
        m_iTransLanguage = prefs.getInt("TransLanguage", Constants.T_CHINESE_LANGUAGE);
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
     * iNumberingIndex is also the lesson's row in the index list.
     */
    public static void loadCategories(Context context) {
        // Cleared first, so a second call replaces the list instead of adding to it.
        m_arrayCategory.clear();
        DataAccess dataAccess = new DataAccess(context);
        List<String> arrayID = new ArrayList<String>();
        List<String> arrayName = new ArrayList<String>();
        List<String> arraySubID = new ArrayList<String>();
        List<String> arraySubName = new ArrayList<String>();
        List<String> arraySubType = new ArrayList<String>();
        dataAccess.getAllCategories(arrayID, arrayName);
        // Runs on across categories: with 3 and 2 lessons the numbers are 0,1,2 and then 3,4.
        int iNumberingIndex = 0;
        for (int i = 0; i < arrayID.size(); i++) {
            ContentCategory category = new ContentCategory();
            String[] sNames = splitNames(arrayName.get(i));
            category.setContent(sNames[0], sNames[1], sNames[2], sNames[3]);
            // IDs must be numeric; otherwise parseInt throws NumberFormatException.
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
    }// end of loadCategories

    /**
     * Always returns 4 entries: missing parts become "" and extra ones are dropped, so "a^^b"
     * gives {"a","b","",""}.
     */
    private static String[] splitNames(String sPacked) {
        String[] sNames = {"", "", "", ""};
        String[] sArray = OtekLib.OtekStringSplit(sPacked, "^^");
        for (int i = 0; i < sArray.length && i < sNames.length; i++) sNames[i] = sArray[i];
        return sNames;
    }

    /*====================================================================================================*/
    // Audio: one shared player, and the recorder for shadowing
    /*====================================================================================================*/
    // the shared player, stopped and emptied for the next clip
    private static void resetPlayer() {
        // Created on first use and reused after that. reset() returns the player to its idle
        // state, where setDataSource can be called again.
        if (m_player == null)
            m_player = new MediaPlayer();
        else {
            if (m_player.isPlaying())
                m_player.stop();
            m_player.reset();
        }
    }

    /**
     * Prepares the shared player with FILE_PATH + sFileName; false when the file is missing or can't
     * be prepared. bApplySpeed plays it at the m_iReadSpeed rate.
     */
    public static boolean setVoiceFile(Context context, String sFileName, boolean bApplySpeed) {
        resetPlayer();
        // Chosen before the file check, so the rate changes even when false is returned; with
        // bApplySpeed, speed index 3 gives 0.7.
        m_fRate = bApplySpeed ? new Utilities().getReadSpeedFactor(m_iReadSpeed) : 1.0f;

        String path = FILE_PATH + sFileName;
        // On false the player is left reset with no source, and a later playAudio only logs the
        // IllegalStateException.
        if (!FileLib.isFileExsist(path))
            return false;
        try {
            m_player.setDataSource(path);
            // prepare() is synchronous; it blocks until the clip is ready.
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
        // The delay is ignored here.
        return setVoiceFile(context, sFileName, bApplySpeed);
    }

    /**
     * Prepares the shared player with an asset such as "Audios/12.mp3", at normal speed.
     */
    public static void setAssetVoiceFile(Context context, String sAssetPath) {
        resetPlayer();
        m_fRate = 1.0f;
        try {
            // openFd needs the asset stored uncompressed in the package; otherwise it throws, and
            // the exception is logged.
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
        // m_player is null until the first setVoiceFile or setAssetVoiceFile.
        if (m_player == null)
            return;
        try {
            m_player.start();
            // The rate is applied after start, because setRate changes the speed only while the
            // player is playing.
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
        // It does nothing before the player exists, so call it after a setVoiceFile.
        if (m_player != null)
            m_player.setOnCompletionListener(listener);
    }

    /**
     * Changes the speed of the clip now playing, or of the prepared clip when it starts. Only where
     * the device supports it (m_bSupportSetAudioRate); a player that rejects it keeps its rate.
     */
    public static void setRate(float fRate) {
        // Stored even when it can't be applied now, so the next playAudio uses it.
        m_fRate = fRate;
        try {
            if (m_bSupportSetAudioRate && m_player != null && m_player.isPlaying())
                m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(fRate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the microphone to FILE_PATH + sFileName until StopRecord.
     */
    public static void RecordMyVoice(Context context, String sFileName) {
        // Any recording still running is stopped and released first.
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
            // On any failure the recorder is released and isRecording ends up false.
            StopRecord();
        }
    }

    public static void StopRecord() {
        if (m_recorder != null) {
            try {
                // stop() is only called after a successful start. It throws RuntimeException when
                // nothing was recorded; release runs either way.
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
        // Index 1, and any value outside 0-4, gives 1.0.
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
        // When nothing matches, the IndexPath comes back as constructed. With duplicate IDs the
        // last match wins.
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
        // With categories of 3 and 2 lessons, the second lesson of the second category is row 4.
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
                // Goes by list order, so the first such lesson met is returned, not the lowest ID.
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
        // (2, 3, 0) gives "2-3-0".
        return String.format("%d-%d-%d", i, j, k);
    }

    /*====================================================================================================*/
    // The lesson page: data, bookmarks and the page body
    /*====================================================================================================*/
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
            // The "##" prefix is optional; without it the picture id is "".
            int iAt = sData.indexOf("##");
            if (iAt >= 0) {
                sPictureID = sData.substring(0, iAt);
                sData = sData.substring(iAt + 2);
            }
            String[] sFields = OtekLib.OtekStringSplit(sData, "^^");
            // Every row needs at least four "^^" fields and an "@@" in the fourth; otherwise the
            // array index throws.
            String[] sKorean = OtekLib.OtekStringSplit(sFields[3], "@@");
            Phrase phrase = new Phrase();
            // arrayET is parallel to arrayData; entry i goes with row i.
            phrase.setContent(sFields[0], sFields[1], sFields[2], sKorean[0], OtekLib.decodeVoiceID(sKorean[1], arrayET.get(i)), "", "", "");
            arrayPhrase.add(phrase);
            // A separator goes before every entry but the first, even an empty one, so entry i
            // stays aligned with phrase i: ids "" and "7" give "^^7".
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
                // Each field joins its sentences with "||", so sentence j is the j-th part of
                // every field.
                for (int k = 0; k < 4; k++) sJoined[k] += (j > 0 ? "||" : "") + sFields[k];
            }
            Dialog dialog = new Dialog();
            dialog.addSentences(sJoined[0], sJoined[1], sJoined[2], sJoined[3]);
            arrayDialog.add(dialog);
        }
    }// end of readConversation

    /**
     * Bookmark keys "subCatID^i^0" (phrase i) and their marks (1 = bookmarked) from the user database.
     */
    public void loadPhraseTableBookmarkInfo(Context context, int iMainCatID, int iSubCatID, int iType, List<Phrase> arrayPhrase, List<String> arrayKeyData, List<Integer> arrayBookmark) {
        arrayKeyData.clear();
        for (int i = 0; i < arrayPhrase.size(); i++)
            arrayKeyData.add(String.format("%d^%d^0", iSubCatID, i));
        // arrayBookmark comes back parallel to arrayKeyData.
        new UserDataAccess(context).loadBookmarkInfo(arrayKeyData, arrayBookmark);
    }// end of loadPhraseTableBookmarkInfo

    /**
     * Bookmark keys "subCatID^i^j" (sentence j of dialog i) and their marks.
     */
    public void loadConversationBookmarkInfo(Context context, int iMainCatID, int iSubCatID, int iType, List<Dialog> arrayDialog, List<String> arrayKeyData, List<Integer> arrayBookmark) {
        arrayKeyData.clear();
        for (int i = 0; i < arrayDialog.size(); i++) {
            int iCount = OtekLib.OtekStringSplit(arrayDialog.get(i).m_sKorSentences, "||").length;
            for (int j = 0; j < iCount; j++)
                arrayKeyData.add(String.format("%d^%d^%d", iSubCatID, i, j));
        }
        new UserDataAccess(context).loadBookmarkInfo(arrayKeyData, arrayBookmark);
    }// end of loadConversationBookmarkInfo

    public boolean checkIfMarked(List<String> arrayKeyData, List<Integer> arrayBookmark, String sKey) {
        int iIdx = arrayKeyData.indexOf(sKey);
        // A key that isn't there, or that lies past the end of arrayBookmark, counts as not
        // marked.
        return (iIdx >= 0 && iIdx < arrayBookmark.size() && arrayBookmark.get(iIdx) == 1);
    }

    public void setMark(String sKey, List<String> arrayKeyData, List<Integer> arrayBookmark, int iNewStatus) {
        int iIdx = arrayKeyData.indexOf(sKey);
        // Changes only the in-memory list; an unknown key is ignored.
        if (iIdx >= 0 && iIdx < arrayBookmark.size()) arrayBookmark.set(iIdx, iNewStatus);
    }

    /**
     * The bookmark record of phrase iRow: "TCh;;SCh;;reading;;Korean;;voiceId".
     */
    public String getPhraseTableTextData(Context context, List<Phrase> arrayPhrase, int iRow, int iIndex, int iFlag) {
        Phrase phrase = arrayPhrase.get(iRow);
        // The reading is kept in the Jpn field.
        return phrase.m_sTChName + ";;" + phrase.m_sSChName + ";;" + phrase.m_sJpnName + ";;" + phrase.m_sKorName + ";;" + phrase.m_sKorAudioID;
    }

    /**
     * The bookmark record of sentence iIndex of dialog iRow, in the same form.
     */
    public String getConversationTextData(Context context, List<Dialog> arrayDialog, int iRow, int iIndex, int iFlag) {
        String[] sFields = getSentenceFields(arrayDialog.get(iRow), iIndex);
        return sFields[0] + ";;" + sFields[1] + ";;" + sFields[2] + ";;" + sFields[3] + ";;" + sFields[4];
    }

    /**
     * Page body of a phrase lesson, one table per phrase; fills arrayReadIndex with
     * "voiceId^^indicator-i-0-0^^table-i-0-0" in page order.
     */
    public String setPhraseWebContent(Context context, int iSubCatID, int iTransLanguage, int iFontSize, int iType, boolean bShowReading,
                                      List<Phrase> arrayPhrase, List<String> arrayKeyData, List<Integer> arrayBookmark, String sBigPictureIDs,
                                      int iShowIndex, List<String> arrayReadIndex, int iDisplayMode, String sTopBottomTemplate) {
        StringBuilder sHtml = new StringBuilder();
        String[] sPictureIDs = OtekLib.OtekStringSplit(sBigPictureIDs, "^^");
        arrayReadIndex.clear();
        for (int i = 0; i < arrayPhrase.size(); i++) {
            Phrase phrase = arrayPhrase.get(i);
            // "1.", "2.", ... only for the numbered lesson type when iShowIndex is 1.
            String sNumber = ((iType == Constants.kNumberingPhraseTableLesson && iShowIndex == 1) ? (i + 1) + "." : "");
            // Phrases past the end of the picture list get no picture.
            String sPicture = (i < sPictureIDs.length ? sPictureIDs[i] : "");
            String[] sFields = {phrase.m_sTChName, phrase.m_sSChName, phrase.m_sJpnName, phrase.m_sKorName, phrase.m_sKorAudioID};
            appendSentenceHtml(sHtml, sFields, i, 0, sNumber, sPicture, iSubCatID, iTransLanguage, bShowReading, iDisplayMode,
                    arrayKeyData, arrayBookmark, arrayReadIndex, sTopBottomTemplate);
        }
        return sHtml.toString();
    }// end of setPhraseWebContent

    /**
     * Page body of a conversation, one block per dialog and one table per sentence; fills
     * arrayReadIndex with "voiceId^^indicator-i-j-0^^table-i-j-0" in page order.
     */
    public String setConversationWebContent(Context context, int iSubCatID, int iTransLanguage, int iFontSize, boolean bShowReading,
                                            List<Dialog> arrayDialog, List<String> arrayKeyData, List<Integer> arrayBookmark,
                                            int iShowIndex, int iDisplayMode, List<String> arrayReadIndex, String sTopBottomTemplate) {
        StringBuilder sHtml = new StringBuilder();
        arrayReadIndex.clear();
        for (int i = 0; i < arrayDialog.size(); i++) {
            sHtml.append("<div class=\"dialog\">\n");
            int iCount = OtekLib.OtekStringSplit(arrayDialog.get(i).m_sKorSentences, "||").length;
            for (int j = 0; j < iCount; j++)
                appendSentenceHtml(sHtml, getSentenceFields(arrayDialog.get(i), j), i, j, "", "", iSubCatID, iTransLanguage, bShowReading,
                        iDisplayMode, arrayKeyData, arrayBookmark, arrayReadIndex, sTopBottomTemplate);
            sHtml.append("</div>\n");
        }
        return sHtml.toString();
    }// end of setConversationWebContent

    // sentence j of a dialog: {TCh, SCh, reading, Korean, voiceId}
    private String[] getSentenceFields(Dialog dialog, int j) {
        String[][] sSplit = {OtekLib.OtekStringSplit(dialog.m_sTChSentences, "||"), OtekLib.OtekStringSplit(dialog.m_sSChSentences, "||"),
                OtekLib.OtekStringSplit(dialog.m_sJpnSentences, "||"), OtekLib.OtekStringSplit(dialog.m_sKorSentences, "||")};
        String[] sFields = new String[5];
        // A sentence missing from a field becomes "".
        for (int k = 0; k < 4; k++) sFields[k] = (j < sSplit[k].length ? sSplit[k][j] : "");
        String[] sKorean = OtekLib.OtekStringSplit(sFields[3], "@@");
        sFields[3] = sKorean[0];
        // The voice id is "" when the Korean part has no "@@".
        sFields[4] = (sKorean.length > 1 ? sKorean[1] : "");
        return sFields;
    }

    /**
     * One sentence as a table "table-i-j-0": the indicator cell, the Korean text linking
     * "vid:i;j;readIndex", the reading (when shown), the translation (display mode 1; TCh, or SCh for
     * language 3), the picture linking "img:name" and the bookmark star linking "bookmark:key". The
     * top/bottom links follow every 15th sentence.
     */
    private void appendSentenceHtml(StringBuilder sHtml, String[] sFields, int i, int j, String sNumber, String sPicture, int iSubCatID,
                                    int iTransLanguage, boolean bShowReading, int iDisplayMode, List<String> arrayKeyData,
                                    List<Integer> arrayBookmark, List<String> arrayReadIndex, String sTopBottomTemplate) {
        String sIDs = createFormattedIDForIndexes(i, j, 0);
        String sKey = String.format("%d^%d^%d", iSubCatID, i, j);
        boolean bMarked = checkIfMarked(arrayKeyData, arrayBookmark, sKey);
        // The top/bottom template goes in after every 15 sentences, before the 16th, 31st, ...;
        // never before the first.
        if (arrayReadIndex.size() > 0 && arrayReadIndex.size() % 15 == 0) sHtml.append(sTopBottomTemplate);
        sHtml.append("<table class=\"sentence\" id=\"table-").append(sIDs).append("\"><tr>")
                .append("<td class=\"indicator\" id=\"indicator-").append(sIDs).append("\"></td>");
        if (sNumber.length() > 0) sHtml.append("<td class=\"number\">").append(sNumber).append("</td>");
        // The third part of the link is this sentence's position in arrayReadIndex, since its
        // entry is only added at the end.
        sHtml.append("<td><a href=\"vid:").append(i).append(";").append(j).append(";").append(arrayReadIndex.size()).append("\">")
                .append("<span class=\"korean\">").append(sFields[3]).append("</span>");
        if (bShowReading) sHtml.append("<br/><span class=\"reading\">").append(sFields[2]).append("</span>");
        // Any display mode but 2 shows the translation.
        if (iDisplayMode != 2) sHtml.append("<br/><span class=\"trans\">").append(iTransLanguage == Constants.S_CHINESE_LANGUAGE ? sFields[1] : sFields[0]).append("</span>");
        sHtml.append("</a></td>");
        if (sPicture.length() > 0)
            sHtml.append("<td width=\"90\"><a href=\"img:").append(sPicture).append("\"><img src=\"images/").append(sPicture).append(".png\" width=\"90\"/></a></td>");
        sHtml.append("<td width=\"30\"><a class=\"").append(bMarked ? "star_on" : "star").append("\" href=\"bookmark:").append(sKey)
                .append("\" onclick=\"togglestar(this)\">").append(bMarked ? "&#9733;" : "&#9734;").append("</a></td></tr></table>\n");
        // This add must stay last, so that arrayReadIndex.size() above is this sentence's own
        // index.
        arrayReadIndex.add(sFields[4] + "^^indicator-" + sIDs + "^^table-" + sIDs);
    }
}
