/*
 * Holds one lesson entry of a category: an ID, four language names, an audio ID, a type code and a
 * numbering index that the content table shows as its one-based row number.
 */
package com.selvilia.koreanword.data;

public class SubCategory {
    public int iNumberingIndex;
    public int m_iSubCatID;
    public String m_sTChName;
    public String m_sSChName;
    public String m_sJpnName;
    public String m_sEngName;
    public String m_sJpnAudioID;
    public int m_iType;

    public SubCategory(){
        m_iSubCatID = 0;
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sEngName = "";
        m_sJpnAudioID = "";
    }

    /**
     * Leaves iNumberingIndex and m_sJpnAudioID unchanged; iNumberingIndex and m_iType stay 0
     * unless set, and a row with index 0 is listed as "1.".
     */
    public void setContent(int iSubCatID, String sTChName, String sSChName, String sJpnName, String sEngName, int iType){
        m_iSubCatID = iSubCatID;
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sEngName = sEngName;
        m_iType = iType;
    }// end of setContent
}
