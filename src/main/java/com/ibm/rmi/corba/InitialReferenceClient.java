/*
 * Keeps name-to-URL entries from -ORBInitRef in initRefs, objects registered in this process in
 * registered, and a default URL prefix. It consults these before asking the bootstrap server and
 * then a properties file read from servicesURL on each use. setDefaultRefs must run before
 * setDefaultRefsFromProperties, because the property path only fills names and a prefix not yet
 * set. list_initial_services merges the same sources, keeping each name once.
 * list_registered_services and resolve_registered expose the local registry without LocalObjects.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;

/**
 * Resolves initial references, in this order: -ORBInitRef name=url, what is registered here,
 * -ORBDefaultInitRef url + "/" + name, the bootstrap server at BootstrapHost:BootstrapPort, and
 * the services listed at com.ibm.CORBA.InitialReferencesURL.
 */
public class InitialReferenceClient {
    private final ORB orb;
    private final Hashtable registered = new Hashtable();
    private final Hashtable initRefs = new Hashtable();
    private String defaultInitRef = null;
    private URL servicesURL = null;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    /** Takes -ORBInitRef name=url and -ORBDefaultInitRef url from the arguments. */
    public void setDefaultRefs(String[] args) {
        if (args == null)
            return;
        // i + 1 < args.length ensures each flag has a following value, so a trailing flag is
        // ignored. The ++i consumes that value so it is not read as a flag.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i]))
                addInitRef(args[++i]);
            else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
        }
    }

    /** The same from the properties org.omg.CORBA.ORBInitRef (name=url) and ORBDefaultInitRef; the arguments win. */
    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null)
            return;
        String ref = props.getProperty("org.omg.CORBA.ORBInitRef");
        // The name is the text before the first '='. Math.max turns a missing '=' into the empty
        // name, which is not a key, so addInitRef then throws BAD_PARAM. For example, with
        // "Trader=x", the property is skipped if the arguments already set Trader.
        if (ref != null && !initRefs.containsKey(ref.substring(0, Math.max(ref.indexOf('='), 0))))
            addInitRef(ref);
        // A default set by the arguments is kept.
        if (defaultInitRef == null)
            defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
    }

    private void addInitRef(String nameEqualsUrl) {
        int eq = nameEqualsUrl == null ? -1 : nameEqualsUrl.indexOf('=');
        // eq <= 0 covers null, a missing '=' and an empty name such as "=x". The URL is everything
        // after the first '=' and may be empty.
        if (eq <= 0)
            throw new BAD_PARAM("Bad -ORBInitRef value: " + nameEqualsUrl, 1229124143, CompletionStatus.COMPLETED_NO);
        // A later -ORBInitRef for the same name replaces the earlier one.
        initRefs.put(nameEqualsUrl.substring(0, eq), nameEqualsUrl.substring(eq + 1));
    }

    public void setServicesURL(URL url) {
        servicesURL = url;
    }

    /**
     * InvalidName for an empty or taken name, BAD_PARAM (OMG minor 27) for a nil object.
     */
    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (name == null || name.length() == 0)
            throw new InvalidName("Empty name");
        if (obj == null)
            throw new BAD_PARAM("Nil object for " + name, 1330446363, CompletionStatus.COMPLETED_NO);
        // Checks and stores inside one synchronized block, so two threads cannot both register the
        // same name.
        synchronized (registered) {
            if (registered.containsKey(name))
                throw new InvalidName(name + " is already registered");
            registered.put(name, obj);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references:87", name);
        String url = (String) initRefs.get(name);
        // Exceptions from string_to_object propagate here, unlike the default-prefix path below.
        if (url != null)
            return orb.string_to_object(url);
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) registered.get(name);
        if (obj != null)
            return obj;
        // A SystemException from the prefixed URL is logged and falls through to the bootstrap
        // server.
        if (defaultInitRef != null) {
            try {
                return orb.string_to_object(defaultInitRef + "/" + name);
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "resolve_initial_references:98", e);
            }
        }
        try {
            return resolve_initial_references_remote(name, new String[] { orb.getBootstrapHost(), String.valueOf(orb.getBootstrapPort()) });
        } catch (InvalidName e) {
            // Only an InvalidName from the bootstrap path reaches the services file. A name absent
            // there too ends in InvalidName.
            Properties services = readServices();
            if (services.getProperty(name) != null)
                return orb.string_to_object(services.getProperty(name));
            throw new InvalidName(name);
        }
    }

    public String[] list_initial_services() {
        List names = new ArrayList();
        // The order is initRefs, registered, the bootstrap server, then the services file; addName
        // keeps the first occurrence of each name.
        for (Enumeration e = initRefs.keys(); e.hasMoreElements();)
            addName(names, e.nextElement());
        for (Enumeration e = registered.keys(); e.hasMoreElements();)
            addName(names, e.nextElement());
        // An unreachable server contributes no names, since list_initial_services_remote returns
        // an empty array.
        String[] remote = list_initial_services_remote(new String[] { orb.getBootstrapHost(), String.valueOf(orb.getBootstrapPort()) });
        for (int i = 0; i < remote.length; i++)
            addName(names, remote[i]);
        for (Enumeration e = readServices().propertyNames(); e.hasMoreElements();)
            addName(names, e.nextElement());
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void addName(List names, Object name) {
        if (!names.contains(name))
            names.add(name);
    }

    /** The names registered in this ORB, but for LocalObjects; for its bootstrap server. */
    public String[] list_registered_services() {
        List names = new ArrayList();
        for (Enumeration e = registered.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            // resolve_registered is null for LocalObject entries, so they are left out.
            if (resolve_registered((String) name) != null)
                names.add(name);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** What is registered in this ORB under the name; null when none or a LocalObject. */
    public org.omg.CORBA.Object resolve_registered(String name) {
        Object obj = registered.get(name);
        // A missing name also gives null, because instanceof is false for null.
        return obj instanceof org.omg.CORBA.LocalObject ? null : (org.omg.CORBA.Object) obj;
    }

    /** The name=reference lines at InitialReferencesURL; empty when it is unset or unreadable. */
    private Properties readServices() {
        Properties p = new Properties();
        if (servicesURL != null) {
            try {
                java.io.InputStream in = servicesURL.openStream();
                // An IOException while opening or loading is logged, and whatever properties p
                // holds are returned.
                p.load(in);
                in.close();
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "readServices:156", e);
            }
        }
        return p;
    }

    /**
     * Asks the bootstrap server at data[0] (host) and data[1] (port) for the named reference:
     * operation "get" on the object key "INIT". InvalidName when it has none or cannot be reached.
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] data) throws InvalidName {
        try {
            org.omg.CORBA.portable.ObjectImpl boot = bootstrapObject(data);
            // The second argument true asks for a reply. The argument is the single string name.
            org.omg.CORBA.portable.OutputStream out = boot._request("get", true);
            out.write_string(name);
            org.omg.CORBA.portable.InputStream in = boot._invoke(out);
            org.omg.CORBA.Object result = in.read_Object();
            // Releases the reply after read_Object has taken the result.
            boot._releaseReply(in);
            if (result == null)
                throw new InvalidName(name);
            return result;
        } catch (InvalidName e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as connection, marshalling or the ObjectImpl cast, becomes
            // InvalidName, so resolve_initial_references falls back to the services file.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "resolve_initial_references_remote:181", e.toString());
            throw new InvalidName(name);
        }
    }

    /** The names the bootstrap server at data[0]:data[1] lists: operation "list"; none when unreachable. */
    public String[] list_initial_services_remote(String[] data) {
        try {
            org.omg.CORBA.portable.ObjectImpl boot = bootstrapObject(data);
            org.omg.CORBA.portable.InputStream in = boot._invoke(boot._request("list", true));
            // The reply is a ulong count followed by that many strings.
            String[] names = new String[in.read_ulong()];
            for (int i = 0; i < names.length; i++)
                names[i] = in.read_string();
            boot._releaseReply(in);
            return names;
        } catch (Exception e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "list_initial_services_remote:198", e.toString());
            return new String[0];
        }
    }

    private org.omg.CORBA.portable.ObjectImpl bootstrapObject(String[] data) {
        // Builds a corbaloc URL to the object key INIT at the given host and port.
        return (org.omg.CORBA.portable.ObjectImpl) orb.string_to_object("corbaloc:iiop:" + data[0] + ":" + data[1] + "/INIT");
    }
}
