/*
 * Holds one top-level lesson category: its name in four language fields, a numeric category ID and
 * the ordered list of its subcategories, which the content table shows as a header and its rows.
 */
package com.selvilia.koreanword.data;

import java.util.ArrayList;

public class ContentCategory {
    public String m_sTChName;
    public String m_sSChName;
    public String m_sJpnName;
    public String m_sEngName;
    public int m_iCategoryID;
    public ArrayList<SubCategory> arraySubCategory;

    public ContentCategory(){
        m_sTChName = "";
        m_sSChName = "";
        m_sJpnName = "";
        m_sEngName = "";
        arraySubCategory = new ArrayList<SubCategory>();
    }

    /**
     * Only replaces the four name fields, so m_iCategoryID (0 after construction) and
     * arraySubCategory must be set directly.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName){
        m_sTChName = sTChName;
        m_sSChName = sSChName;
        m_sJpnName = sJpnName;
        m_sEngName = sEngName;
    }// end of setContent
}
