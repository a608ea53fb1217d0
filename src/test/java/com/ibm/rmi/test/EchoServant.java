/*
 * Serves test requests by operation name in _invoke, reading arguments from the request stream and
 * writing a normal or exception reply through the ResponseHandler. A oneway ping stores its string
 * in lastPing and wakes any thread blocked in awaitPing, which uses the same object monitor. The
 * static echo helper drives the echo operation from the client side through the generic stub API.
 */
package com.ibm.rmi.test;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A hand-written IDL-style servant: echo(string) string, add(long, long) long, fail() raises
 * the user exception IDL:test/Failed:1.0 (a string), deny() raises NO_PERMISSION(77,
 * COMPLETED_YES), oneway ping(string), sleep(long ms).
 */
public class EchoServant extends ObjectImpl implements InvokeHandler {
    public static final String ID = "IDL:test/Echo:1.0";
    public static final String FAILED_ID = "IDL:test/Failed:1.0";

    /**
     * Stays null until the first ping, so awaitPing can tell whether one has arrived; volatile
     * lets the waiting test thread see writes made on the ORB's dispatch thread.
     */
    public volatile String lastPing = null;
    public volatile int calls = 0;

    public String[] _ids() {
        return new String[] { ID };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // Incremented before dispatch, so deny and unknown operations are counted too.
        calls++;
        OutputStream out;
        if (op.equals("echo")) {
            String s = in.read_string();
            out = rh.createReply();
            out.write_string(s);
        } else if (op.equals("add")) {
            int a = in.read_long();
            int b = in.read_long();
            out = rh.createReply();
            // Plain int addition wraps on overflow, e.g. Integer.MAX_VALUE plus 1 replies
            // Integer.MIN_VALUE.
            out.write_long(a + b);
        } else if (op.equals("fail")) {
            // The repository ID must be written first, ahead of the exception's string member,
            // because that is the order a client reads a user exception reply.
            out = rh.createExceptionReply();
            out.write_string(FAILED_ID);
            out.write_string("failed on purpose");
        } else if (op.equals("deny")) {
            throw new NO_PERMISSION("denied", 77, CompletionStatus.COMPLETED_YES);
        } else if (op.equals("ping")) {
            lastPing = in.read_string();
            synchronized (this) {
                notifyAll();
            }
            // A oneway request gets no reply, so no stream is created or returned.
            return null;
        } else if (op.equals("sleep")) {
            int ms = in.read_long();
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
            // An interrupted sleep ends early but still gets an empty normal reply.
            out = rh.createReply();
        } else {
            // Unknown names report COMPLETED_NO because no operation ran.
            throw new org.omg.CORBA.BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }

    /** Waits up to ms for a ping to arrive. */
    public synchronized String awaitPing(long ms) throws InterruptedException {
        // The loop re-checks after each wakeup, and Math.max keeps the timeout at least 1 so it
        // never calls wait(0), which waits with no limit; on timeout it returns null.
        long end = System.currentTimeMillis() + ms;
        while (lastPing == null && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return lastPing;
    }

    /** Client-side calls through the generic portable stub API. */
    public static String echo(org.omg.CORBA.Object obj, String s) throws org.omg.CORBA.portable.ApplicationException,
            org.omg.CORBA.portable.RemarshalException {
        ObjectImpl stub = (ObjectImpl) obj;
        // Passing true asks for a reply, which _invoke then returns as the input stream.
        OutputStream out = stub._request("echo", true);
        out.write_string(s);
        InputStream in = stub._invoke(out);
        try {
            return in.read_string();
        } finally {
            // Releasing in finally hands the reply back to the stub even if reading the string
            // throws.
            stub._releaseReply(in);
        }
    }
}
