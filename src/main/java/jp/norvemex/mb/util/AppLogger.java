/*
 * Static logging front end: each one-argument debug, error, info, verbose or warn call derives a
 * tag from the calling class's simple name and prefixes the text with the calling method and line,
 * then passes both to the matching two-argument overload.
 */
package jp.norvemex.mb.util;

public class AppLogger {
    public static void flush() {
    }

    public static void log(String text) {
    }

    public static void log(String tag, String text) {
    }

    public static void log(String tag, String text, Throwable tr) {
    }

    /**
     * Index 4 of the stack trace is taken as the caller, so this names the right frame only when
     * reached through exactly one of the one-argument log methods; lastIndexOf gives -1 for an
     * unqualified name, so the whole name is kept, and "a.b.Foo$Bar" becomes "Foo$Bar".
     */
    private static String callerClassName() {
        StackTraceElement stElements[] = Thread.currentThread().getStackTrace();
        String className = stElements[4].getClassName();
        int lastPeriodPos = className.lastIndexOf(".");
        return className.substring(lastPeriodPos + 1);
    }

    /**
     * Uses the same fixed stack index as callerClassName, giving for example "[onCreate:42] " with
     * a trailing space before the text.
     */
    private static String callerLocation() {
        StackTraceElement stElements[] = Thread.currentThread().getStackTrace();
        StackTraceElement stElement = stElements[4];
        String methodName = stElement.getMethodName();
        int lineNumber = stElement.getLineNumber();
        return "[" + methodName + ":" + lineNumber + "] ";
    }

    public static void debug(String text) {
        String className = callerClassName();
        String methodNameLine = callerLocation();
        debug(className, methodNameLine + text);
    }

    public static void debug(String tag, String text) {
    }

    public static void debug(String tag, String text, Throwable tr) {
    }

    public static void error(String text) {
        String className = callerClassName();
        String methodNameLine = callerLocation();
        error(className, methodNameLine + text);
    }

    public static void error(String tag, String text) {
    }

    public static void error(String tag, String text, Throwable tr) {
    }

    public static void info(String text) {
        String className = callerClassName();
        String methodNameLine = callerLocation();
        info(className, methodNameLine + text);
    }

    public static void info(String tag, String text) {
    }

    public static void verbose(String text) {
        String className = callerClassName();
        String methodNameLine = callerLocation();
        verbose(className, methodNameLine + text);
    }

    public static void verbose(String tag, String text) {
    }

    public static void warn(String text) {
        String className = callerClassName();
        String methodNameLine = callerLocation();
        warn(className, methodNameLine + text);
    }

    public static void warn(String tag, String text) {
    }
}
