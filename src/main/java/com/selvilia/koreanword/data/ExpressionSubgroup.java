/*
 * A titled subgroup of expressions whose SentenceData entries are kept, in order, in a list that
 * starts empty.
 */
package com.selvilia.koreanword.data;

import java.util.ArrayList;
import java.util.List;

public class ExpressionSubgroup {
    public String m_sTitle;
    public List<SentenceData> arraySentence;

    public ExpressionSubgroup() {
        m_sTitle = "";
        arraySentence = new ArrayList<SentenceData>();
    }// end of constructor
}
