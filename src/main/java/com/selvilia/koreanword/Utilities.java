package com.selvilia.koreanword;

import android.content.Context;
import android.media.MediaPlayer;

import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.koreanword.data.Dialog;
import com.selvilia.koreanword.data.Phrase;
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
    /**
     * Bookmark keys "subCatID^i^0" (phrase i) and their marks (1 = bookmarked) from the user database.
     */
    public void loadPhraseTableBookmarkInfo(Context context, int iMainCatID, int iSubCatID, int iType, List<Phrase> arrayPhrase, List<String> arrayKeyData, List<Integer> arrayBookmark) {
        arrayKeyData.clear();
        for (int i = 0; i < arrayPhrase.size(); i++)
            arrayKeyData.add(String.format("%d^%d^0", iSubCatID, i));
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
        return (iIdx >= 0 && iIdx < arrayBookmark.size() && arrayBookmark.get(iIdx) == 1);
    }

    public void setMark(String sKey, List<String> arrayKeyData, List<Integer> arrayBookmark, int iNewStatus) {
        int iIdx = arrayKeyData.indexOf(sKey);
        if (iIdx >= 0 && iIdx < arrayBookmark.size()) arrayBookmark.set(iIdx, iNewStatus);
    }

    /**
     * The bookmark record of phrase iRow: "TCh;;SCh;;reading;;Korean;;voiceId".
     */
    public String getPhraseTableTextData(Context context, List<Phrase> arrayPhrase, int iRow, int iIndex, int iFlag) {
        Phrase phrase = arrayPhrase.get(iRow);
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
            String sNumber = ((iType == 3 && iShowIndex == 1) ? (i + 1) + "." : "");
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
        for (int k = 0; k < 4; k++) sFields[k] = (j < sSplit[k].length ? sSplit[k][j] : "");
        String[] sKorean = OtekLib.OtekStringSplit(sFields[3], "@@");
        sFields[3] = sKorean[0];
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
        if (arrayReadIndex.size() > 0 && arrayReadIndex.size() % 15 == 0) sHtml.append(sTopBottomTemplate);
        sHtml.append("<table class=\"sentence\" id=\"table-").append(sIDs).append("\"><tr>")
                .append("<td class=\"indicator\" id=\"indicator-").append(sIDs).append("\"></td>");
        if (sNumber.length() > 0) sHtml.append("<td class=\"number\">").append(sNumber).append("</td>");
        sHtml.append("<td><a href=\"vid:").append(i).append(";").append(j).append(";").append(arrayReadIndex.size()).append("\">")
                .append("<span class=\"korean\">").append(sFields[3]).append("</span>");
        if (bShowReading) sHtml.append("<br/><span class=\"reading\">").append(sFields[2]).append("</span>");
        if (iDisplayMode != 2) sHtml.append("<br/><span class=\"trans\">").append(iTransLanguage == 3 ? sFields[1] : sFields[0]).append("</span>");
        sHtml.append("</a></td>");
        if (sPicture.length() > 0)
            sHtml.append("<td width=\"90\"><a href=\"img:").append(sPicture).append("\"><img src=\"images/").append(sPicture).append(".png\" width=\"90\"/></a></td>");
        sHtml.append("<td width=\"30\"><a class=\"").append(bMarked ? "star_on" : "star").append("\" href=\"bookmark:").append(sKey)
                .append("\" onclick=\"togglestar(this)\">").append(bMarked ? "&#9733;" : "&#9734;").append("</a></td></tr></table>\n");
        arrayReadIndex.add(sFields[4] + "^^indicator-" + sIDs + "^^table-" + sIDs);
    }
}
