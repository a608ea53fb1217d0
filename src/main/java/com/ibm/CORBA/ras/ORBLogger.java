/*
 * Formats the ORB's trace and message records. The public entry, exit, trace, exception and
 * message methods all pass to log, which drops the record while logging is off. Otherwise log
 * builds a single line and prints it, followed by the stack trace when a Throwable is given.
 * Calling setLogging on the instance held in ORBRas.orbTrcLogger also copies the flag to
 * ORBRas.isTrcLogging.
 */
package com.ibm.CORBA.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A trace or message logger. Each record is one line: time, thread, kind, the object or class,
 * the method and the message. Output goes to standard error until setLoggingOutput names a file.
 */
public class ORBLogger {
    /**
     * Separates trace loggers from message loggers; only a trace logger may change the static
     * flag.
     */
    private final boolean isTrace;
    private boolean logging = false;
    private PrintStream out = System.err;
    /**
     * SimpleDateFormat is not thread-safe, so log holds a lock on it while formatting.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

    public ORBLogger(boolean isTrace) {
        this.isTrace = isTrace;
    }

    public boolean isLogging() {
        return logging;
    }

    /** Turning the trace logger on or off also sets ORBRas.isTrcLogging. */
    public void setLogging(boolean logging) {
        this.logging = logging;
        // A trace logger that is not the one installed in ORBRas leaves the global flag unchanged.
        if (isTrace && this == ORBRas.orbTrcLogger)
            ORBRas.isTrcLogging = logging;
    }

    /** Appends to the named file; null or an unwritable file keeps the current output. */
    public synchronized void setLoggingOutput(String fileName) {
        if (fileName == null)
            return;
        try {
            // The file is opened for appending with autoflush, so each println reaches the file at
            // once.
            out = new PrintStream(new FileOutputStream(fileName, true), true);
        } catch (IOException e) {
            System.err.println("Could not open " + fileName + ": " + e);
        }
    }

    public void entry(long type, Object obj, String method, Object... parms) {
        log(type, "Entry", obj, method, parms, null);
    }

    public void exit(long type, Object obj, String method, Object... parms) {
        log(type, "Exit", obj, method, parms, null);
    }

    public void trace(long type, Object obj, String method, String text, Object... parms) {
        log(type, "Trace", obj, method, prepend(text, parms), null);
    }

    public void trace(long type, Object obj, String method, String text, Throwable t) {
        log(type, "Trace", obj, method, new Object[] { text }, t);
    }

    public void exception(long type, Object obj, String method, Throwable t) {
        log(type, "Exception", obj, method, null, t);
    }

    public void message(long type, Object obj, String method, String text, Object... parms) {
        log(type, "Message", obj, method, prepend(text, parms), null);
    }

    /**
     * Puts the text first, then the parameters: text "a" with parms {1, 2} gives {"a", 1, 2}, and
     * null parms give {"a"}.
     */
    private static Object[] prepend(String text, Object[] parms) {
        Object[] all = new Object[(parms == null ? 0 : parms.length) + 1];
        all[0] = text;
        if (parms != null)
            System.arraycopy(parms, 0, all, 1, parms.length);
        return all;
    }

    protected void log(long type, String kind, Object obj, String method, Object[] parms, Throwable t) {
        if (!logging)
            return;
        StringBuffer sb = new StringBuffer();
        synchronized (format) {
            sb.append(format.format(new Date()));
        }
        sb.append(' ').append(Thread.currentThread().getName()).append(' ').append(kind).append(' ');
        // A String obj is printed as given; any other obj prints as its class name.
        sb.append(obj instanceof String ? (String) obj : obj == null ? "null" : obj.getClass().getName());
        sb.append('.').append(method);
        if (parms != null) {
            // A space goes before the first parameter and a comma before each later one, so {"a",
            // 1, 2} appends " a, 1, 2".
            for (int i = 0; i < parms.length; i++)
                sb.append(i == 0 ? " " : ", ").append(parms[i]);
        }
        // This is the same lock that setLoggingOutput holds, so a line and its stack trace stay
        // together and out cannot change partway through a record.
        synchronized (this) {
            out.println(sb.toString());
            if (t != null)
                t.printStackTrace(out);
        }
    }
}
