/*
 * Starts one ORB with tracing on, trace output sent to a temporary file, property value hiding on,
 * and a RAS manager class that cannot be loaded. It then checks that the ORB still initializes,
 * that the load failure is reported on stderr, and that the trace file holds the version, a masked
 * property value and a trace point from property parsing.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.test.Orbs;
import com.ibm.rmi.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16; runs in a JVM of its own, since the RAS loggers are set up once per JVM. */
public class TraceTest {
    /** Trace lines go to Debug.Output, a hidden value is masked, a bad RasManager falls back. */
    @Test
    public void traceToFileWithHiddenValuesAndFallbackManager() throws Exception {
        File file = File.createTempFile("orbtrace", ".txt");
        file.deleteOnExit();
        // System.err is swapped only around ORB creation, where the manager load failure is
        // printed, and restored in the finally block.
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        com.ibm.CORBA.iiop.ORB orb;
        try {
            // HidePropertyValues names itself, so its own value is the one expected to appear
            // masked in the trace.
            orb = Orbs.init(null, "com.ibm.CORBA.RasManager", "no.such.RasManager", "com.ibm.CORBA.Debug", "trace",
                    "com.ibm.CORBA.Debug.Output", file.getPath(), "com.ibm.CORBA.HidePropertyValues",
                    "com.ibm.CORBA.HidePropertyValues");
        } finally {
            System.setErr(oldErr);
        }
        try {
            assertEquals(com.ibm.CORBA.iiop.ORB.INITIALIZED, orb.getState());
            assertTrue(err.toString().contains("Could not start RAS Manager no.such.RasManager"));
            assertTrue(ORBRas.isTrcLogging);
            String trace = new String(Files.readAllBytes(file.toPath()));
            assertTrue(trace.contains(Version.FULL));
            assertTrue(trace.contains("com.ibm.CORBA.HidePropertyValues Active value='******'"));
            assertTrue(trace.contains("parseProperties:2280"));
        } finally {
            // Destroyed in a finally block so a failed assertion still shuts the ORB down.
            orb.destroy();
        }
    }
}
