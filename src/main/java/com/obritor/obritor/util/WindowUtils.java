package com.obritor.obritor.util;

import android.content.Context;
import android.widget.TextView;

public class WindowUtils {

    /**
     * The text cut to at most max characters, the last of them an ellipsis when it is longer.
     */
    public static String getResultText(Context context, TextView textView, String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max - 1) + "\u2026";
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
