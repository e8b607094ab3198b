/*
 * Stand-in for XmlUtils of the SwiftPass payment SDK (com.switfpass.pay.utils, not served here):
 * the flat <xml><key>value</key>...</xml> form of an order that com.obnoren.e.h5pay.H5PayImpl
 * sends to the gateway and of the answer it reads back.
 */
package com.switfpass.pay.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class XmlUtils {

    /** The text of each child element of the root, by element name. */
    public static Map<String, String> parse(String xml) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                String name = parser.getName();
                map.put(name, parser.nextText());
            }
            event = parser.next();
        }
        return map;
    }

    public static String toXml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            sb.append('<').append(entry.getKey()).append("><![CDATA[")
                    .append(value.replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></").append(entry.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }
}
