/*
 * Every method is a one-line wrapper, and several are exact aliases: four ways to start a builder,
 * two trimmed-text readers and three boolean readers give the same result whichever name is
 * called.
 */
package com.common.resources.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.CLog;

/**
 * Small text helpers shared by the app and the SDK: string building, logging a built line, trimmed
 * field text, formatted labels and boolean resources of the running application.
 */
public class MessageBuilder {
    public static StringBuilder begin(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Each part goes through StringBuilder.append(Object), so a null part adds the text "null";
     * with no parts the builder is unchanged.
     */
    public static void appendAll(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
    }

    /**
     * The two strings are joined with no separator, and the tag comes last here but first in the
     * CLog call.
     */
    public static void logConcatenated(String prefix, String message, String tag) {
        CLog.i(tag, prefix + message);
    }

    /**
     * The value is appended to the caller's builder itself, so it keeps the number after logging;
     * a builder holding "count=" with 3 logs and keeps "count=3".
     */
    public static void appendAndLog(StringBuilder builder, int value, String tag) {
        CLog.i(tag, builder.append(value).toString());
    }

    public static void appendIntAndLog(StringBuilder builder, int value, String tag) {
        CLog.i(tag, builder.append(value).toString());
    }

    public static void appendObjectAndLog(StringBuilder builder, Object value, String tag) {
        CLog.i(tag, builder.append(value).toString());
    }

    /**
     * Leading and trailing whitespace is dropped, so a field holding only spaces gives an empty
     * string.
     */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Reads the application's resources, so callers need no Context of their own.
     */
    public static boolean getBoolean(int resId) {
        return DwApplication.getApplication().getResources().getBoolean(resId);
    }

    public static boolean getBooleanResource(int resId) {
        return getBoolean(resId);
    }

    public static boolean resolveBoolean(int resId) {
        return getBoolean(resId);
    }

    /**
     * The args fill the string resource's format specifiers in order through Context.getString.
     */
    public static void setFormattedText(Context context, int resId, Object[] args, TextView textView) {
        textView.setText(context.getString(resId, args));
    }
}
