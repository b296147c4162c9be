/*
 * Holds one sentence: its text in four language fields, an audio ID for the English text and the
 * speaker's label, all of them empty until setContent is called.
 */
package com.selvilia.koreanword.data;

public class SentenceData{
    public String m_sTChName;
    public String m_sSChName;
    public String m_sJpnName;
    public String m_sEngName;
    public String m_sEngAudioID;
    public String m_sSpeaker;

    public SentenceData(){
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sEngName = "";
        m_sEngAudioID = "";
        m_sSpeaker = "";
    };

    /**
     * Replaces all six fields at once, so a caller that wants to keep an existing value must pass
     * it back in.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName, String sEngAudioID, String sSpeaker){
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sEngName = sEngName;
        m_sEngAudioID = sEngAudioID;
        m_sSpeaker = sSpeaker;
    }// end of setContent

}
