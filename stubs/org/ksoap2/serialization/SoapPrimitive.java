// Stand-in for ksoap2-android's SoapPrimitive: a reply element holding only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String m_sValue;

    public SoapPrimitive(String value) {
        m_sValue = value;
    }

    /** The element's text. */
    @Override
    public String toString() {
        return m_sValue;
    }
}
