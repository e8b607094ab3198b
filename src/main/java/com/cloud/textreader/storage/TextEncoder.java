package com.cloud.textreader.storage;

import android.text.Html;

/**
 * Turns HTML or other markup into the plain text the reader lays out: tags and scripts are
 * dropped, entities decoded, and block ends become line breaks, one paragraph per line.
 */
public class TextEncoder {

    public static String encode(String source) {
        if (source == null) {
            return "";
        }
        // scripts and styles carry no readable text
        String html = source.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
        String text = Html.fromHtml(html).toString();
        // Html puts a blank line between blocks; one line break per paragraph is kept
        text = text.replace('\u00a0', ' ').replace("\uFFFC", "");
        return text.replaceAll("\n{2,}", "\n").trim();
    }
}
