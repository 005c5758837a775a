/*
 * Returns a throwable's full printed stack trace, causes included, as one string, by printing it
 * into an in-memory writer.
 */
package com.renlara.commonservice.other;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {
    public static String toStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
