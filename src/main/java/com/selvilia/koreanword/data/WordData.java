/*
 * Holds one vocabulary word: its name in four language fields, an English audio ID, a picture ID,
 * a lead picture ID and a numbering value.
 */
package com.selvilia.koreanword.data;

public class WordData{
    public String m_sTChName, m_sSChName, m_sJpnName, m_sEngName, m_sEngAudioID,
            m_sPictureID;
    public String m_sLeadPictureID;
    public int m_iNumbering;

    public WordData(){
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sEngName = "";
        m_sEngAudioID = "";
        m_sPictureID = "";
        m_sLeadPictureID = "";
        m_iNumbering = 0;
    }

    /**
     * Sets the first six fields only; m_sLeadPictureID and m_iNumbering keep their values, which
     * are "" and 0 after construction.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName, String sEngAudioID, String sPictureID){
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sEngName = sEngName;
        m_sEngAudioID = sEngAudioID;
        m_sPictureID = sPictureID;
    }// end of setContent
}
