package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Build and version strings for the ORB. PARTNER_VERSION calls PartnerVersionUtil during class
 * initialization and shows the major number in hex and the minor in decimal. For example, major 18
 * and minor 3 give "12:3". MAIN uses PARTNER_VERSION, so it must stay declared after it.
 */
public class Version {

    /**
     * The project name string
     */
    public static final String PROJECT_NAME = "IBM Java ORB";
    /**
     * The build string.
     */
    public static final String BUILD = "orb142-20070306";
    /**
     * The product string.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR8) ";
    /**
     * This is a partner version string. 
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    /**
     * The main string that contins the build and partner strings.
     */
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;
    /**
     * The class name.
     */
    private static final String thisClassName = "com.ibm.rmi.util.Version";

    /**
     * Returns a brief string that indicates the product name
     * and build version
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Returns only the buildLevel
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns the major version
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    /**
     * Returns the minor version
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * Get the baseversion
     */
    private static String getBaseversion() {
        // Privileged so the property can be read under a security manager. The result is cut
        // before the second period, so "1.4.2_13" gives "1.4". A value with fewer than two periods
        // makes substring throw StringIndexOutOfBoundsException.
        String localVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
                                                                                      @Override
                                                                                      public Object run() {
                                                                                          return System.getProperty("java.version");
                                                                                      }
                                                                                  });

        //   Strip baseversion before the second period ie 1.4 
        return localVersion.substring(0, localVersion.indexOf('.', localVersion.indexOf('.') + 1));

    }// getBaseversion

    /**
     * Full version
     */
    private static String fullversion = null;

    /**
     * Get fullversion
     */
    private static String getFullversion() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
                                                                       @Override
                                                                       public Object run() {
                                                                           return System.getProperty("java.fullversion");
                                                                       }
                                                                   });

    }// getFullversion()

    /**
     * Traces the ORB build string and the JDK full version when trace
     * logging is on.
     */
    public static void logVersions() {
        if (ORBRas.isTrcLogging) {
            // Read once and kept in the static field, and only when tracing is on.
            if (fullversion == null)
                fullversion = getFullversion();
            ORBRas.orbTrcLogger.trace(8208L,
                                      thisClassName,
                                      "logVersions:122", FULL);
            ORBRas.orbTrcLogger.trace(8208L,
                                      thisClassName,
                                      "logVersions:126", fullversion);
        }
    }//logVersions

    /**
     *  Check that the ORB version fits the JDK baseversion.
     */
    public static void checkVersions() {

        String baseVersion = getBaseversion();
        short partnerVersionMajor = getVersionMajor();
        short partnerVersionMinor = getVersionMinor();
        // Parsed outside the try, so a NumberFormatException reaches the caller as is rather than
        // as INITIALIZE.
        double baseDouble = Double.valueOf(baseVersion).doubleValue();

        try {
            // The two checks cannot both hold. The exception only carries the message to the
            // catch, which logs it and rethrows it as INITIALIZE with COMPLETED_NO.
            if (!PartnerVersionUtil.isORB14OrGreater(partnerVersionMajor, partnerVersionMinor) && baseDouble >= 1.4) {
                String message = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(message);
                throw new Exception(message);
            }
            if (PartnerVersionUtil.isORB14OrGreater(partnerVersionMajor, partnerVersionMinor) && baseDouble < 1.4) {
                String message = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(message);
                throw new Exception(message);
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:161", e);
            throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Main program prints out version of ORBClass
     */
    public static void main(String[] args) {
        System.out.println(MAIN);
    }
}
