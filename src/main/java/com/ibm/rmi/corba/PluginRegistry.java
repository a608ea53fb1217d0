package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the ORB's plugins. Groups one to three fill the thread pool, reader pool and transport,
 * each with the first plugin named in com.ibm.CORBA.ORBPluginClass.&lt;class&gt; that is one, or
 * the default; loadPlugins loads the rest. A plugin class with a constructor that takes the ORB
 * gets the ORB.
 */
public class PluginRegistry {
    private final ORB orb;

    /** The thread pool, reader pool and transport, keyed by interface name. */
    private final Map elements = new HashMap();

    /** The plugins loaded from the property names, in load order. */
    private final List plugins = new ArrayList();

    private final List loadedNames = new ArrayList();

    public PluginRegistry(ORB orb) {
        this.orb = orb;
    }

    public void loadPrereqPluginsGroupOne(List pluginList) {
        loadGroup(pluginList, com.ibm.CORBA.iiop.ThreadPool.class, com.ibm.rmi.util.ThreadPoolImpl.class);
    }

    public void loadPrereqPluginsGroupTwo(List pluginList) {
        loadGroup(pluginList, com.ibm.CORBA.transport.ReaderPool.class, com.ibm.rmi.transport.ReaderPoolImpl.class);
    }

    public void loadPrereqPluginsGroupThree(List pluginList) {
        loadGroup(pluginList, com.ibm.CORBA.transport.Transport.class, com.ibm.rmi.transport.TCPTransport.class);
    }

    private void loadGroup(List pluginList, Class type, Class defaultClass) {
        for (int i = 0; i < pluginList.size(); i++) {
            String name = (String) pluginList.get(i);
            if (loadedNames.contains(name))
                continue;
            Class c = loadClass(name);
            if (c != null && type.isAssignableFrom(c)) {
                Plugin p = instantiate(c);
                loadedNames.add(name);
                if (p != null) {
                    plugins.add(p);
                    if (!elements.containsKey(type.getName()))
                        elements.put(type.getName(), p);
                }
            }
        }
        if (!elements.containsKey(type.getName()))
            elements.put(type.getName(), instantiate(defaultClass));
    }

    /** Loads every named plugin not loaded by the groups. */
    public void loadPlugins(List pluginList) {
        for (int i = 0; i < pluginList.size(); i++) {
            String name = (String) pluginList.get(i);
            if (loadedNames.contains(name))
                continue;
            loadedNames.add(name);
            Class c = loadClass(name);
            Plugin p = c == null ? null : instantiate(c);
            if (p != null)
                plugins.add(p);
        }
    }

    private Class loadClass(String name) {
        try {
            return javax.rmi.CORBA.Util.loadClass(name, null, null);
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "loadClass:94", e);
            return null;
        }
    }

    private Plugin instantiate(Class c) {
        try {
            Object o;
            try {
                o = c.getConstructor(new Class[] { com.ibm.CORBA.iiop.ORB.class }).newInstance(new Object[] { orb });
            } catch (NoSuchMethodException e) {
                o = c.newInstance();
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "instantiate:107", "Loaded plugin " + c.getName());
            return (Plugin) o;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "instantiate:110", e);
            return null;
        }
    }

    /** The thread pool, reader pool or transport, by interface name. */
    public Object getElement(String interfaceName) {
        return elements.get(interfaceName);
    }

    /** The first loaded plugin of the named class or interface, or null. */
    public Plugin getPlugin(String className) {
        Plugin[] found = getPlugins(className);
        return found.length == 0 ? null : found[0];
    }

    /** The loaded plugins of the named class or interface. */
    public Plugin[] getPlugins(String interfaceName) {
        List result = new ArrayList();
        for (int i = 0; i < plugins.size(); i++)
            if (isA(plugins.get(i).getClass(), interfaceName))
                result.add(plugins.get(i));
        return (Plugin[]) result.toArray(new Plugin[result.size()]);
    }

    public Plugin[] getPlugins() {
        return (Plugin[]) plugins.toArray(new Plugin[plugins.size()]);
    }

    private static boolean isA(Class c, String name) {
        if (c == null)
            return false;
        if (c.getName().equals(name))
            return true;
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
            if (isA(interfaces[i], name))
                return true;
        return isA(c.getSuperclass(), name);
    }
}
