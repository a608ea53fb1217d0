package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;

/**
 * The ORB's trace and message loggers. Until initializeORBRas installs the loggers of the RAS
 * manager, traces go to the buffered logger, which keeps them for traceBufferedTrace.
 */
public class ORBRas {
    /** True while the trace logger is logging; set by ORBLogger.setLogging. */
    public static boolean isTrcLogging = false;

    public static boolean isRunningInApplet = false;

    public static ORBLogger orbTrcLogger = BufferedTrcLogger.instance();

    public static ORBLogger orbMsgLogger = new ORBLogger(false);
}
