// Stand-in for ksoap2-android's HttpTransportSE: posts the envelope's SOAP 1.1 request to the URL
// with the SOAPAction header and hands the reply to the envelope to read.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {

    private static final int TIMEOUT = 20000;

    private final String m_sURL;

    public HttpTransportSE(String url) {
        m_sURL = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.write().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(m_sURL).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(request.length);
            // Content-Type is always text/xml here, whatever envelope.version says, whereas ksoap2
            // sends application/soap+xml for SOAP 1.2 envelopes.
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // The action is wrapped in quotes here, so a null one goes out as "null"; ksoap2 sends
            // soapAction as given and turns only a null one into an empty quoted string.
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream os = conn.getOutputStream();
            os.write(request);
            os.close();

            // a SOAP fault comes with status 500 and is read like any reply
            int iCode = conn.getResponseCode();
            if (iCode != HttpURLConnection.HTTP_OK && iCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP " + iCode);
            }
            InputStream is = iCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, null);
            envelope.parse(xpp);
            is.close();
        } finally {
            conn.disconnect();
        }
    }
}
