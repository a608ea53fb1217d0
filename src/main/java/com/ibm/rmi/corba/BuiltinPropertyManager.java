/*
 * Supplies the ORB with the fixed list of property names it reads and, through getProperties, the
 * Properties read for them from the ORB's sources with defaults filled in. The result is kept in
 * props, which getProperty and setProperty then read and change, so getProperties has to run
 * before either of them. The two static helpers let code set or query any Properties, recording a
 * source only when the object is a SourcedProperties.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.rmi.util.SourcedProperties;

import java.util.Properties;

/**
 * Manages the ORB's own properties: every name parseProperties and the rest of the ORB read.
 */
public class BuiltinPropertyManager implements PropertyManager {
    /**
     * Passed to orb.readProperties as the names to collect; getPropertyNames hands out this same
     * array rather than a copy, so changing one of its elements changes the list used here too.
     */
    private static final String[] propertyNames = {
        "com.ibm.CORBA.AllowUserInterrupt", "com.ibm.CORBA.AlwaysUseOMG4796",
        "com.ibm.CORBA.BootstrapHost", "com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.BufferSize",
        "com.ibm.CORBA.CodebaseURLEnabled", "com.ibm.CORBA.ConnectTimeout", "com.ibm.CORBA.Debug",
        "com.ibm.CORBA.Debug.Output", "com.ibm.CORBA.DynamicStubs",
        "com.ibm.CORBA.EnableServerKeepAlive", "com.ibm.CORBA.FragmentSize",
        "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.LargeDataBufferSize", "com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.LocalHost",
        "com.ibm.CORBA.LocateRequestTimeout", "com.ibm.CORBA.MaxBufferPoolSize",
        "com.ibm.CORBA.MaxGIOPMinor", "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
        "com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections",
        "com.ibm.CORBA.NoLocalInterceptors", "com.ibm.CORBA.ORBCharEncoding",
        "com.ibm.CORBA.ORBWCharDefault", "com.ibm.CORBA.RasManager", "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.SINOClient", "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.enableClientCallbacks",
        "com.ibm.CORBA.enableLocateRequest", "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay" };

    /** Applet values of these are relative to the document, not the codebase. */
    private static final String[] docBasedNames = { "com.ibm.CORBA.InitialReferencesURL" };

    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Null until getProperties runs, so getProperty and setProperty fail before then; each call of
     * getProperties replaces it with the result of a new read.
     */
    private Properties props;

    public BuiltinPropertyManager(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Reads the properties from all sources and fills in the defaults. */
    public Properties getProperties() {
        // docBasedNames goes along so the reader can resolve applet values of those names against
        // the document instead of the codebase.
        props = orb.readProperties(this, propertyNames, docBasedNames);
        orb.checkPropertyDefaults(props);
        return props;
    }

    public String[] getPropertyNames() {
        return propertyNames;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * Always reports success; when props keeps sources the value is tagged with the source
     * "setProperty".
     */
    public boolean setProperty(String name, String value) {
        setSourcedProperty(props, name, value, "setProperty");
        return true;
    }

    /**
     * Only a SourcedProperties records the source string; any other Properties just stores the
     * value, so the source is lost there.
     */
    public static void setSourcedProperty(Properties p, String name, String value, String source) {
        if (p instanceof SourcedProperties)
            ((SourcedProperties) p).setProperty(name, value, source);
        else
            p.setProperty(name, value);
    }

    /** The source of the value set last, or "[unknown]" for Properties that keep none. */
    public static String getLatestSource(Properties p) {
        // A plain Properties has no source, and a SourcedProperties may report null, so both cases
        // end as "[unknown]".
        String source = (p instanceof SourcedProperties) ? ((SourcedProperties) p).getLatestSource() : null;
        return source == null ? "[unknown]" : source;
    }
}
