/*
 * Holds one exchange of a dialog as four parallel sentence strings, one per language field, each
 * starting out empty.
 */
package com.selvilia.koreanword.data;

public class Dialog {
    public String m_sTChSentences;
    public String m_sSChSentences;
    public String m_sJpnSentences;
    public String m_sKorSentences;

    public Dialog() {
        m_sTChSentences = "";
        m_sSChSentences = "";
        m_sJpnSentences = "";
        m_sKorSentences = "";
    }// end of Dialog constructor....

    /**
     * Despite its name, this overwrites all four fields rather than appending, so a second call
     * replaces the first call's sentences.
     */
    public void addSentences(String sTChSentences, String sSChSentences,
                             String sJpnSentences, String sKorSentences) {
        m_sTChSentences = sTChSentences;
        m_sSChSentences = sSChSentences;
        m_sJpnSentences = sJpnSentences;
        m_sKorSentences = sKorSentences;
    }// end of addSentences
}
