/*
 * Keeps a second map from each key to the source of its value, beside the inherited Properties
 * table. Values stored through put take whatever default source is current at that moment, while
 * the three-argument setProperty records the source it is given. Both paths update the latest
 * source, so getLatestSource reports whichever store came last.
 */
package com.ibm.rmi.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties that remember where each value came from. A value put without a source takes the
 * default source.
 */
public class SourcedProperties extends Properties {
    /**
     * Key to source; a key maps to null when it was put before any default source was set.
     */
    private final Map sources = new HashMap();
    private String defaultSource = null;
    private String latestSource = null;

    public SourcedProperties() {
    }

    public SourcedProperties(Properties p, String source) {
        // propertyNames also yields keys from the copied table's defaults; a SourcedProperties
        // argument keeps each key's recorded source and the given source is then ignored.
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            setProperty(key, p.getProperty(key), p instanceof SourcedProperties ? ((SourcedProperties) p).getSource(key) : source);
        }
    }

    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    public synchronized Object put(Object key, Object value) {
        sources.put(key, defaultSource);
        latestSource = defaultSource;
        return super.put(key, value);
    }

    public synchronized Object setProperty(String key, String value, String source) {
        // super.put bypasses this class's put, so only the given source is recorded for the key.
        Object old = super.put(key, value);
        sources.put(key, source);
        latestSource = source;
        return old;
    }

    public synchronized String getSource(String key) {
        return (String) sources.get(key);
    }

    /** The source of the value set last. */
    public synchronized String getLatestSource() {
        return latestSource;
    }
}
