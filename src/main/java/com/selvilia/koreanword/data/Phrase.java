/*
 * Holds one phrase: its name in four language fields, an audio ID for the Korean entry, three
 * reading strings and an integer subtitle status that starts at 0.
 */
package com.selvilia.koreanword.data;

public class Phrase {
    public String m_sTChName;
    public String m_sSChName;
    public String m_sJpnName;
    public String m_sKorName;
    public String m_sKorAudioID;
    public String m_sTChReading;
    public String m_sSChReading;
    public String m_sEngReading;
    public int m_iSubtitleStatus;

    public Phrase(){
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sKorName = "";
        m_sKorAudioID = "";
        m_sTChReading = "";
        m_sSChReading = "";
        m_sEngReading = "";
        m_iSubtitleStatus = 0;
    }
    /**
     * Sets every string field but leaves m_iSubtitleStatus unchanged. Callers must keep the
     * argument order: the audio ID comes fifth, between sKorName and sTChReading, even though it
     * is assigned last.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sKorName, String sKorAudioID, String sTChReading, String sSChReading, String sEngReading){
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sKorName = sKorName;
        m_sTChReading = sTChReading;
        m_sSChReading = sSChReading;
        m_sEngReading = sEngReading;
        m_sKorAudioID = sKorAudioID;
    }// end of setContent
}
