package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace logger in place before the RAS manager's loggers exist. It keeps what it is given,
 * up to a bound, so traceTo can hand it on to the real trace logger.
 */
public class BufferedTrcLogger extends ORBLogger {
    private static final int MAX_RECORDS = 1000;
    private static BufferedTrcLogger instance = new BufferedTrcLogger();
    private final List records = new ArrayList();

    private BufferedTrcLogger() {
        super(true);
    }

    public static BufferedTrcLogger instance() {
        return instance;
    }

    protected void log(long type, String kind, Object obj, String method, Object[] parms, Throwable t) {
        synchronized (records) {
            if (records.size() < MAX_RECORDS)
                records.add(new Object[] { new Long(type), kind, obj, method, parms, t });
        }
    }

    /** Re-traces the kept records through the given logger and forgets them. */
    public void traceTo(ORBLogger logger) {
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                Object[] r = (Object[]) records.get(i);
                Throwable t = (Throwable) r[5];
                if (t != null)
                    logger.exception(((Long) r[0]).longValue(), r[2], (String) r[3], t);
                else
                    logger.trace(((Long) r[0]).longValue(), r[2], (String) r[3], "(buffered " + r[1] + ")", (Object[]) r[4]);
            }
            records.clear();
        }
    }
}
