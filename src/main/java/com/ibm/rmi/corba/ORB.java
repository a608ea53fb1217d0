package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.jvm.Constants;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.PolicyFactory;

public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {
    private Vector _dynamicRequests;

    SynchVariable _svResponseReceived;

    // local port and host, and remote port and host
    protected String ORBInitialHost = "";

    /**
     * Stays 0 until parseProperties reads a valid BootstrapPort.
     */
    protected int ORBInitialPort;

    protected String ORBServerHost = "";

    protected int ORBServerPort = 0;

    // applet host
    protected String appletHost = "";

    protected java.net.URL appletCodeBase = null;

    // Native codeset for char
    protected int charEncoding = com.ibm.rmi.CodeSetComponentInfo.ISO_8859_1;

    // Native codeset for wchar
    protected int wcharEncoding = com.ibm.rmi.CodeSetComponentInfo.UCS_2;

    // wchar Default (i.e. OSF vs. UTF-16)
    protected int wcharDefault = 0;

    /**
     * -1 unless com.ibm.CORBA.ServerId is set outside an applet.
     */
    protected int serverId = -1;

    // application arguments
    protected String[] arguments = null;

    // property-based arguments
    protected Properties initProps = null;

    // applet arguments
    protected java.applet.Applet initApplet = null;

    // initial buffer size
    protected int bufferSize = 2048;

    // maximum GIOP fragment size
    protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

    // large data buffer size
    protected int largeDataBufferSize = fragmentSize;

    // maximum size of the buffer pool
    protected int outputBufferListSize = 100;

    protected int outputLargeDataBufferListSize = 20;

    // should we us the LocateRequest
    protected boolean useLocateRequest = false;

    // depth of the server socket queue
    protected int queueDepth = 0;

    // dynamic stubs: 0 = disabled, 1 = enabled, 2 = always
    protected int proxyStubs = 0;

    // always apply the OMG 4796 behaviour
    private boolean alwaysUseOMG4796 = false;

    private boolean allowUserInterrupt = false;

    protected Vector hiddenProperties = null;

    // the plugin repository
    protected PluginRegistry pluginRegistry;

    // subcontract registry
    protected com.ibm.CORBA.iiop.SubcontractRegistry subcontractRegistry;

    // interceptor manager
    protected InterceptorManager interceptorManager;

    // customer resolver
    protected com.ibm.CORBA.iiop.ObjectResolver objectResolver = null;

    static final int defaultInitialServicesPort = 2809;

    // debug flag for ORB, set from the com.ibm.CORBA.Debug property.
    protected boolean debug = false;

    protected boolean isRunningInApplet = false;

    protected java.lang.Object shutdownObj = new java.lang.Object();

    // helper for initial references (INS) requests
    protected InitialReferenceClient initialReferenceClient;

    // static singleton hashtable of TypeCodes
    private static java.util.Hashtable typeCodeMap = null;

    /**
     * Holds the only cached TypeCode id until a second one arrives; see setTypeCode.
     */
    private String savedId = null;

    private TypeCodeImpl savedCode = null;

    // registered value factories, keyed by repository id
    protected Hashtable valueFactoryCache = new Hashtable();

    // thread pool max size. Default to the max int value
    // until the system specifies a value.
    private int tpMaxSize = Integer.MAX_VALUE;

    // thread pool min size. Default to the 1
    // until the system specifies a value.
    private int tpMinSize = 1;

    // inactivity timeout for pool threads. Default to -1
    private long tpTimeOut = -1;

    // a boolean that if true, allows the number of threads to grow beyond the threadpool maximum.
    // Default to false
    private boolean tpIsGrowable = false;

    // max number of times a request will be retried before failing
    private int requestRetriesCount = 1;

    // delay in milliseconds to use between request retries
    private int requestRetriesDelay = 0;

    // complete request timeout in milliseconds for normal requests
    // > 0: limit in milliseconds, <= 0: no limit
    private int requestTimeout = 0;

    // complete request timeout in milliseconds for location request
    // > 0: limit in milliseconds, <= 0: no limit
    private int locateRequestTimeout = 0;

    // max time in milliseconds to wait for a message fragment to arrive
    // > 0: limit in milliseconds, <= 0: no limit
    protected int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;

    // max time in milliseconds to wait to make a connection to the server
    // > 0: limit in milliseconds, <= 0: no limit
    private int connectTimeout = 0;

    // true if client callbacks are enabled.
    // default false
    private boolean clientCallback = false;

    // A value of true means there are no local interceptors.
    private boolean noLocalInterceptors = false;

    // A value of true means that the CodeBase callback object is supported
    // by the ORB.
    private boolean cbSupported = true;

    private boolean usingDefaultLocalHost = false;

    // Set from the com.ibm.CORBA.CodebaseURLEnabled property.
    private boolean codebaseURLEnabled = false;

    private boolean serverKeepAlive = false;

    // true if connection contexts are sent "always", false if only "once"
    private boolean alwaysSendConnectionContexts = false;

    // Compatibility for mapping property boolean values
    // to new enumerated values
    private static HashMap sendConnectionContextsMap;
    static {
        // Translates the old boolean values of com.ibm.CORBA.sendCodeSetContext into the values
        // SendConnectionContexts accepts.
        sendConnectionContextsMap = new HashMap();
        sendConnectionContextsMap.put("true", "always");
        sendConnectionContextsMap.put("false", "once");
    }

    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;

    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    private PMIPlugin pmiServer;

    private LSDPlugin lsdPlugin;

    private WLMPlugin fWLMPlugin;

    private J2EEContainerPlugin j2EEPlugin;

    private boolean checkedPMIPlugin = false;

    private boolean checkedLSDPlugin = false;

    private boolean checkedWLMPlugin = false;

    private boolean checkedJ2EEPlugin = false;

    private BufferPool bufferPool;

    private BufferPool largeDataBufferPool;

    // the type of GIOP addressing mode to use.
    // The default value is KeyAddr i.e. object keys.
    private short addressingDisposition = 0;

    protected org.omg.CORBA.portable.ObjectImpl servantOld = null;

    protected org.omg.CORBA.portable.ObjectImpl servantNew = null;

    private DisconnectedDelegate disconnectedDelegate = null;

    private boolean isSINOClient = true;

    /**
     * Upper bound for com.ibm.CORBA.MaxGIOPMinor, which can only lower it.
     */
    private byte maxGIOPMinor = 2;

    /**
     * -1 marks "not computed yet"; see getPartnerExtended.
     */
    private short extendedVersionId = -1;

    private ServiceContext partnerVersionCtx = null;

    private static final String thisClassName = "com.ibm.rmi.corba.ORB";

    /**
     * Static flag, so RAS setup is shared by every ORB instance loaded by the same class.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Parsed Properties <i>after</i> call to parseProperties.  This
     * may not immediately reflect current state because of processing
     * subsequent to parseProperties(), but for the most part it
     * represents the initial startup state of the ORB.
     */
    protected Properties propList;

    /**
     * List of local interceptors for this ORB, generated from
     * properties.
     */
    protected java.util.List interceptorList;

    /**
     * List of local plugins for this ORB, generated from properties.
     */
    protected java.util.List pluginList;

    /**
     * Local property manager map, initialized in orbParameters and
     * made use of in getProperty.
     */
    protected java.util.Map propManagers;

    /**
     * Default ORB property manager, initialized in orbParameters.
     */
    protected BuiltinPropertyManager orbPropMgr;

    /**
     * The thread pool plugin. Must be non-null when set.
     */
    private ThreadPool fThreadPool = null; // Initially null (have to set it first)

    /**
     * Each key is a distinct object created by new Boolean, so the thread pool, reader pool and
     * transport locks share no monitor with each other or with Boolean.TRUE.
     */
    private Boolean fThreadPoolKey = new Boolean(true);

    /**
     * The reader pool plugin. Must be non-null when set.
     */
    private ReaderPool fReaderPool = null; // Initially null (have to set it first)

    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Lock used while setting the transport.
     */
    private Boolean fTransportKey = new Boolean(true);

    // Property prefix for portable interceptors.
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

    // Property prefix for IBM ORB plugins.
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    // The maximum number of retries allowed.
    private static final int MAX_RETRY_COUNT = 10;

    // The maximum delay between retries allowed, in milliseconds.
    private static final int MAX_RETRY_DELAY = 60000;

    // The maximum request timeout allowed in milliseconds.
    private static final int MAX_REQUEST_TIMEOUT = Integer.MAX_VALUE;

    // The maximum locate request timeout allowed in milliseconds.
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = Integer.MAX_VALUE;

    // The maximum fragment timeout allowed in milliseconds.
    private static final int MAX_FRAGMENT_TIMEOUT = 600000;

    // The default fragment timeout used in milliseconds.
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;

    // The maximum connect timeout allowed in milliseconds.
    private static final int MAX_CONNECT_TIMEOUT = 300000;

    // The default threshold that decides when to shut down connections.
    private static final int DEFAULT_HIGH_WATER_MARK = 240;

    // The default threshold that decides when to shut down connections.
    private static final int DEFAULT_LOW_WATER_MARK = 100;

    // Minimum value for the property com.ibm.CORBA.MaxOpenConnections.
    private static final int MIN_HIGH_WATER_MARK = 0;

    // Minimum value for the property com.ibm.CORBA.ServerSocketQueueDepth
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    // Cache for CodeSetComponentInfo determined from the ORB Native
    // Encoding (ORBCharEncoding), and returned in IORs.
    private CodeSetComponentInfo nativeCodeset = null;

    // The maximum number of indirections for object URLs, to prevent
    // inifite loops.
    private static final int maxObjectURLIterations = 2;

    // Registered PolicyFactory instances, keyed by policy type.
    private java.util.Map policyFactories = java.util.Collections.synchronizedMap(new java.util.HashMap());

    // Registry of INS services.
    private INSRegistry insRegistry = null;

    /**
     * Static, so the value is per thread and shared by all ORB instances.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    public static final int NOTREADY = 0;

    public static final int ACTIVE = 1;

    public static final int INITIALIZED = 2;

    public static final int SHUTDOWN = 3;

    public static final int INACTIVE = 4;

    public static final int DESTROYED = 5;

    /**
     * Moves from NOTREADY to ACTIVE to INITIALIZED inside orbParameters.
     */
    private int orbState = NOTREADY;

    protected ORB() {
        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    }

    /**
     * This method clears the static TypeCode cache.
     */
    private static boolean ibmJVMTidyUp() {
        // Clears and drops the shared static TypeCode table. Any failure is ignored and true is
        // always returned.
        try {
            if (null != typeCodeMap) {
                typeCodeMap.clear();
                typeCodeMap = null;
            }
        } catch (Exception e) {
            // any failures are just ignored ....
        }

        return true;
    }

    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        checkState();
        return interceptorManager;
    }

    public DisconnectedDelegate getDisconnectedDelegate() {
        // Created on first use and reused afterwards.
        if (null == disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }

    /**
     * This method initialized the prereqisite plugins for the ORB.
     * @param pluginList The java.util.List of plugins specified by the
     *                   user's property values.
     */
    protected void initializePrereqPlugins(java.util.List pluginList) {
        pluginRegistry.loadPrereqPluginsGroupOne(pluginList);
        pluginRegistry.loadPrereqPluginsGroupTwo(pluginList);

        // Server subcontracts must be registered before the exact-class test below. A subclass of
        // ServerDelegate does not get the bootstrap server.
        getSubcontractRegistry().registerDefaultSubcontracts();

        // The default server subcontract also needs a bootstrap server.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == com.ibm.CORBA.iiop.ServerDelegate.class)
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);

        // The thread and reader pools come from plugins loaded by groups one and two. If the
        // registry holds none, the setters throw NullPointerException.
        setThreadPool((ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
        setReaderPool((ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));
        pluginRegistry.loadPrereqPluginsGroupThree(pluginList);

        // The transport is set only after group three has loaded.
        setTransport((com.ibm.CORBA.transport.Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
    }

    /**
     * This method initialized the plugins for the ORB.
     * @param pluginList The java.util.List of plugins specified by the
     *                   user's property values.
     */
    protected void initializePlugins(java.util.List pluginList) {
        pluginRegistry.loadPlugins(pluginList);
    }

    /**
     * Initialize the Interceptors
     */
    protected void initializeInterceptors(java.util.List interceptorList) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializeInterceptors:492");
        // Create the CodecFactory and PICurrent.
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl current = new CurrentImpl(this);

        try {
            // CodecFactory and PICurrent must be registered before runPreInit so initializers can
            // resolve them. The INTERNAL branch is reached only if the name is rejected.
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", current);
        } catch (InvalidName ex) { // Should never happen.
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "initializeInterceptors:504",
                    ex);
            throw new INTERNAL("initializeInterceptors:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        // Run the pre_init and post_init phases of the ORB initializers.
        InterceptorManager currentManager = (InterceptorManager) getInterceptorManager();
        // The list returned by the pre_init phase, not the original list, is what the post_init
        // phase receives.
        currentManager.runPostInit(currentManager.runPreInit(interceptorList));

        currentManager.initComplete(current);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializeInterceptors:525");
    }

    protected void initializeDynAnyFactory() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializeDynAnyFactory:536");

        // Create the DynamicAny::DynAnyFactory object.
        try {
            register_initial_reference("DynAnyFactory",
                    new DynAnyFactoryImpl(this));
        } catch (Exception ex) { // Should never happen.
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "initializeDynAnyFactory:545",
                    ex);
            throw new INTERNAL("initializeDynAnyFactory:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializeDynAnyFactory:554");
    }

    protected void initializePOA() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializePOA:564");

        // Create the PortableServer::POACurrent and RootPOA objects.
        try {
            register_initial_reference("POACurrent", new POACurrent());
            register_initial_reference("RootPOA",
                    com.ibm.rmi.poa.POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
        } catch (Exception ex) { // Should never happen.
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "initializePOA:575",
                    ex);
            throw new INTERNAL("initializePOA:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializePOA:584");
    }

    /**
     * This method is responsible for initializing the ORB RAS system.  It
     * should be done before any other operation is done in the ORB classes as
     * they might use the RAS system.
     * @param rasManagerName The name of the RAS manager plugin to use.  If
     *                       it is null or "", then the default internal will
     *                       be used.
     */
    private static void initializeORBRas(String rasManagerName,
            boolean isAppletLoggingMode) {
        // Runs at most once for the class. Later calls return at once even if they name a
        // different RAS manager. A manager class that cannot be loaded or instantiated falls back
        // to DefaultORBRasManager.
        synchronized (ORBRasInitialized) {
            if (ORBRasInitialized.booleanValue()) {
                return; // The RAS system is already initialized.
            }

            // Check if the default RAS manager is selected.
            boolean useDefault = (rasManagerName == null
                    || rasManagerName.equals(""));
            ORBRasManager orbRasMgr = null;

            if (useDefault == false) {
                // Try to create an object representing the RAS manager.
                try {
                    Class classRAS = Util.loadClass(rasManagerName, null, null);
                    orbRasMgr = (ORBRasManager) classRAS.newInstance();
                } catch (Exception ex) {
                    // When failing to initialize a RAS manager, resort to
                    // the default.
                    useDefault = true;
                    System.err.println("Could not start RAS Manager "
                            + rasManagerName);
                    ex.printStackTrace();
                }
            }

            if (useDefault) {
                // Use the default RAS manager.
                orbRasMgr = new DefaultORBRasManager();
            }

            // Disable the logging completely until it gets initialized.
            ORBRas.orbTrcLogger.setLogging(false);

            // Create one log for each type of messages: msgs and trcs.
            ORBRas.orbMsgLogger = orbRasMgr.createOrbMsgLogger("IBM",
                    "JDK",
                    "ORB",
                    "ORBRas");
            ORBRas.orbTrcLogger = orbRasMgr.createOrbTrcLogger("IBM",
                    "JDK",
                    "ORB",
                    "ORBRas");

            // Set the applet logging mode up.
            ORBRas.isRunningInApplet = isAppletLoggingMode;

            // Initiakization completed.
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    /**
     * This routine sets the debug printing
     * @param debug true is printing is desired, false otherwise
     *
     * @see #dprint
     */
    private void setDebug(boolean debug) {
        // If trace logging is already active, the com.ibm.CORBA.Debug setting is left as it stands
        // and the flag is not stored.
        if (ORBRas.isTrcLogging)
            return; // -Dcom.ibm.CORBA.Debug will be used.

        this.debug = debug;

        // Property -Dcom.ibm.CORBA.Debug (if specified) overrides the
        // programmatic requests coming from the user.
        setDebug(propList.getProperty("com.ibm.CORBA.Debug"),
                debug);
    }

    private void setDebug(String propVal, boolean loggingVal) {
        // null enables both loggers. "trace" enables traces and turns messages the opposite way,
        // and "message" does the reverse. Any other value enables both.
        if (propVal == null) {
            ORBRas.orbTrcLogger.setLogging(loggingVal);
            ORBRas.orbMsgLogger.setLogging(loggingVal);
        } else if (propVal.equals("trace")) {
            ORBRas.orbTrcLogger.setLogging(loggingVal);
            ORBRas.orbMsgLogger.setLogging(!loggingVal);
        } else if (propVal.equals("message")) {
            ORBRas.orbTrcLogger.setLogging(!loggingVal);
            ORBRas.orbMsgLogger.setLogging(loggingVal);
        } else { // "Messages and Traces".
            ORBRas.orbTrcLogger.setLogging(loggingVal);
            ORBRas.orbMsgLogger.setLogging(loggingVal);
        }
    }

    private void setDebugFile() {
        String debugFile = propList.getProperty("com.ibm.CORBA.Debug.Output");
        String debugKind = propList.getProperty("com.ibm.CORBA.Debug");

        // Output is redirected only for the logger or loggers selected by com.ibm.CORBA.Debug,
        // following the same cases as setDebug.
        if (debugKind == null) {
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        } else if (debugKind.equals("trace")) {
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
        } else if (debugKind.equals("message")) {
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        } else { // "Messages and Traces".
            ORBRas.orbTrcLogger.setLoggingOutput(debugFile);
            ORBRas.orbMsgLogger.setLoggingOutput(debugFile);
        }
    }

    /**
     * This method is given a message and prints it through the
     * debug utility.
     * @param msg The string to print.
     *
     * @see #setDebug
     */
    private void dprint(String msg) {
        Utility.dprint(this, msg);
    }

    protected int getServerId() {
        return serverId;
    }

    /**
     * Only names registered through readProperties have a manager. Other names return null here
     * and false from setProperty.
     */
    protected String getProperty(String name) {
        if (name != null && propManagers.containsKey(name)) {
            PropertyManager mgr = (PropertyManager) propManagers.get(name);
            return mgr.getProperty(name);
        }

        return null;
    }

    public boolean setProperty(String name, String value) {
        if (name != null && propManagers.containsKey(name)) {
            PropertyManager mgr = (PropertyManager) propManagers.get(name);
            return mgr.setProperty(name, value);
        }

        return false;
    }

    /**
     * This method gets the initial host to query for initial references.
     * @return The host name or IP address.
     */
    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    /**
     * This method gets the local server host.
     * @return The server host.
     */
    protected String getLocalHost() {
        return ORBServerHost;
    }

    /**
     * Returns null when LocalHost was filled in by default, so callers can tell an explicit
     * setting apart.
     */
    public String getUserSpecifiedLocalHost() {
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    private String getLocalHost2() {
        try {
            // Returns the numeric address, not the host name. A failed lookup becomes INTERNAL.
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    thisClassName,
                    "getLocalHost2:818",
                    ex);
            throw new INTERNAL("getLocalHost2:" + ex.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * This method gets the bootstrap port.
     *
     *
     * @return The bootstrap port number (most likely the naming service port).
     */
    protected int getBootstrapPort() {
        int result;

        try {
            // A missing property also reaches the catch, because parseInt(null) throws
            // NumberFormatException. In that case the port 2809 is returned and written back into
            // propList.
            result = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
        } catch (NumberFormatException e) {
            if (debug)
                dprint("caught exception while reading bootstrap server port number "
                        + e);

            result = defaultInitialServicesPort;
            BuiltinPropertyManager.setSourcedProperty(propList,
                    "com.ibm.CORBA.BootstrapPort",
                    String.valueOf(result),
                    "Default (no value specified)");
        }

        return result;
    }

    /**
     * This method gets the URL given by the
     * com.ibm.CORBA.InitialReferencesURL property.
     *
     * @return The URL, or null if unset or malformed.
     */
    protected java.net.URL getInitialReferencesURL() {
        URL result = null;
        String str = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (str != null) {
            try {
                result = new URL(str);
            } catch (MalformedURLException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "getInitialReferencesURL:866",
                        e);
            }
        }

        return result;
    }

    /**
     * This method obtains the listener port.
     * @return the port, or 0 if unset or invalid.
     */
    public synchronized int getListenerPort() {
        int result = 0;
        String str = propList.getProperty("com.ibm.CORBA.ListenerPort");
        if (str != null) {
            try {
                // A missing or unparseable value gives 0.
                result = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                if (debug)
                    dprint("caught exception while reading listener port number "
                            + nfe);
                result = 0;

            }
        }
        return result;
    }

    /**
     * The null test happens outside the lock, so getThreadPool throws until setThreadPool has
     * succeeded once.
     */
    protected ThreadPool getThreadPool() {
        if (fThreadPool == null) {
            NullPointerException e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "getThreadPool:915",
                        e.toString());
            throw e;
        }

        synchronized (fThreadPoolKey) {
            return fThreadPool;
        }
    }

    protected void setThreadPool(ThreadPool tp) {
        if (tp == null) {
            NullPointerException e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "setThreadPool:938",
                        e.toString());
            throw e;
        }

        synchronized (fThreadPoolKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "setThreadPool:945",
                        "Setting ThreadPool plugin={0}",
                        tp);

            // Clean up the one we are replacing, if there is one.
            if (tp != fThreadPool && fThreadPool != null)
                fThreadPool.cleanup();

            // The previous pool was cleaned up above only if it is a different object. Setting the
            // same pool again does not clean it up.
            fThreadPool = tp;
        }
    }

    public com.ibm.CORBA.transport.ReaderPool getReaderPool() {
        if (fReaderPool == null) {
            NullPointerException e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "getReaderPool:980",
                        e.toString());
            throw e;
        }

        synchronized (fReaderPoolKey) {
            return fReaderPool;
        }
    }

    protected void setReaderPool(com.ibm.CORBA.transport.ReaderPool rp) {
        if (rp == null) {
            NullPointerException e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "setReaderPool:1002",
                        e.toString());
            throw e;
        }

        synchronized (fReaderPoolKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "setReaderPool:1009",
                        "Setting ReaderPool plugin={0}",
                        rp);

            // The previous reader pool is not cleaned up here.
            fReaderPool = rp;
        }
    }

    protected void setTransport(com.ibm.CORBA.transport.Transport t) {
        if (t == null) {
            NullPointerException e = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "setTransport:1045",
                        e.toString());
            throw e;
        }

        synchronized (fTransportKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "setTransport:1053",
                        "Setting Transport plugin",
                        t);

            getTransportManager().setTransport(t);
        }
    }

    public WLMPlugin getWLMPlugin() {
        if (checkedWLMPlugin) {
            return fWLMPlugin;
        }

        // A plugin that is found is cached at once. A null result is cached only when the state is
        // past INITIALIZED, so during ACTIVE and INITIALIZED every call asks the registry again. A
        // plugin loaded late in initialization is therefore still picked up. checkState(true) lets
        // the INACTIVE state through but still throws for NOTREADY and DESTROYED.
        int stateNow = checkState(true);

        // For performance reasons, cache the WLMPlugin
        if (pluginRegistry != null) {
            fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");
        }

        // If we've found a WLM plugin, or if initialization is complete, then
        // we can cache it.
        if (fWLMPlugin != null || stateNow > ORB.INITIALIZED)
            checkedWLMPlugin = true;

        // Return the instance of the plugin.
        return fWLMPlugin;
    }

    protected com.ibm.CORBA.iiop.ObjectResolver getObjectResolver() {
        return objectResolver;
    }

    /**
     * This method registers the servant object to be used by the ORB.
     *
     * @param servantObj The servant object to be registered.
     * @param profile The profile to use.
     */
    public void register(org.omg.CORBA.Object servantObj,
            com.ibm.CORBA.iiop.Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "register:1133",
                    servantObj.getClass().getName());

        // objectResolver is only set from the "com.ibm.CORBA.ObjectResolver" entry of the
        // Properties given to set_parameters(String[], Properties). Without it every register call
        // fails.
        if (objectResolver == null) {

            // If no object resolver registered, throw an exception
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "register:1139",
                        com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));

            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
        }

        try {
            // register uses server subcontract 1, while connect and internalConnect use
            // subcontract 0.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null,
                    servantObj,
                    profile);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "register:1155",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + ex.toString(), 1229126539, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "register:1165");
    }

    public void register(org.omg.CORBA.Object servantObj,
            byte[] activate,
            com.ibm.CORBA.iiop.Profile profile) {
        register(servantObj,
                new UserKeyImpl(activate),
                profile);
    }

    public void register(org.omg.CORBA.Object servantObj,
            UserKey activate,
            com.ibm.CORBA.iiop.Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "register:1194",
                    servantObj.getClass().getName());

        if (objectResolver == null) {

            // If no object resolver registered, throw an exception
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "register:1200",
                        com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
        }

        try {
            getSubcontractRegistry().getServerSubcontract(1).createObjref(activate,
                    servantObj,
                    profile);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "register:1217",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + ex.toString(), 1229126540, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "register:1227");
    }

    /**
     * Unregister a servant reference
     *
     */
    public void unregister(org.omg.CORBA.Object objref) {
        try {
            // Any failure here, including OBJ_ADAPTER from disconnect, is rethrown as a new
            // OBJ_ADAPTER with COMPLETED_MAYBE.
            disconnect(objref);

        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "unregister:1245",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + ex.toString(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    protected void set_parameters(java.applet.Applet a, Properties p) {
        // save for later purposes ...
        isRunningInApplet = true;
        initApplet = a;
        initProps = p;

        // The applet host and codebase are taken before orbParameters so the property defaults can
        // use the applet host.
        if (a != null) {
            appletHost = a.getCodeBase().getHost();
            appletCodeBase = a.getCodeBase();
        }

        orbParameters(null, a, p);
    }

    protected void set_parameters(String[] args, Properties p) {
        // save for later purposes ...
        isRunningInApplet = false;
        arguments = args;
        initProps = p;

        if (p != null) {
            // Read with get rather than getProperty because the value is an object, not a String.
            // It must be taken before orbParameters runs.
            objectResolver = (com.ibm.CORBA.iiop.ObjectResolver) p.get("com.ibm.CORBA.ObjectResolver");
        }

        orbParameters(args, null, p);

        // If a listener port was given, make sure the transports are
        // initialized before returning control to the user.
        if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null)
            getTransportManager().initTransports();
    }

    /**
     * Initialize the ORB implementation of CORBA Object given the
     * arguments and command-line parameters. The Applet parameters
     * are given by the Applet object and the poroperties.  The two first
     * parameters (args and Applet) could not be used at the same time.
     *
     * @param args The arguments as per command-line
     * @param applet The applet object
     * @param props The Properties specified
     */
    protected void orbParameters(String[] args,
            java.applet.Applet applet,
            Properties props) {
        // The state must be ACTIVE before anything below runs, because calls such as
        // getInterceptorManager go through checkState and throw while the state is NOTREADY. It
        // becomes INITIALIZED only at the end.
        setState(ORB.ACTIVE);

        // Instantiate the plugin registry as we are retrieving various
        // properties from it.
        pluginRegistry = new PluginRegistry(this);

        interceptorManager = new InterceptorManager(this);

        interceptorList = new java.util.ArrayList();
        pluginList = new java.util.ArrayList();
        propManagers = new java.util.HashMap();

        orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);

        // Obtaining the properties from the builtin manager is what reads them from all sources.
        propList = orbPropMgr.getProperties();

        // Plugin and ORB initializer class names come from the two properties files, system
        // properties and the ORB.init Properties. Command-line arguments are not scanned for them.
        extractPlugins(interceptorList,
                pluginList,
                getSystemPropertyList(),
                props);

        // Now that we have the runtime parameters, we have to apply them to the ORB. We start
        // by parsing their values, then we 1) initialize the prerequisite plugins,
        // 2) set the interceptors into the ORB, and 3) initialize the plugins themselves.

        parseProperties(propList);

        // A pool is created only for a size that differs from the CDROutputStream default. With
        // the defaults, or with fragmentSize 0, getBufferPool and getLargeDataBufferPool return
        // null.
        if (fragmentSize > 0
                && fragmentSize != CDROutputStream.getDefaultBufferSize()) {
            bufferPool = new BufferPool("fragBufferPool",
                    fragmentSize,
                    outputBufferListSize);
        }

        if (largeDataBufferSize > 0
                && largeDataBufferSize != CDROutputStream.getDefaultBufferSize()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "orbParameters:1380",
                        "Creating a pool of "
                                + largeDataBufferSize
                                + "-bytes "
                                + "buffers. The capacity of the pool is "
                                + outputLargeDataBufferListSize);

            largeDataBufferPool = new BufferPool("LargeDataBufferPool",
                    largeDataBufferSize,
                    outputLargeDataBufferListSize);
        }

        // Operations requiring other plugins to be loaded.
        initializePrereqPlugins(pluginList);
        // Default references from the argument array are set first, then those from the
        // Properties.
        initialReferenceClient.setDefaultRefs(args);
        initialReferenceClient.setDefaultRefsFromProperties(props);
        // POACurrent, RootPOA and DynAnyFactory are registered before the interceptors are
        // initialized, so they are already registered when the ORB initializers run.
        initializePOA();
        initializeDynAnyFactory();

        // Operations that can be done once the core part of the ORB is intact.
        initializeInterceptors(interceptorList);
        initializePlugins(pluginList);

        setState(ORB.INITIALIZED);
    }

    /**
     * Returns a copy, so callers can change the array without affecting the manager's own list.
     */
    protected String[] getPropertyNames() {
        String[] mgrNames = orbPropMgr.getPropertyNames();
        String[] names = new String[mgrNames.length];
        System.arraycopy(mgrNames, 0, names, 0, names.length);

        return names;
    }

    protected boolean singleParam(String param) {
        return false;
    }

    /**
     * This method finds those properties related to the ORB in the
     * command-line arguments and stores them in orbProps.
     *
     * @param orbProps The properties to fill.
     * @param args The arguments of the ORB.
     * @param names The property names to look for.
     */
    protected void findPropertiesFromArgs(Properties orbProps,
            String[] args,
            String[] names) {
        if (args == null)
            return;

        // Each "-ORB<key> <value>" pair is stored under two names, "org.omg.CORBA.ORB<key>" and
        // "com.ibm.CORBA.<key>". Both go into a scratch Properties so the deprecated-name mapping
        // in findPropertiesFromProperties can run on them. Only entries listed in names reach
        // orbProps.
        Properties p = new Properties();
        // for each key, try to find out the parameters (-ORB<key> value) and
        // try to assign them to a variable.
        for (int j = 0; j < args.length; ++j) {
            if (args[j] == null)
                continue;

            // Example: "-ORBInitialPort 2809" yields org.omg.CORBA.ORBInitialPort=2809 and
            // com.ibm.CORBA.InitialPort=2809. The deprecated mapping then also sets
            // com.ibm.CORBA.BootstrapPort=2809, unless BootstrapPort is already set in the same
            // scratch set.
            if (args[j].startsWith("-ORB")) {
                // singleParam is always false in this class, so a flag is taken as a value-less
                // parameter only when a subclass overrides it.
                if (singleParam(args[j])) {
                    p.put("org.omg.CORBA." + args[j].substring(1),
                            args[j]);
                    p.put("com.ibm.CORBA." + (args[j]).substring(4),
                            args[j]);
                } else if (j + 1 < args.length) {
                    // A trailing "-ORB" flag with no following argument is ignored. A null value
                    // is not consumed, so the loop moves on to that null slot and skips it.
                    if (args[j + 1] != null) {
                        p.put("org.omg.CORBA." + args[j].substring(1),
                                args[j + 1]);
                        p.put("com.ibm.CORBA." + (args[j]).substring(4),
                                args[j + 1]);
                        // Skips the value so it is not examined as a flag itself.
                        ++j;
                    }
                }
            }
        }
        findPropertiesFromProperties(orbProps, p, names);
    }

    /*
     * This method finds those properties that are related to the ORB from the
     * applet parameters and stores them in orbProps.
     */
    protected void findPropertiesFromApplet(Properties orbProps,
            java.applet.Applet applet,
            String[] names,
            String[] docBasedNames) {
        if (applet == null)
            return;

        Properties appletProps = new Properties();

        for (int i = 0; i < names.length; ++i) {
            String value = applet.getParameter(names[i]);
            if (value != null)
                appletProps.put(names[i], value);
        }

        findPropertiesFromProperties(orbProps, appletProps, names);

        // These properties are based on the document URL, rather than the codebase.
        for (int i = 0; i < docBasedNames.length; i++) {
            // orbProps already holds values from the earlier sources, so a document-based value
            // that came from a properties file is also resolved against the applet's document
            // base. A value that does not form a URL is left unchanged.
            String value = orbProps.getProperty(docBasedNames[i]);
            if (value != null) {
                try {
                    URL baseDocURL = new URL(applet.getDocumentBase(), value);
                    orbProps.put(docBasedNames[i],
                            baseDocURL.toExternalForm());
                } catch (MalformedURLException e) {
                }
            }
        }
    }

    private static String getSystemProperty(final String name) {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(name);
            }
        });
    }

    /*
     * This method returns the system properties.
     *
     * @return the system Properties
     */
    private static Properties getSystemPropertyList() {
        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperties();
            }
        });
    }

    /**
     * This method reads the values of the given property names from all
     * sources and registers the given manager for those names.
     *
     * @param mgr The manager of the properties.
     * @param names The property names to read.
     * @param docBasedNames Names whose applet values are relative to the document URL.
     * @return the properties found
     */
    protected Properties readProperties(PropertyManager mgr,
            String[] names,
            String[] docBasedNames) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "readProperties:1562",
                    mgr.getClass().getName());

        // Create the Properties object we will feed up.
        SourcedProperties result = new SourcedProperties();

        // With no names nothing is registered, and the empty result is returned before mgr is
        // checked.
        if (names == null || names.length == 0) {
            return result;
        }

        if (mgr == null) {
            throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);
        }

        // Make sure each name is not handled by more than one manager.
        for (int i = 0, len = names.length; i < len; i++) {
            // A name may belong to one manager only. Names earlier in the array are already
            // registered in propManagers when a duplicate makes this throw.
            if (propManagers.containsKey(names[i])) {
                throw new BAD_PARAM("Invalid property name: "
                        + names[i]
                        + " already managed by "
                        + propManagers.get(names[i]),
                        1229124130,
                        CompletionStatus.COMPLETED_NO);
            }

            propManagers.put(names[i], mgr);
        }

        final String java_home = System.getProperty("java.home");
        final String orb_properties = java_home + File.separator + "lib" + File.separator + Constants.orb_properties;
        final String user_home = System.getProperty("user.home");
        final String orb_user_properties = user_home + File.separator + Constants.orb_properties;

        // Later sources overwrite earlier ones, so the last source wins. Order for applications:
        // JRE lib file, user home file, system properties, ORB.init Properties, command-line
        // arguments. Order for applets: the two files, ORB.init Properties, applet parameters.
        // System properties are not read in that case. The default source set before each step
        // tags every value written by that step.
        if (!isRunningInApplet) {
            // Now, take care of anything in properties files:
            //
            // Set the default source to some name signifying that property values are
            // coming from a file.  See which ones to use.

            result.setDefaultSource("File: " + orb_properties);
            findPropertiesFromProperties(result,
                    getPropertiesFromFile(orb_properties),
                    names);
            result.setDefaultSource("File: " + orb_user_properties);
            findPropertiesFromProperties(result,
                    getPropertiesFromFile(orb_user_properties),
                    names);

            // Set the default source to another to represent the system properties.
            result.setDefaultSource("System properties");
            findORBPropertiesFromSystem(result, names);

            // Now, take care of any ORB properties passed in ORB.init calls.
            result.setDefaultSource("ORB.init");
            findPropertiesFromProperties(result, initProps, names);

            // Now, take care of any ORB properties passed in the arguments.
            result.setDefaultSource("Command line args");
            findPropertiesFromArgs(result, arguments, names);

        } else {
            // Now, take care of anything in properties files:
            //
            // Set the default source to some name signifying that property values are
            // coming from a file.  See which ones to use.

            result.setDefaultSource("File: " + orb_properties);
            findPropertiesFromProperties(result,
                    getPropertiesFromFile(orb_properties),
                    names);
            result.setDefaultSource("File: " + orb_user_properties);
            findPropertiesFromProperties(result,
                    getPropertiesFromFile(orb_user_properties),
                    names);

            // Now, take care of any ORB properties passed in ORB.init calls.
            result.setDefaultSource("ORB.init");
            findPropertiesFromProperties(result, initProps, names);

            // Now, take care of any applet parameters.
            result.setDefaultSource("Applet parameter");
            findPropertiesFromApplet(result, initApplet, names, docBasedNames);
        }

        // Clears the default source so later writes are not tagged with the last source used here.
        result.setDefaultSource(null);

        // Trace the resulting properties.
        StringBuffer sb = new StringBuffer();
        Iterator iter = result.entrySet().iterator();
        sb.append("{");

        int last_index = result.size() - 1;
        for (int ii = 0; ii <= last_index; ii++) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();

            // Names listed in HidePropertyValues are masked in the trace only. The returned
            // Properties still hold the real values.
            if (hiddenProperties != null && hiddenProperties.contains(key)) {
                sb.append(key + "=" + "************");
            } else {
                sb.append(key + "=" + entry.getValue());
            }
            sb.append(" - Source: " + result.getSource(key));

            if (ii < last_index)
                sb.append(",\n");
        }

        sb.append("}");
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "readProperties:1643",
                    sb.toString());

        // We're done reading ORB properties, return the Properties object.
        return result;
    }

    private Properties getPropertiesFromFile(final String loc) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "getPropertiesFromFile:1656",
                    "looking for file: " + loc);

        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Properties props = new Properties();
                try {
                    File f = new File(loc);
                    // A missing file yields an empty Properties. A read error returns whatever was
                    // loaded before the failure. Runs privileged so the JRE and user home files
                    // can be read under a security manager.
                    if (f.exists() == false) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(4112L,
                                    this,
                                    "getPropertiesFromFile:1668",
                                    "File: " + f + " not found.");
                        return props;
                    }
                    FileInputStream fis = new FileInputStream(f);
                    props.load(fis);
                    fis.close();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L,
                                this,
                                "getPropertiesFromFile:1682",
                                "File: " + f + " successfully read.");
                } catch (IOException ex) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L,
                                this,
                                "getPropertiesFromFile:1688",
                                "File: " + loc + " could not be read.");
                    ORBRas.orbTrcLogger.exception(4104L,
                            this,
                            "getPropertiesFromFile:1691",
                            ex);
                }

                return props;
            }
        });
    }

    private void findORBPropertiesFromSystem(Properties result, String[] names) {
        // Only the listed names are read from the system properties.
        Properties sysProps = new Properties();

        for (int i = 0; i < names.length; ++i) {
            String value = System.getProperty(names[i]);
            if (value != null)
                sysProps.put(names[i], value);
        }

        findPropertiesFromProperties(result, sysProps, names);
    }

    protected void findPropertiesFromProperties(Properties result,
            Properties props,
            String[] names) {
        if (props == null)
            return;

        // Map deprecated property names onto their replacements.
        checkForDeprecatedProperties(props);

        // Only the listed names are copied. Deprecated names are mapped first so their values are
        // found under the new names.
        for (int i = 0; i < names.length; ++i) {
            String value = props.getProperty(names[i]);
            if (value != null && value instanceof String) {
                result.put(names[i], value);
            }
        }
    }

    protected void extractPlugins(java.util.List interceptors,
            java.util.List runtimePlugins,
            Properties systemProps,
            Properties props) {
        String java_home = getSystemProperty("java.home");
        String orb_iiop_properties = java_home + File.separator + "lib" + File.separator + Constants.orb_properties;

        String user_home = getSystemProperty("user.home");
        String orb_iiop_user_properties = user_home + File.separator + Constants.orb_properties;
        // Sources are scanned in order: JRE lib file, user home file, system properties, ORB.init
        // Properties. For a class named twice, the first occurrence fixes its position in the
        // list.
        extractPlugins(interceptors,
                runtimePlugins,
                getPropertiesFromFile(orb_iiop_properties));
        extractPlugins(interceptors,
                runtimePlugins,
                getPropertiesFromFile(orb_iiop_user_properties));
        extractPlugins(interceptors, runtimePlugins, systemProps);
        extractPlugins(interceptors, runtimePlugins, props);
    }

    protected void extractPlugins(java.util.List interceptors,
            java.util.List runtimePlugins,
            Properties props) {
        if (props == null)
            return;

        // Pull out only ORB intitializers and runtime artifact plugins (ignoring other
        // ORB properties).  Anything else is handled by a PropertyManager.

        Enumeration propNames = props.propertyNames();

        // Only keys with an initializer or plugin prefix are taken. The class name is the part
        // after the prefix and the property value is ignored. A bare prefix with nothing after it
        // is skipped.
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();

            if (name.startsWith(INIT_CLASS)) {
                String contrib = name.substring(INIT_CLASS.length());

                if (contrib.length() > 0) {
                    if (interceptors.contains(contrib)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L,
                                    this,
                                    "extractPlugins:1782",
                                    "Interceptor: "
                                            + contrib
                                            + " skipped, already specified ");
                    } else {
                        interceptors.add(contrib);
                    }
                }
            } else if (name.startsWith(PLUG_CLASS)) {
                String contrib = name.substring(PLUG_CLASS.length());

                if (contrib.length() > 0) {
                    if (runtimePlugins.contains(contrib)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L,
                                    this,
                                    "extractPlugins:1794",
                                    "Plugin: "
                                            + contrib
                                            + " skipped, already specified ");
                    } else {
                        runtimePlugins.add(contrib);
                    }
                }
            }
        }
    }

    protected void checkForDeprecatedProperty(Properties props,
            String newProp,
            String oldProp) {
        checkForDeprecatedProperty(props, newProp, oldProp, null);
    }

    protected void checkForDeprecatedProperty(Properties props,
            String newProp,
            String oldProp,
            HashMap valueMap) {
        final String methodName = "checkForDeprecatedProperty";

        String propVal = props.getProperty(newProp);

        // The new name wins whenever it has a non-empty value. The old name is used only when the
        // new one is missing or "". The mapped value is written into props itself, which may be
        // the ORB.init Properties object supplied by the caller.
        if (propVal == null || propVal.equals("")) {
            // If the new property is unset (or null), look at the old one.
            String oldPropVal = props.getProperty(oldProp);

            if (oldPropVal != null) {
                // The old property was set, see if there was a map for its' value.
                if (valueMap != null) {
                    // With a value map, an unmapped old value leaves the new property unset.
                    // Example: sendCodeSetContext=true becomes SendConnectionContexts=always,
                    // while sendCodeSetContext=yes sets nothing.
                    oldPropVal = (String) valueMap.get(oldPropVal);

                    if (oldPropVal == null && ORBRas.isTrcLogging) {
                        // Invalid value specified.
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                methodName + ":1830",
                                "Invalid value ("
                                        + props.getProperty(oldProp)
                                        + ") given for "
                                        + "deprecated property "
                                        + oldProp
                                        + ". The property will not be set.");
                    }
                }

                // Take the success cases, not the cases where the mapped oldPropVal is null.
                if (oldPropVal != null) {
                    // Set the appropriate source name (latest source + info about the deprecated property).
                    BuiltinPropertyManager.setSourcedProperty(props,
                            newProp,
                            oldPropVal,
                            BuiltinPropertyManager.getLatestSource(props)
                                    + " ("
                                    + oldProp
                                    + ": Deprecated)");
                }
            }
        }
    }

    protected void checkForDeprecatedProperties(Properties props) {
        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.BootstrapHost",
                "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.BootstrapPort",
                "org.omg.CORBA.ORBInitialPort");

        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.InitialReferencesURL",
                "org.omg.CORBA.ORBInitialServices");

        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.ListenerPort",
                "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.LocalHost",
                "com.sun.CORBA.ORBServerHost");

        checkForDeprecatedProperty(props,
                "com.ibm.CORBA.SendConnectionContexts",
                "com.ibm.CORBA.sendCodeSetContext",
                sendConnectionContextsMap);
    }

    protected void checkAppletPropertyDefaults(Properties props) {
        checkCommonPropertyDefaults(props, appletHost);
    }

    protected void checkApplicationPropertyDefaults(Properties props) {
        checkCommonPropertyDefaults(props, null);
    }

    private void checkCommonPropertyDefaults(Properties props,
            String defaultBootstrapHost) {
        String defaultHost = null;

        // For an application the local host address is looked up at most once and reused for
        // LocalHost. For an applet the bootstrap host defaults to the applet host, but LocalHost
        // still comes from the local machine.
        String bootstrapHost = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (bootstrapHost == null || bootstrapHost.equals("")) {
            // Setting is missing (null) or empty string.
            if (defaultBootstrapHost == null) {
                // The defaultHost for an applet is set, for an application it is null, in which case
                // we determine the local host.
                defaultBootstrapHost = defaultHost = getLocalHost2();
            }

            BuiltinPropertyManager.setSourcedProperty(props,
                    "com.ibm.CORBA.BootstrapHost",
                    defaultBootstrapHost,
                    "Default (no value specified)");
        }

        String bootstrapPort = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (bootstrapPort == null || bootstrapPort.equals("")) {
            BuiltinPropertyManager.setSourcedProperty(props,
                    "com.ibm.CORBA.BootstrapPort",
                    String.valueOf(defaultInitialServicesPort),
                    "Default (no value specified)");
        }

        // Also need to check and see if the LocalHost property has been set.
        String localHost = props.getProperty("com.ibm.CORBA.LocalHost");
        if (localHost == null || localHost.equals("")) {
            // Setting is missing (null) or an empty string.
            if (defaultHost == null) { // If we haven't determined the local host yet on account of BootstrapHost being set.
                defaultHost = getLocalHost2();
            }

            // Marking the local host as a default makes getUserSpecifiedLocalHost return null.
            props.setProperty("com.ibm.CORBA.LocalHost", defaultHost);
            usingDefaultLocalHost = true;
        }
    }

    protected void checkPropertyDefaults(Properties props) {
        if (isRunningInApplet)
            checkAppletPropertyDefaults(props);
        else
            checkApplicationPropertyDefaults(props);
    }

    protected void parseProperties(Properties props) {
        SourcedProperties sp = toSourcedProperties(props);

        // The RAS loggers must exist before anything below traces. This happens only once per
        // class, so the manager name from a later ORB is ignored.
        initializeORBRas(sp.getProperty("com.ibm.CORBA.RasManager"),
                isRunningInApplet);

        if (sp.getProperty("com.ibm.CORBA.Debug") != null)
            setDebug(true);

        // Check whether -Dcom.ibm.CORBA.Debug.Output=<xxx> is specified.
        if (sp.getProperty("com.ibm.CORBA.Debug.Output") != null)
            setDebugFile();

        // Allow properties values to be hidden.
        hiddenProperties = new Vector();

        // hiddenProperties must be filled before traceDebugProperties, which masks its own value
        // when listed.
        String prop = sp.getProperty("com.ibm.CORBA.HidePropertyValues");

        if (prop != null) {
            StringTokenizer tokens = new StringTokenizer(prop, ",");

            while (tokens.hasMoreElements())
                hiddenProperties.add(tokens.nextElement());
        }

        // log ORB and TR versions and check matching
        Version.logVersions();
        Version.checkVersions();

        // Trace any messages logged prior to this point.
        traceBufferedTrace();

        if (ORBRas.isTrcLogging) {

            // Traces the frames from the first one whose text contains "ORB.init" to the bottom of
            // the stack. If no frame matches, nothing after the prefix is appended.
            StackTraceElement[] stackElements = (new Throwable()).getStackTrace();
            StringBuffer callStack = new StringBuffer("ORB.init call stack: ");
            int i = 0;
            for (; i < stackElements.length; i++)
                if (stackElements[i].toString().indexOf("ORB.init") != -1)
                    break;

            int first = i;
            while (i < stackElements.length) {
                if (i > first)
                    callStack.append(", from ");
                callStack.append(stackElements[i].toString());
                i++;
            }

            ORBRas.orbTrcLogger.trace(4128L,
                    this,
                    "parseProperties:1995",
                    callStack.toString());
        }

        traceDebugProperties(sp);

        // determine if codebase URL has been enabled by user with property
        prop = sp.getProperty("com.ibm.CORBA.CodebaseURLEnabled");
        if (prop != null) {
            codebaseURLEnabled = Boolean.valueOf(prop).booleanValue();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2009",
                        "com.ibm.CORBA.CodebaseURLEnabled=" + prop);

        }

        // determine if this is running as a SINO client. Default=true
        prop = sp.getProperty("com.ibm.CORBA.SINOClient");
        if (prop != null) {
            isSINOClient = Boolean.valueOf(prop).booleanValue();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2022",
                    "com.ibm.CORBA.SINOClient=" + isSINOClient + ((prop != null) ? (", Source: " + sp
                            .getSource("com.ibm.CORBA.SINOClient"))
                            : "(Default value)"));

        // get the maximum GIOP version to support
        prop = sp.getProperty("com.ibm.CORBA.MaxGIOPMinor");
        if (prop != null) {
            // An unparseable value leaves -1, which fails the range test below.
            byte valByte = -1;
            try {
                valByte = Byte.parseByte(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2037",
                        e);
            }

            // Accepted range is 1 up to the current maxGIOPMinor (default 2), so the property can
            // lower the GIOP minor version but never raise it.
            if (valByte > maxGIOPMinor || valByte < 1) {
                // just log that the minor version is invalid and use default
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "parseProperties:2045",
                            "com.ibm.CORBA.MAXGIOPMinor=" + prop + ", Source: "
                                    + sp.getSource("com.ibm.CORBA.MaxGIOPMinor")
                                    + " out of range, reset to "
                                    + maxGIOPMinor);
            } else { // valid minor version value
                maxGIOPMinor = valByte;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "parseProperties:2054",
                            "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor
                                    + ", Source: "
                                    + sp.getSource("com.ibm.CORBA.MaxGIOPMinor"));
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2062",
                        "com.ibm.CORBA.MAXGIOPMinor="
                                + maxGIOPMinor
                                + "(Default value)");
        }

        prop = sp.getProperty("com.ibm.CORBA.BootstrapHost");
        if (prop != null) {
            ORBInitialHost = prop;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2074",
                        "com.ibm.CORBA.BootstrapHost="
                                + ORBInitialHost
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.BootstrapHost"));
        }

        // Check for the Bootstrap Port.
        prop = sp.getProperty("com.ibm.CORBA.BootstrapPort");
        if (prop != null) {
            // First, check whether we have a valid Integer value.
            try {
                // On a parse failure ORBInitialPort keeps its previous value (0 unless set
                // before). getBootstrapPort handles the missing case separately.
                ORBInitialPort = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2087",
                        e);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2092",
                        "com.ibm.CORBA.BootstrapPort="
                                + ORBInitialPort
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.BootstrapPort"));
            }
        }

        prop = sp.getProperty("com.ibm.CORBA.LocalHost");
        if (prop != null) {
            ORBServerHost = prop;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2104",
                        "com.ibm.CORBA.LocalHost="
                                + ORBServerHost
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.LocalHost"));
        }

        // Check for the Listener port.
        prop = sp.getProperty("com.ibm.CORBA.ListenerPort");
        if (prop != null) {
            // First, check whether we have a valid Integer value.
            try {
                // On a parse failure ORBServerPort keeps its previous value.
                ORBServerPort = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2116",
                        e);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2122",
                        "com.ibm.CORBA.ListenerPort="
                                + ORBServerPort
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.ListenerPort"));
            }
        }

        // Check the InitialReferencesURL property; it is ignored when SINOClient is false.
        prop = sp.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (prop != null) {
            if ( !isSINOClient() ) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2133",
                            "com.ibm.CORBA.InitialReferencesURL="
                                    + prop
                                    + ", Source: "
                                    + sp.getSource("com.ibm.CORBA.InitialReferencesURL")
                                    + " is not compatible with com.ibm.CORBA.SINOClient=false");
                }
            } else {
            
            try {
                    URL value = new URL(prop);
                    initialReferenceClient.setServicesURL(value);
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "parseProperties:2145",
                            "com.ibm.CORBA.InitialReferencesURL="
                                    + value
                                    + ", Source: "
                                    + sp.getSource("com.ibm.CORBA.InitialReferencesURL"));
                    }
                } catch (java.io.IOException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                            "parseProperties:2151",
                        e);
            }
        }
        }

        prop = sp.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if (prop != null) {
            charEncoding = CodeSetMapping.mapFromJavaEncoding(prop);
            // 0 from the mapping means the Java encoding was not recognised. The two other
            // rejected results are the values the ORBWCharDefault branch below uses for wchar. All
            // three are replaced by the fixed fallback value.
            if (charEncoding == 0
                    || charEncoding == com.ibm.rmi.CodeSetComponentInfo.UCS_2
                    || charEncoding == com.ibm.rmi.CodeSetComponentInfo.UTF_16) {

                // Force to Default if we can't find the encoding- not fatal
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2166",
                            "Unrecognized ORBCharEncoding specified: " + prop);
                charEncoding = com.ibm.rmi.CodeSetComponentInfo.UTF_8;
            }
        }
        // debugging purposes
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2175",
                    "ORB Native Codeset (char) = "
                            + CodeSetMapping.mapToJavaEncoding(charEncoding)
                            + " ("
                            + Integer.toHexString(charEncoding)
                            + ")"
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.ORBCharEncoding"))
                                    : "(Default value)"));

            // The wchar codeset traced here is the value before ORBWCharDefault is applied below.
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2184",
                    "ORB Native Codeset (wchar) = "
                            + CodeSetMapping.mapToJavaEncoding(wcharEncoding)
                            + " ("
                            + Integer.toHexString(wcharEncoding)
                            + ")"
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.ORBCharEncoding"))
                                    : "(Default value)"));
        }

        prop = sp.getProperty("com.ibm.CORBA.ORBWCharDefault");
        // Only "UCS2" or "UTF16", ignoring case, are accepted. Any other value leaves wcharDefault
        // at 0 and wcharEncoding unchanged.
        if (prop != null
                && (prop.equalsIgnoreCase("UCS2") || prop
                        .equalsIgnoreCase("UTF16"))) {

            if (prop.equalsIgnoreCase("UCS2"))
                wcharDefault = com.ibm.rmi.CodeSetComponentInfo.UCS_2;
            else
                wcharDefault = com.ibm.rmi.CodeSetComponentInfo.UTF_16;

            // Set the negotiated wchar codeset to the default.
            wcharEncoding = wcharDefault;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2206",
                    "com.ibm.CORBA.ORBWCharDefault=0x"
                            + Integer.toHexString(wcharDefault)
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.ORBWCharDefault")) : "(Default value)"));

        prop = sp.getProperty("com.ibm.CORBA.enableClientCallbacks");
        // Only the exact string "true" enables callbacks. Every parse resets the flag otherwise,
        // unlike the flags below, which this method only ever sets to true.
        if (prop != null && prop.equals("true")) {
            clientCallback = true;
        } else {
            clientCallback = false;
        }
        if (prop != null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2223",
                        "com.ibm.CORBA.enableClientCallbacks=" + clientCallback
                                + ((prop != null) ? (", Source: " + sp
                                        .getSource("com.ibm.CORBA.enableClientCallbacks"))
                                        : "(Default value)"));
        }

        // Check whether we should use the LocateRequest message or not.
        prop = sp.getProperty("com.ibm.CORBA.enableLocateRequest");
        if (prop != null && prop.equals("true")) {
            useLocateRequest = true;
        }
        if (prop != null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2237",
                        "com.ibm.CORBA.enableLocateRequest=" + useLocateRequest
                                + ((prop != null) ? (", Source: " + sp
                                        .getSource("com.ibm.CORBA.enableLocateRequest"))
                                        : "(Default value)"));
        }

        // Check if local interceptors are enabled or not.
        prop = sp.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        if (prop != null && prop.equals("true")) {
            noLocalInterceptors = true;
        }
        if (prop != null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2251",
                        "com.ibm.CORBA.NoLocalInterceptors="
                                + noLocalInterceptors
                                + ((prop != null) ? (", Source: " + sp
                                        .getSource("com.ibm.CORBA.NoLocalInterceptors"))
                                        : "(Default value)"));
        }

        // read the buffer size
        prop = sp.getProperty("com.ibm.CORBA.BufferSize");

        // An unparseable value keeps the previous size. Parsed values below 24 become 24.
        if (prop != null) {
            try {
                bufferSize = Integer.parseInt(prop);
                // No buffer smaller than 24 bytes.
                if (bufferSize < 24)
                    bufferSize = 24;
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2274",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2280",
                    "com.ibm.CORBA.BufferSize=" + bufferSize
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.BufferSize"))
                                    : "(Default value)"));
        // read the fragment size (the maximum size of the GIOP fragment)
        prop = sp.getProperty("com.ibm.CORBA.FragmentSize");
        if (prop != null) {
            try {
                fragmentSize = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2299",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2305",
                    "com.ibm.CORBA.FragmentSize="
                            + fragmentSize
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.FragmentSize"))
                                    : "(Default value)"));
        // 0 means no fragmentation and is left alone. Any other value, including a negative one,
        // is raised to at least 64 and then rounded down to a multiple of 8. Examples: 30 -> 64,
        // 1001 -> 1000, 1023 -> 1016.
        if (fragmentSize != 0) {
            // No fragmentSize smaller than 64 bytes.
            if (fragmentSize < 64)
                fragmentSize = 64;

            // We impose a multiple of 8B for 2 reasons:
            //   i) a fragment need to be 8B aligned so we cannot fill the buffer with an arbitrary number of bytes.
            //  ii) it is very likely that we will have to align the buffers, so if we impose a size
            //      multiple of 8B, there is a good chance that the user will not over allocate memory
            //      for the aligment reserve.
            fragmentSize = 8 * (fragmentSize / 8);
        }

        // read the maximum limit on the number of buffers
        // cached ...

        prop = sp.getProperty("com.ibm.CORBA.MaxBufferPoolSize");

        if (prop != null) {
            try {
                // No range check is applied to this capacity.
                outputBufferListSize = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2330",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2336",
                    "com.ibm.CORBA.MaxBufferPoolSize="
                            + outputBufferListSize
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.MaxBufferPoolSize"))
                                    : "(Default value)"));

        prop = sp.getProperty("com.ibm.CORBA.LargeDataBufferSize");
        if (prop != null) {
            try {
                // Rounded down to a multiple of 8 first, then raised to the CDROutputStream
                // default if smaller. Example: 5003 -> 5000. If unparseable, the previous value
                // (the fragment size default) is kept.
                largeDataBufferSize = Integer.parseInt(prop);
                // Force the buffer size to be a multiple of 8 so the buffers can always be aligned.
                largeDataBufferSize = 8 * (largeDataBufferSize / 8);
                // No largeDataBufferSize smaller than the default buffer size.
                int defaultSize = CDROutputStream.getDefaultBufferSize();
                if (largeDataBufferSize < defaultSize)
                    largeDataBufferSize = defaultSize;
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2361",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2367",
                    "LargeDataBufferSize set to " + largeDataBufferSize
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.LargeDataBufferSize"))
                                    : "(Default value)"));

        prop = sp.getProperty("com.ibm.CORBA.MaxLargeDataBufferPoolSize");
        if (prop != null) {
            try {
                // Example: 0 or -5 becomes 20. An unparseable value keeps the previous capacity.
                outputLargeDataBufferListSize = Integer.parseInt(prop);

                // Non-positive values fall back to 20.
                if (outputLargeDataBufferListSize <= 0)
                    outputLargeDataBufferListSize = 20;
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2383",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2389",
                    "MaxLargeDataBufferPoolSize set to "
                            + outputLargeDataBufferListSize
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.MaxLargeDataBufferPoolSize"))
                                    : " (Default value)"));

        // read the limit on the number of times a request is tried before failing.
        prop = sp.getProperty("com.ibm.CORBA.requestRetriesCount");
        if (prop != null) {
            try {
                requestRetriesCount = Integer.parseInt(prop);
                // Clamped to 1..MAX_RETRY_COUNT (10). Example: 0 -> 1, 25 -> 10.
                if (requestRetriesCount < 1) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2408",
                                "requestRetriesCount was "
                                        + requestRetriesCount
                                        + ", Source: "
                                        + sp.getSource("com.ibm.CORBA.requestRetriesCount")
                                        + "; set to 1");
                    requestRetriesCount = 1;
                }
                if (requestRetriesCount > MAX_RETRY_COUNT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2418",
                                "requestRetriesCount was "
                                        + requestRetriesCount
                                        + ", Source: "
                                        + sp.getSource("com.ibm.CORBA.requestRetriesCount")
                                        + "; set to "
                                        + MAX_RETRY_COUNT);
                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2427",
                        ex);
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2433",
                        "com.ibm.CORBA.requestRetriesCount="
                                + requestRetriesCount
                                + " (Default value)");
        }

        // read the delay in milliseconds to use between request retries
        prop = sp.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (prop != null) {
            try {
                requestRetriesDelay = Integer.parseInt(prop);
                // Clamped to 0..MAX_RETRY_DELAY (60000 ms). Example: -1 -> 0, 90000 -> 60000.
                if (requestRetriesDelay < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2448",
                                "requestRetriesDelay was "
                                        + requestRetriesDelay
                                        + ", Source: "
                                        + sp.getSource("com.ibm.CORBA.requestRetriesDelay")
                                        + "; set to "
                                        + 0);
                    requestRetriesDelay = 0;
                }
                if (requestRetriesDelay > MAX_RETRY_DELAY) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2458",
                                "requestRetriesDelay was "
                                        + requestRetriesDelay
                                        + ", Source: "
                                        + sp.getSource("com.ibm.CORBA.requestRetriesDelay")
                                        + "; set to "
                                        + MAX_RETRY_DELAY);
                    requestRetriesDelay = MAX_RETRY_DELAY;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2467",
                        ex);
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2473",
                        "com.ibm.CORBA.requestRetriesDelay="
                                + requestRetriesDelay
                                + " (Default value)");
        }

        // Properties are given in seconds and stored in milliseconds. Example: RequestTimeout=30
        // -> 30000. FragmentTimeout is capped at 600000 (600 s) and defaults to 300000.
        // ConnectTimeout is capped at 300000. The request and locate request timeouts default to
        // 0, meaning no limit.
        requestTimeout = getTimeoutProperty(sp,
                "com.ibm.CORBA.RequestTimeout",
                MAX_REQUEST_TIMEOUT,
                0);
        locateRequestTimeout = getTimeoutProperty(sp,
                "com.ibm.CORBA.LocateRequestTimeout",
                MAX_LOCATE_REQUEST_TIMEOUT,
                0);
        fragmentTimeout = getTimeoutProperty(sp,
                "com.ibm.CORBA.FragmentTimeout",
                MAX_FRAGMENT_TIMEOUT,
                DEFAULT_FRAGMENT_TIMEOUT);
        connectTimeout = getTimeoutProperty(sp,
                "com.ibm.CORBA.ConnectTimeout",
                MAX_CONNECT_TIMEOUT,
                0);

        // Override IDL generated default server Ids
        prop = sp.getProperty("com.ibm.CORBA.ServerId");
        // Ignored when running in an applet. The default -1 is traced in hex as ffffffff.
        if (prop != null && !isRunningInApplet) {
            try {
                serverId = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2510",
                        e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2516",
                    "com.ibm.CORBA.ServerId=0x"
                            + Integer.toHexString(serverId)
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.ServerId"))
                                    : " (Default value)"));

        // get High and low water marks
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        // Both marks are reset to their defaults on every call before the properties are applied,
        // so a value left over from an earlier parse never survives.
        lowWaterMark = DEFAULT_LOW_WATER_MARK;

        // get the values and provide error checking
        try {
            prop = sp.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if (prop != null && !prop.equals("")) {
                int tmpHighWater = Integer.parseInt(prop);
                // 0 is accepted as a maximum (MIN_HIGH_WATER_MARK is 0). Negative values keep the
                // default of 240.
                if (tmpHighWater >= MIN_HIGH_WATER_MARK) {
                    highWaterMark = tmpHighWater;
                }
            }
        } catch (NumberFormatException ex_hwm) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "parseProperties:2539",
                    ex_hwm);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2545",
                    "The value of the property com.ibm.CORBA.MaxOpenConnections\""
                            + " is " + prop + " The highWaterMark has been set to "
                            + highWaterMark
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.MaxOpenConnections"))
                                    : " (Default value)"));

        try {
            prop = sp.getProperty("com.ibm.CORBA.MinOpenConnections");
            if (prop != null && !prop.equals("")) {
                int tmpLowWater = Integer.parseInt(prop);
                // Unlike the maximum, the minimum must be strictly positive to be taken.
                if (tmpLowWater > 0) {
                    lowWaterMark = tmpLowWater;
                }
            }

            // The low mark never exceeds the high mark. Example: MaxOpenConnections=50 with
            // MinOpenConnections unset gives low = min(100, 50) = 50. MaxOpenConnections=0 forces
            // the low mark to 0 as well.
            if (lowWaterMark > highWaterMark) {
                lowWaterMark = highWaterMark;
            }
        } catch (NumberFormatException ex_lwm) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "parseProperties:2570",
                    ex_lwm);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2576",
                    "The value of the property \"com.ibm.CORBA.MinOpenConnections\""
                            + " is " + prop + " The lowWaterMark has been set to "
                            + lowWaterMark
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.MinOpenConnections"))
                                    : " (Default value)"));

        prop = sp.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
        if (prop != null) {
            try {
                queueDepth = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2597",
                        e);
            }

            // Once the property is present the depth is at least 50, even when it fails to parse.
            // Without the property it stays 0.
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2604",
                        "ServerSocketQueueDepth is "
                                + prop
                                + ". Value set to "
                                + queueDepth
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.ServerSocketQueueDepth"));
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2613",
                        "ServerSocketQueueDepth is "
                                + queueDepth
                                + " (Default value)");
        }

        // GIOP 1.2 addressing disposition: 0..2, anything else falls back to 0.
        prop = sp.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
        if (prop != null) {
            try {
                // Values outside 0..2 become 0. An unparseable value keeps the previous setting.
                addressingDisposition = Short.parseShort(prop);
                if (addressingDisposition < 0
                        || addressingDisposition > 2) {
                    addressingDisposition = 0;
                }
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2630",
                        e);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2635",
                        "AddressingDisposition is "
                                + prop
                                + "."
                                + sp.getSource("com.ibm.CORBA.GIOPAddressingDisposition")
                                + " Value set to "
                                + addressingDisposition);
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2644",
                        "AddressingDisposition is "
                                + addressingDisposition
                                + " (Default value)");
        }

        // whether the CodeBase callback object is supported
        prop = sp.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
        if (prop != null) {
            cbSupported = Boolean.valueOf(prop).booleanValue();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2657",
                    "com.ibm.CORBA.SendingContextRunTimeSupported="
                            + cbSupported
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.SendingContextRunTimeSupported"))
                                    : "(Default value)"));

        // try to determine whether to use proxy stubs
        prop = sp.getProperty("com.ibm.CORBA.DynamicStubs");
        // "true" gives 1 and "always" gives 2. Any other value leaves proxyStubs unchanged.
        if (prop != null) {
            // Turned ON by property
            if (prop.equals("true"))
                proxyStubs = 1;
            else if (prop.equals("always"))
                proxyStubs = 2;

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2674",
                        "Proxy stubs are enabled, value="
                                + prop
                                + ", Source: "
                                + sp.getSource("com.ibm.CORBA.DynamicStubs"));
        } else {
            // Disabled by default
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2681",
                        "Proxy stubs are disabled" + "(Default value)");
        }

        // IsGrowable must be parsed before MaximumSize, because a maximum of 0 is only allowed
        // when the pool may grow. An empty value counts as true.
        prop = sp.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");

        if (prop != null) {
            if (prop.equals("true") || prop.equals("")) {
                tpIsGrowable = true;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2696",
                            "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is "
                                    + tpIsGrowable
                                    + "."
                                    + ", Source:"
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
            } else if (prop.equals("false")) {
                tpIsGrowable = false;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2709",
                            "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is "
                                    + tpIsGrowable
                                    + "."
                                    + ", Source:"
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
            } else {
                // Any value other than "true", "" or "false" gives false. This trace is emitted
                // even when trace logging is off.
                tpIsGrowable = false;
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2721",
                        "Invalid value '"
                                + prop
                                + "' specified for "
                                + "com.ibm.CORBA.ThreadPool.IsGrowable. Property "
                                + "has been set to false."
                                + " (Default value)");
            }
        }

        prop = sp.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
        if (prop != null) {
            try {
                int value = Integer.parseInt(prop);

                // 0 is rejected only for a non-growable pool. Negative values are rejected too. A
                // rejected value keeps the default of Integer.MAX_VALUE.
                if (value == 0 && tpIsGrowable == false) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2735",
                            "Property com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to "
                                    + prop
                                    + "' Source: "
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.MaximumSize")
                                    + " when property "
                                    + "com.ibm.CORBA.ThreadPool.IsGrowable is set to false."
                                    + " Property has been set to the default value ("
                                    + tpMaxSize
                                    + ").");
                } else if (value < 0) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2747",
                            "Invalid value '"
                                    + prop
                                    + "' Source: "
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.MaximumSize")
                                    + " specified for "
                                    + "com.ibm.CORBA.ThreadPool.MaximumSize. Property "
                                    + "has been set to the default value ("
                                    + tpMaxSize + ").");
                } else {
                    tpMaxSize = value;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2761",
                                "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is "
                                        + prop
                                        + "."
                                        + " Source: "
                                        + sp.getSource("com.ibm.CORBA.ThreadPool.MaximumSize"));
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2772",
                        ex);
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2589",
                        "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is "
                                + tpMaxSize
                                + " (Default value)");
        }

        prop = sp.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
        if (prop != null) {
            try {
                int value = Integer.parseInt(prop);

                // MaximumSize must already be final here. A minimum above it is clamped to the
                // maximum. Example: Max=10, Min=25 gives min 10.
                if (value > tpMaxSize) {
                    // if min > max, then min = tpMaxSize
                    tpMinSize = tpMaxSize;
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2792",
                            "Value of property com.ibm.CORBA.MinimumSize cannot be '"
                                    + prop
                                    + "' Source: "
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.MinimumSize")
                                    + " as this is larger than property "
                                    + "com.ibm.CORBA.MaximumSize. Property has been set to MaximumSize ("
                                    + tpMaxSize
                                    + ").");
                } else if (value < 0) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2804",
                            "Invalid value '"
                                    + prop
                                    + "' Source: "
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.MinimumSize")
                                    + " specified for "
                                    + "com.ibm.CORBA.ThreadPool.MinimumSize. Property "
                                    + "has been set to the default value ("
                                    + tpMinSize + ").");
                } else {
                    tpMinSize = value;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2817",
                                "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is "
                                        + prop
                                        + "', Source: "
                                        + sp.getSource("com.ibm.CORBA.ThreadPool.MinimumSize"));
                }
            } catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2827",
                        nfe);
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is "
                                + tpMinSize
                                + " (Default value)");
        }

        prop = sp.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
        if (prop != null) {
            try {
                long timeOut = Long.parseLong(prop);

                // -1 is a legal value, and so is any value of -1 or more. Only values below -1 are
                // rejected and leave the default -1.
                if (timeOut < -1) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2847",
                            "Invalid value '"
                                    + prop
                                    + "' Source:"
                                    + sp.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout")
                                    + " specified for com.ibm.CORBA.ThreadPool.InactivityTimout."
                                    + " Property has been set to the default value (" + tpTimeOut
                                    + ").");
                } else {
                    tpTimeOut = timeOut;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2860",
                                "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is "
                                        + prop
                                        + "."
                                        + " Source:"
                                        + sp.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout"));
                }
            } catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2871",
                        nfe);
            }
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is "
                                + tpTimeOut
                                + " (Default value)");
        }

        // Determine whether connection contexts are sent "always" or only "once".
        prop = sp.getProperty("com.ibm.CORBA.SendConnectionContexts");
        if (prop != null) {
            // Any value other than "always" or "once" is treated as "once".
            if (prop.equals("always")) {
                alwaysSendConnectionContexts = true;
            } else if (prop.equals("once")) {
                alwaysSendConnectionContexts = false;
            } else {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2894",
                            "Invalid value ("
                                    + prop
                                    + ") Source:"
                                    + sp.getSource("com.ibm.CORBA.SendConnectionContexts")
                                    + " given for com.ibm.CORBA.SendConnectionContexts property. Default value will be used.");
                prop = "once";
                alwaysSendConnectionContexts = false;
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2905",
                        "com.ibm.CORBA.SendConnectionContexts=" + prop + ", Source:"
                                + sp.getSource("com.ibm.CORBA.SendConnectionContexts"));
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.SendConnectionContexts is: once"
                                + " (Default value)");
        }

        prop = sp.getProperty("com.ibm.CORBA.AlwaysUseOMG4796");
        if (prop != null && prop.equals("true")) {
            alwaysUseOMG4796 = true;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2928",
                    "com.ibm.CORBA.AlwaysUseOMG4796 has been set to "
                            + String.valueOf(alwaysUseOMG4796)
                            + ((prop != null) ? (", Source: " + sp.getSource("com.ibm.CORBA.AlwaysUseOMG4796"))
                                    : "(Default value)"));

        // Determine if the user wants to allow block thread interrupt
        prop = sp.getProperty("com.ibm.CORBA.AllowUserInterrupt");
        if (prop != null && prop.equals("true")) {
            allowUserInterrupt = true;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2946",
                    "com.ibm.CORBA.AllowUserInterrupt has been set to "
                            + String.valueOf(allowUserInterrupt)
                            + ((prop != null) ? (", Source: " + sp
                                    .getSource("com.ibm.CORBA.AllowUserInterrupt"))
                                    : "(Default value)"));

        prop = sp.getProperty("com.ibm.CORBA.EnableServerKeepAlive");
        if (prop != null && prop.equals("true")) {
            serverKeepAlive = true;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2962",
                    "The value of the property com.ibm.CORBA.EnableServerKeepAlive is "
                            + serverKeepAlive + ((prop != null) ? (", Source: "
                            + sp.getSource("com.ibm.CORBA.EnableServerKeepAlive"))
                            : "(Default value)"));
    }

    private static synchronized void traceBufferedTrace() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                    thisClassName,
                    "traceBufferedTrace:2985");

            // Re-trace any messages that have been logged prior to parsing the properties.
            BufferedTrcLogger.instance().traceTo(ORBRas.orbTrcLogger);

            ORBRas.orbTrcLogger.exit(4100L,
                    thisClassName,
                    "traceBufferedTrace:2990");
        }
    }

    private void traceDebugProperties(SourcedProperties p) {
        final String methodName = "traceDebugProperties";

        String propVal = p.getProperty("com.ibm.CORBA.Debug");
        // Unset or unrecognised Debug values are reported as "enabled". Only "message" and "trace"
        // are shown as given.
        if (propVal == null || (!propVal.equals("message") && !propVal.equals("trace"))) {
            propVal = "enabled";
        }

        String specifiedVal = p.getProperty("com.ibm.CORBA.Debug");
        String source = p.getSource("com.ibm.CORBA.Debug");

        // Trace.
        if (ORBRas.isTrcLogging) {
            if (specifiedVal != null) {
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        methodName + ":3018",
                        "com.ibm.CORBA.Debug: "
                                + "Active value='" + propVal + "'"
                                + (source == null ? "" : (", Source: " + source)));
            } else {
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        methodName + ":3027",
                        "com.ibm.CORBA.Debug: "
                                + "Active value='" + propVal + "'"
                                + " (" + "default value" + ")");
            }
        }

        propVal = p.getProperty("com.ibm.CORBA.Debug.Output");
        source = p.getSource("com.ibm.CORBA.Debug.Output");

        // Trace.
        if (propVal != null && ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    methodName + ":3040",
                    "com.ibm.CORBA.Debug.Output: "
                            + "Active value='" + propVal + "'"
                            + (source == null ? "" : (", Source: " + source)));
        }

        propVal = p.getProperty("com.ibm.CORBA.HidePropertyValues");
        source = p.getSource("com.ibm.CORBA.HidePropertyValues");

        // Trace.
        if (ORBRas.isTrcLogging) {
            if (hiddenProperties != null
                    && hiddenProperties.contains("com.ibm.CORBA.HidePropertyValues")) {
                propVal = "******";
            }

            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    methodName + ":3065",
                    "com.ibm.CORBA.HidePropertyValues "
                            + "Active value='" + propVal + "'"
                            + (source == null ? "" : (", Source: " + source)));
        }
    }

    /**
     * This method simply ensures that the given property map can be 
     * store and retrieved per property the source of that property.
     * If it cannot, a new instance of the SourcedProperties type is
     * returned with the same key/value pairs as the given Property
     * object. 
     */
    private SourcedProperties toSourcedProperties(Properties p) {
        // Plain Properties are wrapped with the source "[unknown]", so the source lookups used in
        // the traces always have a value.
        return (p instanceof SourcedProperties) ? (SourcedProperties) p : new SourcedProperties(p,
                "[unknown]");
    }

    /**
     * This method fetches the timeout property with the given name, given
     * in seconds, and converts it to milliseconds. If it isn't specified or
     * is invalid then the default value is used. Negative values are replaced
     * by the default and values above the limit by the limit.
     *
     * @param name the name of the property
     * @param limit the maximum time out in milliseconds
     * @param defTime the default time out in milliseconds
     */
    private static int getTimeoutProperty(SourcedProperties p,
            String name,
            int limit,
            int defTime) {
        String prop = p.getProperty(name);
        int val = defTime;

        // An unset or empty value, or one that fails to parse, leaves the default in place.
        if (prop != null && prop.length() > 0) {
            try {
                // A negative product falls back to defTime and a product above limit is cut to
                // limit. Example with limit 600000: "900" -> 900000 -> 600000.
                val = Integer.parseInt(prop) * 1000; // seconds to milliseconds;
                if (val < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                thisClassName,
                                "getTimeoutProperty:3113",
                                name
                                        + " was "
                                        + prop
                                        + "ms"
                                        + ", Source: "
                                        + p.getSource(name)
                                        + "; set to "
                                        + defTime
                                        + "ms");
                    val = defTime;
                }
                if (val > limit) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                thisClassName,
                                "getTimeoutProperty:3123",
                                name
                                        + " was "
                                        + prop
                                        + "ms"
                                        + ", Source: "
                                        + p.getSource(name)
                                        + "; set to "
                                        + limit + "ms");
                    val = limit;
                }
            } catch (NumberFormatException nfe) {
                ORBRas.orbTrcLogger.trace(4104L,
                        thisClassName,
                        "getTimeoutProperty:3132",
                        name
                                + "="
                                + prop
                                + ":"
                                + nfe.toString());
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,
                    thisClassName,
                    "getTimeoutProperty:3140",
                    name
                            + "="
                            + val
                            + "ms"
                            + ((prop != null) ? "." : " (Default value)"));
        return val;

    }

    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    /**
     * This method retrieves the native code set for char.
     * @return The code set.
     */
    public int getCharEncoding() {
        return charEncoding;
    }

    public int getWCharEncoding() {
        return wcharEncoding;
    }

    public int getWCharDefault() {
        return wcharDefault;
    }

    public String getORBServerHost() {
        return ORBServerHost;
    }

    /**
     * This method gets the explicitly set or default buffer size.
     * @return buffer size.
     */
    protected int getBufferSize() {
        return bufferSize;
    }

    /**
     * This method indicates whether client callbacks are enabled.
     * @return true for client callbacks.
     */
    public boolean getClientCallback() {
        return clientCallback;
    }

    /**
     * This method get the maximum fragment size. If the size
     * 0 was specified, this indicates no fragmentation.
     * @return the fragment size or 0 if no fragmentation.
     */
    protected int getFragmentSize() {
        return fragmentSize;
    }

    public BufferPool getBufferPool() {
        return bufferPool;
    }

    public BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }

    public int getLargeDataBufferSize() {
        return largeDataBufferSize;
    }

    /**
     * This method is used to get the server socket queue depth. When set
     * by property it is at least 50.
     * @return the queue size.
     */
    protected int getSocketQueueDepth() {
        return queueDepth;
    }

    /**
     * This method is used to determine whether dynamic (proxy) stubs are enabled.
     * @return true implies that the JVM should try obtaining proxied stubs.
     */
    public boolean useProxyStubs() {
        return (proxyStubs > 0);
    }

    /**
     * This method is used to determine whether proxy stubs should
     * always be used.
     * @return true implies that the JVM should try obtaining proxied stubs.
     */
    public boolean forceProxyStubs() {
        return (proxyStubs > 1);
    }

    /**
     * This method is used to determine whether we always use the
     * OMG 4796 behaviour, as set by com.ibm.CORBA.AlwaysUseOMG4796.
     */
    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    protected boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    /**
     * This method gets the applet host.
     * @return the applet host.
     */
    protected String getAppletHost() {
        return appletHost;
    }

    /**
     * This method gets the applet codebase.
     * @return the applet codebase.
     */
    protected java.net.URL getAppletCodeBase() {
        return appletCodeBase;
    }

    //-----------------------------------------------------------------------

    /**
     * Instantiate a new instance of the default implementation of
     * the common {@link org.omg.CORBA.portable.OutputStream OutputStream}.
     *
     * @return a new instance which implements the
     *	       {@link org.omg.CORBA.portable.OutputStream Outputstream} APIs
     */
    public OutputStream create_output_stream() {
        checkState();
        return newOutputStream();
    }

    public int getPartnerVersion() {
        
        return com.ibm.rmi.util.PartnerVersionUtil.pack(com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR(),
                com.ibm.rmi.util.PartnerVersionUtil.getORB_MINOR());
    }

    public short getPartnerExtended() {
        // -1 means not yet computed. The value is computed once; bit 0 is set when request
        // contexts are cached, which holds for every class except those under com.ibm.cics.
        if (extendedVersionId == -1) {
            extendedVersionId = 0;

            if (requestContextsAreCached())
                extendedVersionId |= 1;
        }

        return extendedVersionId;
    }

    /**
     * Request contexts are cached unless this is a CICS ORB class.
     */
    protected boolean requestContextsAreCached() {
        if (this.getClass().getName().startsWith("com.ibm.cics"))
            return false;
        return true;
    }

    //-----------------------------------------------------------------------
    // This is a convenience method that creates a Service Context for the local ORB along with the partner version and extended version.
    //-----------------------------------------------------------------------
    protected ServiceContext getPartnerServiceCtx() {

        // Built once and reused. The body is an endian marker, then the extended id as a ushort,
        // then the packed version as a ulong. The buffer is released only after toByteArray has
        // been called.
        if (partnerVersionCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream tmpStream = newOutputStream();
            tmpStream.putEndian();
            tmpStream.write_ushort(getPartnerExtended());
            tmpStream.write_ulong(getPartnerVersion());
            // Making a rmi.ServiceContext
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, tmpStream
                    .toByteArray());
            tmpStream.releaseBuffer();
        }
        return partnerVersionCtx;
    }

    protected com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        // Fixed at the first call, so encodings changed afterwards are not reflected in the
        // returned info.
        if (nativeCodeset == null) {
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(
                    getCharEncoding(),
                    getWCharEncoding());
        }

        return nativeCodeset;
    }

    protected String[] getArguments() {
        return arguments;
    }

    public org.omg.CORBA.Current get_current() {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_current() not implemented",
                1229125922, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * Returns the maximum number of retries before a request fails.
     * @result the number of times to retry.
     */
    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    /**
     * Returns the delay in milliseconds to use between request retries.
     * @result the retry delay to use between requests.
     */
    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    /**
     * Returns the complete request timeout in milliseconds (0 for no limit).
     * @result the request timeout.
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Returns the complete locate request timeout in milliseconds (0 for no limit).
     * @result the locate request timeout.
     */
    public int getLocateRequestTimeout() {
        return locateRequestTimeout;
    }

    /**
     * Returns the max time in milliseconds to wait for a message fragment to
     * arrive.
     * @result the request timeout.
     */
    public int getFragmentTimeout() {
        return fragmentTimeout;
    }

    /**
     * Returns the max time in milliseconds to wait to make a connection to
     * the server.
     * @result the connect timeout.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Returns whether we should use the LocateRequest message or not.
     * @result true, if the LocateRequest message should be used; false,
     * otherwise.
     */
    public boolean getLocateRequest() {
        return useLocateRequest;
    }

    /**
     * Returns whether we bypass the local interceptors or not.
     * @return true, if the local interceptors should be bypassed; false,
     * otherwise.
     */
    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

    public boolean getCbSupported() {
        return cbSupported;
    }

    public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;
    }

    public boolean alwaysSendConnectionContexts() {
        return alwaysSendConnectionContexts;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    /**
     * Method to return the GIOP 1.2 addressing disposition read from
     * the system property.
     * @result the addressing disposition.
     */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    /**
     * Method to set the GIOP 1.2 addressing disposition.
     * @param addressingDisposition the new addressing disposition.
     */
    public void setAddressingDisposition(short addressingDisposition) {
        this.addressingDisposition = addressingDisposition;
    }

    /**
     * Method to return whether this ORB is the client or
     * server in a SINO scenario
     * @result true if SINO Client, otherwise false
     */
    public boolean isSINOClient() {
        return isSINOClient;
    }
    
    // To get the max GIOP version supported, default is version 1.2
    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    /**
     * Returns the thread pool's maximum size.
     * @result the max thread pool size.
     */
    public int getThreadPoolMaxSize() {
        return tpMaxSize;
    }

    /**
     * Returns the thread pool's minimum size.
     * @result the min thread pool size.
     */
    public int getThreadPoolMinSize() {
        return tpMinSize;
    }

    /**
     * Returns the thread pool's inactivity timeout.
     * @result the amount of time to keep an inactive thread alive.
     */
    public long getThreadPoolTimeOut() {
        return tpTimeOut;
    }

    /**
     * Returns a boolean which if true, allows the number of threads to grow beyond the
     * threadpool maximum.
     * @result a boolean which if true allows the thread pool to grow.
     */
    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }

    /**
     * Returns the value of serverKeepAlive.  This value is the same
     * as what what passed in for com.ibm.CORBA.EnableServerKeepAlive
     * @returns the value of serverKeepAlive.
     */
    public boolean getServerKeepAlive() {

        final String methodName = "getServerKeepAlive";

        if (ORBRas.isTrcLogging) {
            // Traces the frames from the first one whose text contains this method's name to the
            // bottom of the stack.
            StackTraceElement[] stackElements = (new Throwable()).getStackTrace();
            StringBuffer callStack = new StringBuffer("ORB.getServerKeepAlive call stack: ");
            int i = 0;
            for (; i < stackElements.length; i++)
                if (stackElements[i].toString().indexOf("ORB.getServerKeepAlive") != -1)
                    break;

            int first = i;
            while (i < stackElements.length) {
                if (i > first)
                    callStack.append(", from ");
                callStack.append(stackElements[i].toString());
                i++;
            }

            ORBRas.orbTrcLogger.trace(4128L,
                    this,
                    methodName + ":3526",
                    "returns=" + serverKeepAlive + " : " + callStack.toString());
        }

        return serverKeepAlive;
    }

    public org.omg.CORBA.NVList create_list(int count) {
        checkState();
        return new com.ibm.rmi.corba.NVListImpl(this, count);
    }

    public org.omg.CORBA.NVList create_operation_list(org.omg.CORBA.Object oper) {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_operation_list() not implemented",
                1229125924, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.NamedValue create_named_value(String name,
            org.omg.CORBA.Any value,
            int flags) {
        checkState();
        return new com.ibm.rmi.corba.NamedValueImpl(this, name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        checkState();
        return new com.ibm.rmi.corba.ExceptionListImpl();
    }

    public org.omg.CORBA.ContextList create_context_list() {
        checkState();
        return new com.ibm.rmi.corba.ContextListImpl(this);
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_default_context() not implemented",
                1229125926, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Environment create_environment() {
        checkState();
        return new com.ibm.rmi.corba.EnvironmentImpl();
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] reqs) {
        checkState();

        for (int i = 0; i < reqs.length; i++) {
            reqs[i].send_oneway();
        }
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] reqs) {
        checkState();

        // Every request is queued before any thread starts, so poll_next_response and
        // get_next_response can see all of them even if an early one completes at once.
        for (int i = 0; i < reqs.length; i++) {
            _dynamicRequests.addElement(reqs[i]);
        }

        for (int i = 0; i < reqs.length; i++) {

            // One new thread per request, with no pooling.
            AsynchInvoke asynch = new AsynchInvoke(this,
                    (com.ibm.rmi.corba.RequestImpl) reqs[i],
                    true);
            (new Thread(asynch)).start();
        }
    }

    public boolean poll_next_response() {
        checkState();

        // Does not remove the completed request. get_next_response does that.
        Enumeration e = _dynamicRequests.elements();

        while (e.hasMoreElements()) {
            org.omg.CORBA.Request r = (org.omg.CORBA.Request) e.nextElement();
            if (r.poll_response())
                return true;
        }

        return false;
    }

    public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction {
        checkState();

        org.omg.CORBA.Request request;

        while (true) {
            // A completed request is removed under the Vector's lock, so two callers cannot both
            // return the same request.
            synchronized (_dynamicRequests) {
                Enumeration e = _dynamicRequests.elements();
                for (; e.hasMoreElements();) {
                    request = (org.omg.CORBA.Request) e.nextElement();
                    if (request.poll_response()) {
                        request.get_response();
                        _dynamicRequests.removeElement(request);
                        return request;
                    }
                }
            }

            // Waits until a response is signalled, then scans again. An interrupt is ignored, so
            // this returns only with a completed request. A signal that came during the scan is kept.
            synchronized (_svResponseReceived) {
                while (_svResponseReceived.value() == false) {
                    try {
                        _svResponseReceived.wait();
                    } catch (java.lang.InterruptedException e) {
                    }
                }
                _svResponseReceived.reset();
            }
        }
    }

    void notifyResponse() {
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    //------------------------------------------------------------------------

    /**
     * Converts the given object reference to an IOR, connecting it
     * first if it is not yet connected.
     */
    public com.ibm.CORBA.iiop.IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "objectToIOR:3750",
                    obj.getClass().getName());

        if (obj == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);

        com.ibm.CORBA.iiop.ClientSubcontract sc = null;
        org.omg.CORBA.portable.ObjectImpl objimp;

        // A DynamicStub is unwrapped so the underlying stub's delegate is used.
        if (obj instanceof com.ibm.CORBA.iiop.DynamicStub) {
            objimp = ((com.ibm.CORBA.iiop.DynamicStub) obj).getStub();
        } else {
            objimp = (org.omg.CORBA.portable.ObjectImpl) obj;
        }

        // A DisconnectedDelegate, or a BAD_OPERATION from an object that has no delegate yet, both
        // mean "not connected" and lead to the connect step below.
        try {
            org.omg.CORBA.portable.Delegate d = objimp._get_delegate();
            if (d instanceof DisconnectedDelegate)
                sc = null;
            else
                sc = (com.ibm.CORBA.iiop.ClientSubcontract) d;
        } catch (org.omg.CORBA.BAD_OPERATION bOp) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "objectToIOR:3778",
                        bOp.toString());
        }

        // A Tie is connected through this ORB. An RMI Stub connects itself, and a RemoteException
        // from it is only traced. The delegate is then read again and must be a ClientSubcontract.
        if (sc == null) {
            if (!(objimp instanceof javax.rmi.CORBA.Stub)) {
                // We got a CORBA Tie...
                connect(obj);
            } else {
                try {
                    ((javax.rmi.CORBA.Stub) objimp).connect(this);
                } catch (java.rmi.RemoteException re) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "objectToIOR:3793",
                                re.toString());
                }
            }

            sc = (com.ibm.CORBA.iiop.ClientSubcontract) objimp._get_delegate();
        }

        com.ibm.CORBA.iiop.IOR ior = sc.marshal();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "objectToIOR:3807");

        return ior;
    }

    /**
     * Given an IOR, this method creates a corresponding CORBA
     * object reference.
     *
     * @param ior the IOR to convert to an object
     * @return the corresponding CORBA object
     */
    public org.omg.CORBA.Object IORToObject(com.ibm.CORBA.iiop.IOR ior) {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR", 1229124139, CompletionStatus.COMPLETED_NO);

        // Resolve through an IorURL so the same processing applies as for
        // string_to_object.
        IorURL url = new IorURL(ior, this);

        return url.resolve((com.ibm.CORBA.iiop.ORB) this);
    }

    /**
     * Gives a string representation of the object reference supplied.
     *
     * @param obj Object to be stringified
     * @return The string given as an IOR
     */
    public String object_to_string(org.omg.CORBA.Object obj) {
        checkState();
        // LocalObjects cannot be stringified. A null reference becomes the stringified null IOR
        // instead of an error.
        if (obj != null && obj instanceof LocalObject) {
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
                    1330446340, CompletionStatus.COMPLETED_NO);
        }
        if (obj == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);
        else
            return objectToIOR(obj).stringify();
    }

    /**
     * Converts an input string (corbaloc, corbaname, IOR or a URL
     * holding one of these) and returns the object reference.
     *
     * @param str The string to convert to an object or IOR.
     * @return The object retreived if any.
     */
    public org.omg.CORBA.Object string_to_object(String str) {
        checkState();
        return objectURLToObject(createObjectURL(str));
    }

    public static ObjectURL createObjectURL(String str) {
        return createObjectURL(str, 0);
    }

    /**
     * Create the ObjectURL (IorURL or Corbaloc) object
     * used to handle this string-to-object mapping.
     */
    private static ObjectURL createObjectURL(String str, int pos) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4100L,
                    "com.ibm.rmi.corba.ORB",
                    "createObjectURL:3876",
                    str,
                    Integer.toString(pos));

        // Check to see if we have had too many indirections (e.g. a URL which
        // this ends up retrieving itself a number of times).

        if (pos > maxObjectURLIterations) {
            // pos counts URL fetches. The string obtained after the third fetch is rejected
            // whatever it holds. So at most two chained URLs may come before the actual IOR,
            // corbaloc or corbaname string, and a URL that leads back to itself fails here rather
            // than looping.
            throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        // Also catches a fetched URL whose content was empty, because readLine returns null at end
        // of stream.
        if (str == null) {
            throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        // Trim whitespace here.

        str = str.trim();

        // Check to see if we either have a corbaloc/corbaname URL or a stringified IOR.
        // The length is checked first to avoid a StringIndexOutOfBounds.

        if (str.length() >= "corbaloc:".length()
                && ("corbaloc:".equalsIgnoreCase(str.substring(0, "corbaloc:".length()))))
            return new Corbaloc(str);
        else if (str.length() >= "corbaname:".length()
                && ("corbaname:".equalsIgnoreCase(str.substring(0, "corbaname:".length()))))
            return new Corbaname(str);
        else if (str.startsWith("IOR:"))
            return new IorURL(str);
        else {
            // corbaloc: and corbaname: are matched case-insensitively, but "IOR:" only in upper
            // case. Anything else must parse as a java.net.URL or a BAD_PARAM is thrown.
            URL url;
            try {
                url = new URL(str);
            } catch (MalformedURLException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        "com.ibm.rmi.corba.ORB",
                        "createObjectURL:3931",
                        ex);
                throw new BAD_PARAM(str + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
            }

            // Read the first line of the URL data, which should hold
            // an IOR or another object URL.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first line of the fetched data is used. Any further lines are ignored.
                str = reader.readLine();
            } catch (IOException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        "com.ibm.rmi.corba.ORB",
                        "createObjectURL:3948",
                        ex);
                throw new BAD_PARAM(str + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
            }

            // Iterate once more on the retrieved string.
            // Increment iterations so we can catch infinite iterations.

            ++pos;
            return createObjectURL(str, pos);
        }
    }

    /**
     * Create the object represented by the ObjectURL, resolving
     * it if necessary.
     */
    public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {

        checkState();
        if (url == null) {
            throw new BAD_PARAM("Cannot create object from null ObjectURL", 1229124142, CompletionStatus.COMPLETED_NO);
        }

        // Any URL that is not an IOR must be a Corbaloc, or the cast throws ClassCastException.
        if (url.isIOR()) {
            return ((IorURL) url).resolve(this);
        } else // it's a Corbaloc.
        {
            return ((Corbaloc) url).resolve(this);
        }
    }

    /**
     * This method connects the object to the ORB through the default
     * server subcontract, using the server IIOP profile.
     *
     * @parm obj The object reference to connect.
     */
    public void connect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "connect:3991",
                    obj.getClass().getName());

        checkState();

        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null,
                    obj,
                    getTransportManager()
                            .getServerIIOPProfile());
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "connect:4004",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + ex.toString(), 1229126543, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "connect:4016");
    }

    public void internalConnect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "internalConnect:4026",
                    obj.getClass().getName());

        // Without client callbacks this is a plain connect; otherwise the
        // object is connected without a server profile.
        if (!clientCallback) {
            // Without client callbacks this is a plain connect. With them, the object is created
            // with a null profile.
            connect(obj);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "internalConnect:4034");

            return;
        }

        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null,
                    obj,
                    null);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "internalConnect:4049",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + ex.toString(), 1229126544, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "internalConnect:4060");
    }

    public void disconnect(org.omg.CORBA.Object obj) {
        checkState();
        com.ibm.CORBA.iiop.ClientSubcontract sc = null;
        org.omg.CORBA.portable.ObjectImpl objimp;

        // Runs before the delegate is examined, so it applies even to objects that turn out not to
        // be connected.
        Utility.purgeStubForTie(obj);

        try {
            if (obj instanceof com.ibm.CORBA.iiop.DynamicStub) {
                objimp = ((com.ibm.CORBA.iiop.DynamicStub) obj).getStub();
            } else {
                objimp = (org.omg.CORBA.portable.ObjectImpl) obj;
            }

            org.omg.CORBA.portable.Delegate d = objimp._get_delegate();

            // A disconnected object is a no-op. The server subcontract is found from the object
            // key in the object's own IOR.
            if (d instanceof DisconnectedDelegate)
                sc = null;
            else {
                sc = (com.ibm.CORBA.iiop.ClientSubcontract) d;
                com.ibm.CORBA.iiop.IOR ior = sc.marshal();
                ObjectKey objectKey = ior.getProfile().getObjectKeyObject();

                com.ibm.CORBA.iiop.ServerSubcontract ss = getSubcontractRegistry().getServerSubcontract(objectKey);

                if (ss == null)
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key "
                            + objectKey, 1229126534, CompletionStatus.COMPLETED_MAYBE);
                ss.destroyObjref(obj);
            }
        } catch (org.omg.CORBA.BAD_OPERATION bop) {
        } catch (org.omg.CORBA.OBJ_ADAPTER oa) {
            // OBJ_ADAPTER is rethrown as is, so the "no subcontract" error is not wrapped again. A
            // BAD_OPERATION is swallowed, which makes disconnecting an object without a delegate a
            // no-op.
            throw oa;
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "disconnect:4108",
                    ex);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + ex.toString(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tcKind) {
        checkState();
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_struct_tc(String id,
            String name,
            org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_struct,
                id,
                name,
                members);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_union_tc(String id,
            String name,
            org.omg.CORBA.TypeCode discriminator_type,
            org.omg.CORBA.UnionMember[] members) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_union,
                id,
                name,
                discriminator_type,
                members);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_enum_tc(String id,
            String name,
            String[] members) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_enum,
                id,
                name,
                members);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_alias_tc(String id,
            String name,
            org.omg.CORBA.TypeCode original_type) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_alias,
                id,
                name,
                original_type);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_exception_tc(String id,
            String name,
            org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_except,
                id,
                name,
                members);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_interface_tc(String id,
            String name) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_objref,
                id,
                name);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_string,
                bound);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_wstring,
                bound);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound,
            org.omg.CORBA.TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_sequence,
                bound,
                element_type);
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound,
            int offset) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_sequence,
                bound,
                offset);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_array_tc(int length,
            org.omg.CORBA.TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_array,
                length,
                element_type);
    }
    //------------------------------------------------------------------------

    /**
     * Creates a TypeCode for a native type.
     * @param id The repoistory id for the native type.
     * @param name The simple name for the native type.
     */
    public org.omg.CORBA.TypeCode create_native_tc(String id,
            String name) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_native,
                id,
                name);
    }

    /* creates an abstract interface typecode */
    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id,
            String name) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_abstract_interface,
                id,
                name);
    }

    //------------------------------------------------------------------------
    public org.omg.CORBA.TypeCode create_fixed_tc(short digits, short scale) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_fixed,
                digits,
                scale);
    }

    /**
     * Create a value typecode given a repository id.
     */
    public org.omg.CORBA.TypeCode create_value_tc(String id,
            String name,
            short type_modifer,
            org.omg.CORBA.TypeCode concrete_base,
            org.omg.CORBA.ValueMember[] members) {
        checkState();

        // A null concrete base is replaced by a TypeCodeImpl of kind tk_null rather than passed
        // through.
        if (concrete_base == null) {
            // setup a null TypeCode
            concrete_base = new TypeCodeImpl(org.omg.CORBA.TCKind._tk_null);
        }

        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_value,
                id,
                name,
                type_modifer,
                concrete_base,
                members);
    }

    /**
     * @see the specification
     */
    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        checkState();
        return new TypeCodeImpl(this, id);
    }

    /* create the box typecode */
    public org.omg.CORBA.TypeCode create_value_box_tc(String id,
            String name,
            org.omg.CORBA.TypeCode boxed_type) {
        checkState();
        return new TypeCodeImpl(this,
                org.omg.CORBA.TCKind._tk_value_box,
                id,
                name,
                boxed_type);
    }

    //------------------------------------------------------------------------

    /**
     * Instantiate a new instance of the default implementation of the
     * common {@link org.omg.CORBA.Any Any} API.
     *
     * @return a new instance which implements the
     *	       {@link org.omg.CORBA.Any}. interface.
     */
    public org.omg.CORBA.Any create_any() {
        checkState();
        return new AnyImpl(this);
    }

    //-----------------------------------------------------------------------

    /**
     * This routine sets the TypeCode
     * @param id repository id indicating the TypeCode
     * @param tc the TypeCodeImpl
     *
     */
    public synchronized void setTypeCode(String id, TypeCodeImpl tc) {
        // The first registration is kept in savedId/savedCode so no table is allocated when only
        // one TypeCode is ever cached. The second registration creates the table (initial capacity
        // 64) and moves the saved pair into it, after which savedId/savedCode stay null. The table
        // is static, so once created it is shared by every ORB instance until ibmJVMTidyUp clears
        // it.
        if (typeCodeMap == null) {
            if (savedId == null) {
                savedId = id;
                savedCode = tc;
            } else {
                typeCodeMap = new java.util.Hashtable(64);
                typeCodeMap.put(savedId, savedCode);
                savedId = null;
                savedCode = null;
                typeCodeMap.put(id, tc);
            }
        } else
            typeCodeMap.put(id, tc);
    }

    /**
     * This routine gets the TypeCode
     * @param id repository id indicating the TypeCode
     * @return the TypeCodeImpl requested or null if not present
     *
     */
    public TypeCodeImpl getTypeCode(String id) {
        // Before the table exists, only the single saved pair is searched. In that state a null id
        // throws NullPointerException when an entry has been saved.
        if (typeCodeMap == null) {
            if (savedId == null)
                return null;
            else
                return (id.equals(savedId)) ? savedCode : null;
        } else
            return (TypeCodeImpl) typeCodeMap.get(id);
    }

    public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    public org.omg.CORBA.Object resolve_initial_references(String objectName) throws InvalidName {
        checkState();
        return initialReferenceClient.resolve_initial_references(objectName);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String objectName,
            String[] data) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(objectName,
                data);
    }

    protected String[] list_initial_services_remote(String[] data) {
        return initialReferenceClient.list_initial_services_remote(data);
    }

    /**
     * This method blocks the calling thread until the ORB is shut down.
     */
    public void run() {
        checkState();
        // Waits on shutdownObj, which shutdown notifies, and returns at once on an ORB already
        // shut down. An interrupt also ends the wait, silently.
        synchronized (shutdownObj) {
            try {
                while (getState() < SHUTDOWN)
                    shutdownObj.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Checks to see if the ORB has work to perform
     * @exception NO_IMPLEMENT always
     */
    public boolean work_pending() {
        throw new org.omg.CORBA.NO_IMPLEMENT("work_pending() not implemented",
                1229125929, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /**
     * Perform the necessary work
     * @exception NO_IMPLEMENT always
     */
    public void perform_work() {
        throw new org.omg.CORBA.NO_IMPLEMENT("perform_work() not implemented",
                1229125930, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.portable.ValueFactory register_value_factory(String id, org.omg.CORBA.portable.ValueFactory factory) {
        // The J2EE container plugin may refuse with NO_PERMISSION, which is traced and rethrown.
        // Otherwise the previous factory for this id, or null, is returned.
        if (id == null || factory == null)
            throw new org.omg.CORBA.BAD_PARAM((id == null ? "repositoryID"
                    : (id + ":valueFactory"))
                    + " is null", 1330446337, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

        // Let the J2EE container check whether this registration is allowed.

        J2EEContainerPlugin cp = getJ2EEContainerPlugin();

        try {
            if (cp != null)
                cp.checkRegister_value_factory(id);
        } catch (org.omg.CORBA.NO_PERMISSION noPerm) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "register_value_factory:4553",
                    noPerm);
            throw noPerm;
        }

        return (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.put(id,
                factory);
    }

    public void unregister_value_factory(String id) {
        if (id == null)
            throw new org.omg.CORBA.BAD_PARAM("repositoryID is null", 1330446337, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

        // Let the J2EE container check whether this unregistration is allowed.

        J2EEContainerPlugin cp = getJ2EEContainerPlugin();

        try {
            if (cp != null)
                cp.checkUnregister_value_factory(id);
        } catch (org.omg.CORBA.NO_PERMISSION noPerm) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "unregister_value_factory:4587",
                    noPerm);
            throw noPerm;
        }

        org.omg.CORBA.portable.ValueFactory oldFactory = (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.remove(id);
        // Unregistering an id that was never registered is an error, not a no-op.
        if (oldFactory == null)
            throw new org.omg.CORBA.BAD_PARAM(id + " not in value factory cache", 1330446337, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String id) {
        // A null id throws NullPointerException from the Hashtable. A cache miss falls back to
        // loading a factory from the repository id, and a failure there is rethrown as BAD_PARAM.
        org.omg.CORBA.portable.ValueFactory factory = (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.get(id);
        if (factory != null)
            return factory;
        else {
            // Try to load the factory from the class name derived from the RepositoryID
            try {
                return Utility.getFactory(null, null, null, id);
            } catch (org.omg.CORBA.MARSHAL mEx) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "lookup_value_factory:4621",
                        mEx);
                throw new org.omg.CORBA.BAD_PARAM(id + ":" + mEx.toString(), 1330446337, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
        }

    }

    //-----------------------------------------------------------------------
    // This is a convenience method to generate an IOR for the code base
    // servant matching the partner version.
    //
    protected com.ibm.CORBA.iiop.IOR getServantIOR(PartnerVersion partner) {

        org.omg.CORBA.portable.ObjectImpl ob = getCodeBaseServant(partner);
        com.ibm.CORBA.iiop.ClientSubcontract sc = (com.ibm.CORBA.iiop.ClientSubcontract) ob._get_delegate();

        return sc.marshal();
    }

    //-----------------------------------------------------------------------
    // This returns the code base servant.
    // Two servants are created and cached: one for partners that use wchar
    // and one for partners that do not.
    //
    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion partner) {

        // There are two cache slots, one for partners that use wchar and one for those that do
        // not. The first partner in each group fixes the version stored in the servant for every
        // later partner of that group.
        if (PartnerVersionUtil.useWChar(partner.getPartnerMajor(),
                partner.getPartnerMinor()) == false) {

            if (servantOld == null)
                servantOld = createCodeBaseServant(partner);

            return servantOld;
        } else {
            if (servantNew == null)
                servantNew = createCodeBaseServant(partner);

            return servantNew;
        }
    }

    //--------------------------------------------------
    // Creates an appropriate codebase servant
    ////
    private org.omg.CORBA.portable.ObjectImpl createCodeBaseServant(
            PartnerVersion partner) {
        com.ibm.rmi.io.FVDCodeBaseImpl codeBase = new com.ibm.rmi.io.FVDCodeBaseImpl();
        codeBase.setPartnerVersion(partner.getPartnerMajor(),
                partner.getPartnerMinor(),
                partner.getPartnerExtended());

        com.ibm.org.omg.SendingContext.CodeBase_Tie providerTie = new com.ibm.org.omg.SendingContext.CodeBase_Tie(codeBase);
        // internalConnect means that with client callbacks enabled the servant gets no server
        // profile.
        internalConnect(providerTie);

        return providerTie;
    }

    /**
     * This method registers an initial reference under the given name.
     */
    protected void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        initialReferenceClient.register_initial_reference(name,
                obj);
    }

    /** REQUEST INTERCEPTOR SUPPORT ***/

    /**
     * Register the specified factory for the given PolicyType.
     */
    public void register_policy_factory(int type,
            PolicyFactory factory) {
        Integer key = new Integer(type);

        // The check and the insert happen under the map's lock, so two registrations for one type
        // cannot both succeed.
        synchronized (policyFactories) {
            if (policyFactories.containsKey(key)) {
                throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType "
                        + type, 1330446348, CompletionStatus.COMPLETED_NO);
            } else {
                policyFactories.put(key, factory);
            }
        }
    }

    /**
     * Returns the PolicyFactory registered for the given policy type,
     * or null if there is none.
     */
    public PolicyFactory get_policy_factory(int type) {
        Integer key = new Integer(type);
        return (PolicyFactory) policyFactories.get(key);
    }

    /**
     * Create an instance of the policy given the parameters.
     */
    public Policy create_policy(int type, Any val) throws PolicyError {
        checkState();

        Integer key = new Integer(type);

        // A missing factory is reported as PolicyError with reason BAD_POLICY rather than as a
        // system exception.
        if (policyFactories.containsKey(key) == false) {
            throw new PolicyError("A PolicyFactory does not exist for PolicyType "
                    + type, org.omg.CORBA.BAD_POLICY.value);
        }
        PolicyFactory pf = (PolicyFactory) policyFactories.get(key);
        return pf.create_policy(type, val);
    }

    /**
     * Insert INS references into the ORB.  Local objects are not
     * published.
     */
    protected void publishINSService(String serviceName, org.omg.CORBA.Object serviceReference) {
        // LocalObjects are never published. The registry is created on first use and attached to
        // the subcontract registry.
        if ((serviceReference instanceof org.omg.CORBA.LocalObject) == false) {
            if (insRegistry == null) {
                // Create a registry for this server.
                insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);

                // Make sure this gets committed into the Subcontract Registry.
                ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
            }

            insRegistry.registerService(serviceName, serviceReference);
        }
    }

    /**
     * Get the PMI server plugin.
     */
    public PMIPlugin getPMIServer() {
        if (checkedPMIPlugin) {
            return pmiServer;
        }

        // Same caching rule as getWLMPlugin: a found plugin is kept, and a missing one is
        // remembered only after INITIALIZED.
        int stateNow = checkState(true);

        // For performance reasons, cache the PMIPlugin
        if (pluginRegistry != null) {
            pmiServer = (PMIPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");
        }

        // If we've found a PMI plugin, or if initialization is complete, then
        // we can cache it.
        if (pmiServer != null || stateNow > ORB.INITIALIZED)
            checkedPMIPlugin = true;

        // Return the instance of the plugin.
        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
        if (checkedLSDPlugin) {
            return lsdPlugin;
        }

        // Same caching rule as getWLMPlugin: a found plugin is kept, and a missing one is
        // remembered only after INITIALIZED.
        int stateNow = checkState(true);

        // For performance reasons, cache the LSDPlugin
        if (pluginRegistry != null) {
            lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");
        }

        // If we've found a LSD plugin, or if initialization is complete, then
        // we can cache it.
        if (lsdPlugin != null || stateNow > ORB.INITIALIZED)
            checkedLSDPlugin = true;

        // Return the instance of the plugin.
        return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        if (checkedJ2EEPlugin) {
            return j2EEPlugin;
        }

        // Same caching rule as getWLMPlugin: a found plugin is kept, and a missing one is
        // remembered only after INITIALIZED. register_value_factory and unregister_value_factory
        // depend on this call.
        int stateNow = checkState(true);

        // For performance reasons, cache the J2EEContainerPlugin
        if (pluginRegistry != null) {
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.J2EEContainerPlugin");
        }

        // If we've found a J2EE Container plugin, or if initialization is complete, then
        // we can cache it.
        if (j2EEPlugin != null || stateNow > ORB.INITIALIZED)
            checkedJ2EEPlugin = true;

        // Return the instance of the plugin.
        return j2EEPlugin;
    }

    /**
     * Get a Plug-in given it's class name.
     * @param className the name of the class to retrieve
     * @return the instance of the Plugin, or null if none exists or the
     * plugin registry has not been created yet.
     */
    public com.ibm.CORBA.iiop.Plugin getPlugin(String className) {
        checkState();

        // Return null during early init or if constructor used.
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugin(className);
    }

    /**
     * Returns the Plugin implementations registered for the given
     * interface name.
     *
     * @param interfaceName the Class (or Interface) name to look up.
     *
     * @returns the plugins, or null if the plugin registry has not been
     * created yet.
     */
    public com.ibm.CORBA.iiop.Plugin[] getPlugins(String interfaceName) {
        checkState();

        // Return null during early init or if constructor used.
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins(interfaceName);
    }

    /**
     * Returns all registered Plugin implementations.
     *
     * @returns the plugins, or null if the plugin registry has not been
     * created yet.
     */
    public com.ibm.CORBA.iiop.Plugin[] getPlugins() {
        checkState();

        // Return null during early init or if constructor used.
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins();
    }

    /**
     * Set the proxy servant invoke associated with a particular
     * request thread.
     */
    public void setProxyServantInvoke(ServantObject invoke) {
        proxyInvoke.set(invoke);
    }

    /**
     * Get the proxy servant invoke associated with a particular
     * request thread.
     */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyInvoke.get();
    }

    /**
     *  Set the proxy servant invoke associated with a particular
     *  request thread to null.
     */
    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }

    /**
     *  Get the state of this ORB.
     */
    public int getState() {
        return orbState;
    }

    /**
     *  Set the state of this ORB.  Not an API.
     */
    protected void setState(int newState) {
        orbState = newState;
    }

    protected void checkState() {
        checkState(false);
    }

    protected int checkState(boolean intermediateStateOK) {
        int stateNow = getState();

        // NOTREADY and DESTROYED always throw. INACTIVE throws unless intermediateStateOK is true.
        // ACTIVE, INITIALIZED and SHUTDOWN pass. The returned state lets callers decide further
        // without reading it twice.
        switch (stateNow) {
            case ORB.NOTREADY:
                throw new BAD_INV_ORDER("ORB has not been initialized",
                        1229123845, CompletionStatus.COMPLETED_NO);
            case ORB.INACTIVE:
                // Callers that accept the intermediate state may continue.
                if (intermediateStateOK == false)
                    throw new BAD_INV_ORDER("ORB has been shut down",
                            1330446340, CompletionStatus.COMPLETED_NO);
                break;
            case ORB.DESTROYED:
                throw new OBJECT_NOT_EXIST("ORB has been destroyed",
                        1229126692,
                        CompletionStatus.COMPLETED_NO);
            default:
                break;
        }

        return stateNow;
    }

    /**
     * Gets the Subcontract Registry
     *
     * @return the subcontract registry
     */
    public com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }

    protected abstract ClientGIOP getClientGIOP();

    protected abstract CDRInputStream newInputStream(byte[] buf,
            int bsize);

    protected abstract CDRInputStream newInputStream(byte[] buf,
            int bsize,
            int offset,
            int bufSize);

    protected abstract CDRInputStream newInputStream(byte[] buf,
            int bsize,
            boolean little);

    protected abstract CDRInputStream newInputStream(byte[] buf,
            int bsize,
            boolean little,
            int giop_minor,
            int end);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int can_replace_boundary, int specifiedGIOPVersion);

    protected abstract com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn);
}
