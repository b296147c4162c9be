// Stand-in for the maker's new-message web service (SOAP 1.1, namespace http://tempuri.org/), which
// GetNewMessageTask calls: a small HTTP server on 127.0.0.1 that answers GetPlayNewMessage(AppID,
// Language) from a data file (newmessages.xml beside this file, read on each call) with the
// message XML OtekLib.extractMessageDataFromXml reads, as the text of GetPlayNewMessageResult; an
// unknown AppID/Language gets an empty message set. By hand, from the repository root after
// `mvn -B compile`: java -cp target/classes org.tempuri.NewMessageService 8080 [data file]
package org.tempuri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewMessageService {

    public static final String NAMESPACE = "http://tempuri.org/";
    public static final String DATA_FILE = "stubs/org/tempuri/newmessages.xml";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer m_server;
    private final File m_dataFile;

    /** Binds 127.0.0.1:port (0 = a free port) and starts answering. */
    public NewMessageService(int port, File dataFile) throws IOException {
        m_dataFile = dataFile;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int iCode = 200;
        String sBody;
        try {
            String sAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (sAction == null || !sAction.replace("\"", "").equals(NAMESPACE + "GetPlayNewMessage")) {
                throw new IllegalArgumentException("unknown SOAPAction " + sAction);
            }
            Element call = (Element) parse(exchange.getRequestBody()).getElementsByTagNameNS(NAMESPACE, "GetPlayNewMessage").item(0);
            if (call == null) throw new IllegalArgumentException("no GetPlayNewMessage element");
            String sResult = readMessages(childText(call, NAMESPACE, "AppID"), childText(call, NAMESPACE, "Language"));
            sBody = "<GetPlayNewMessageResponse xmlns=\"" + NAMESPACE + "\"><GetPlayNewMessageResult>" + escape(sResult)
                    + "</GetPlayNewMessageResult></GetPlayNewMessageResponse>";
        } catch (Exception e) {
            iCode = 500;
            sBody = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + sBody + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(iCode, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    // the data file's Entry for appId and language as <NewDataSet><Messages>...</Messages></NewDataSet>
    private String readMessages(String appId, String language) throws Exception {
        StringBuilder sb = new StringBuilder("<NewDataSet xmlns=\"" + NAMESPACE + "\">");
        NodeList entries = parse(new FileInputStream(m_dataFile)).getElementsByTagName("Entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            if (!entry.getAttribute("AppID").equals(appId) || !entry.getAttribute("Language").equals(language)) continue;
            sb.append("<Messages>");
            for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                sb.append('<').append(n.getNodeName()).append('>').append(escape(n.getTextContent()))
                        .append("</").append(n.getNodeName()).append('>');
            }
            sb.append("</Messages>");
        }
        return sb.append("</NewDataSet>").toString();
    }

    private static Document parse(InputStream is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().parse(is);
        } finally {
            is.close();
        }
    }

    private static String childText(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NewMessageService service = new NewMessageService(port, new File(args.length > 1 ? args[1] : DATA_FILE));
        System.out.println("GetPlayNewMessage service on http://127.0.0.1:" + service.getPort() + "/");
    }
}
