/*
 * Plain holder whose three string fields start empty and whose version number starts at -1.
 */
package com.selvilia.oteklibrary2;

public class NewMessageData {

    public String m_sMessage = "";
    public String m_sValidData = "";
    public String m_sPostDate = "";

    public int m_iAppliedVersion = -1;

    public NewMessageData() {

    }
}
