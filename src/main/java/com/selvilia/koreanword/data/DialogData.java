/*
 * Groups a titled dialog with an optional picture ID and its sentences, in order, in an initially
 * empty list.
 */
package com.selvilia.koreanword.data;

import java.util.ArrayList;
import java.util.List;

public class DialogData {
    public String m_sTitle;
    public String m_sPictureID;
    public List<SentenceData> arraySentence;

    public DialogData() {
        m_sTitle = "";
        m_sPictureID = "";
        arraySentence = new ArrayList<SentenceData>();
    }// end of constructor
}
