// Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is not served here): the SOAP version, and the
// request an envelope writes and the reply it reads, for HttpTransportSE.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The SOAP 1.1 request document. */
    public abstract String write();

    /** Reads the reply document; a SOAP fault throws. */
    public abstract void parse(XmlPullParser xpp) throws XmlPullParserException, IOException;
}
