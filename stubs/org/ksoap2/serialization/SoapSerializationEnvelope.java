// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the SOAP 1.1 request for its
// SoapObject and reads the reply's result element (the first child of the <Method>Response
// element) as a SoapPrimitive holding its text.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET services read the parameters in the method's namespace; else they go unqualified. */
    public boolean dotNet;

    private SoapObject m_bodyOut;
    private Object m_response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        m_bodyOut = (SoapObject) soapObject;
    }

    /** The result read by the last call; null when the reply had none. */
    public Object getResponse() {
        return m_response;
    }

    @Override
    public String write() {
        // A SoapObject must be set before write(); a null one throws NullPointerException. Each
        // parameter's name is written as given.
        String sMethod = (dotNet ? "" : "n0:") + m_bodyOut.getName();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        sb.append('<').append(sMethod).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(m_bodyOut.getNamespace())).append("\">");
        for (PropertyInfo pi : m_bodyOut.getProperties()) {
            String sValue = pi.value == null ? "" : pi.value.toString();
            sb.append('<').append(pi.name).append('>').append(escape(sValue)).append("</").append(pi.name).append('>');
        }
        sb.append("</").append(sMethod).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    @Override
    public void parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        m_response = null;
        // find soap:Body; its first child is the method's response or a fault
        while (xpp.next() != XmlPullParser.START_TAG || !ENV.equals(xpp.getNamespace()) || !"Body".equals(xpp.getName())) {
            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("no SOAP Body");
        }
        xpp.nextTag();
        if (ENV.equals(xpp.getNamespace()) && "Fault".equals(xpp.getName())) {
            while (xpp.next() != XmlPullParser.START_TAG || !"faultstring".equals(xpp.getName())) {
                if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("SOAP fault");
            }
            throw new IOException("SOAP fault: " + xpp.nextText());
        }
        // Only the result's text is kept. ksoap2 gives a SoapObject for a result with child
        // elements, where nextText here throws.
        if (xpp.nextTag() == XmlPullParser.START_TAG) {
            m_response = new SoapPrimitive(xpp.nextText());
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
