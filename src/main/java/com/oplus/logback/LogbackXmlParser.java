package com.oplus.logback;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the observer config, whose observer elements each name a business key and the directory
 * watched for it.
 */
public class LogbackXmlParser {
    private static final String TAG = "LogbackXmlParser";

    private static final String TAG_OBSERVER = "observer";
    private static final String ATTR_BUSINESS = "business";
    private static final String ATTR_PATH = "path";

    /**
     * Returns business key to watched directory. Elements missing either attribute are skipped. A
     * missing, unreadable or malformed file gives an empty map, never null.
     */
    public static HashMap<String, String> parse(String path) {
        HashMap<String, String> observerMap = new HashMap<String, String>();
        try (FileInputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && TAG_OBSERVER.equals(parser.getName())) {
                    String business = parser.getAttributeValue(null, ATTR_BUSINESS);
                    String observerPath = parser.getAttributeValue(null, ATTR_PATH);
                    if (business != null && observerPath != null) {
                        // For a repeated business key, the last element's path wins.
                        observerMap.put(business, observerPath);
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "parse " + path + " failed. " + e.getMessage());
            // Cleared so that an error partway through the file does not leave a partial map.
            observerMap.clear();
        }
        Log.d(TAG, "parse " + path + " observers: " + observerMap.size());
        return observerMap;
    }
}
