/*
 * A titled expression group that holds its ExpressionSubgroup entries, in order, in a list that
 * starts empty.
 */
package com.selvilia.koreanword.data;

import java.util.ArrayList;
import java.util.List;

public class ExpressionGroup {
    public String m_sTitle;
    public List<ExpressionSubgroup> arraySubgroup;

    public ExpressionGroup() {
        m_sTitle = "";
        arraySubgroup = new ArrayList<ExpressionSubgroup>();
    }// end of constructor
}
