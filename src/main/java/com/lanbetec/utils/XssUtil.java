package com.lanbetec.utils;

public class XssUtil {

    /**
     * Escapes the HTML special characters; null stays null.
     */
    public static String sanitize(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;");
    }
}
