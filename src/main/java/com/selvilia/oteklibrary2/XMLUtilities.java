package com.selvilia.oteklibrary2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser helpers for the message XML read by OtekLib.
 */
public class XMLUtilities {

	//skip the element the parser stands on, with everything inside it
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only a start tag can be skipped, since depth counting starts from an open element.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements; at 0 the matching end tag has been read and the parser
		// stands on it.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	//read the text of the element <tagName> the parser stands on; ends on its end tag
	public static String readElemntText(XmlPullParser parser, String namespace, String tagName) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, tagName);
		String result = "";
		// An empty element goes straight to its end tag and gives "". Text followed by a child
		// element fails the final require.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, namespace, tagName);
		return result;
	}
}
