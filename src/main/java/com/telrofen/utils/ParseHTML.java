package com.telrofen.utils;

import android.text.Html;

/**
 * Turns the HTML of articles and feeds into text for TextViews and speech.
 */
public class ParseHTML {

    private ParseHTML() { }

    /**
     * The text of the HTML without tags, entities decoded and ends trimmed. Embedded images leave
     * nothing behind. Null gives null.
     */
    @SuppressWarnings("deprecation")
    public static String aTexto(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
    }

    /**
     * The HTML as styled text for a TextView: paragraphs, line breaks, bold and italics are kept.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence aTextoDocumento(String html) {
        return Html.fromHtml(html);
    }
}
