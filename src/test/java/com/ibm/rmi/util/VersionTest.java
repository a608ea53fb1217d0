/*
 * Captures System.out while Version.main runs, restoring it in finally so later output is not
 * lost, then checks the printed line against one built from the partner major and minor versions.
 */
package com.ibm.rmi.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionTest {
    /** J1: the program prints the build string and the partner version, major in hex. */
    @Test
    public void mainPrintsBuildAndPartnerVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        short major = PartnerVersionUtil.getORB_MAJOR();
        short minor = PartnerVersionUtil.getORB_MINOR();
        // The major version prints in hex, so a major of 20 would appear as "14".
        assertEquals(Version.FULL + " version " + Integer.toHexString(major) + ":" + minor, bytes.toString().trim());
        assertTrue(PartnerVersionUtil.isORB14OrGreater(major, minor));
        Version.checkVersions();
    }
}
