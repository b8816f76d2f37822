/*
 * Captures what printStackTrace would print, with causes, as a String instead of writing it to
 * standard error.
 */
package com.browserstack.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UtilityMethods {
    public static String getStackTraceAsString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
