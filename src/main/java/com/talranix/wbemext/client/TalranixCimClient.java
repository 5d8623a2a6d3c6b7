/*
 * Wraps a CIMOMHandle connection to a CIM object manager and resends each operation after trying
 * to reconnect when a failure looks transient. Construction goes through init, which cleans up
 * cxws namespaces and calls connect. connect picks a dummy, cxws-agent or CIMClient backend, may
 * wrap it in LoggingCimClient, and for cim-rmi with chunking on also fetches a StreamingCimom,
 * which the ByStream methods use. Each delegating method calls getClient up to RETRY_COUNT times,
 * and after a CIMException that worthTryingAgain accepts, maybeReestablishClient waits and
 * reconnects. Class-wide defaults can come from a properties file named by the clientprop system
 * property.
 */
package com.talranix.wbemext.client;

import com.talranix.cxws.cimom.StreamingCimom;
import com.talranix.cxws.transport.Negotiator;
import com.talranix.cxws.transport.StreamingRmiIterator;
import com.talranix.log.TalraNixLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.BatchHandle;
import javax.wbem.client.BatchResult;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMTransportException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * This class implements the functionality of CIMOMHandle. TalranixCimClient can speak
 * both CXWS and WBEM protocols, and retries operations after reconnecting.
 */
public class  TalranixCimClient implements CIMOMHandle {
    /**
     * Logger for messages about the class as a whole; per-scheme loggers for backend wrapping come
     * from getLoggerForClient instead.
     */
    private static final TalraNixLogger globalLogger = TalraNixLogger.getLogger(TalranixCimClient.class.getName());
    /**
     * Cache of loggers keyed by namespace scheme, shared by all instances and read and filled only
     * inside synchronized(loggers) in getLoggerForClient.
     */
    private static final HashMap loggers = new HashMap();
    /**
     * Defaults used by the constructors that take no host, user or password; the static block
     * below may overwrite each of them from the properties file.
     */
    private static       String  p_host      = "localhost";
    private static       String  p_nameSpace = "\\root\\cimv2";
    private static       String  p_uid       = "talranix";
    /**
     * Static initializers run in text order, so this runs before the static block; a properties
     * file without PWD keeps this fresh random value for the life of the JVM.
     */
    private static       String  p_pwd       = generatePassword();

    /**
     * cim-rmi is both the default protocol and the only protocol for which connect looks up the
     * streaming cimom.
     */
    private static String p_protocol = "cim-rmi";
    /**
     * Read by connect on every connection; together with the cim-rmi protocol it decides whether
     * the streaming cimom lookup happens at all.
     */
    private static boolean p_useChunking = true;
    /**
     * Static and never reset, so after the first failed streaming lookup in any instance the debug
     * message in connect is not logged again.
     */
    private static boolean triedChunking = false;
    
    /**
     * Connection parameters kept so connect can rebuild the backend after a failure and clone and
     * forNamespace can open a matching connection; connect may replace credential with its
     * password string.
     */
    private CIMNameSpace nameSpace = null;
    private Principal principal = null;
    private Object credential = null;
    private String protocol = null;

    static {
        // The file is read only when -Dclientprop is set; each key falls back to the current
        // default, so a file listing only HOST leaves every other setting unchanged.
        String clientPropertiesPath = System.getProperty("clientprop");
        if (clientPropertiesPath != null){
            Properties p = new Properties();
            try {
                BufferedInputStream bin =
                    new BufferedInputStream(new FileInputStream(clientPropertiesPath));
                p.load(bin);
                p_host = p.getProperty("HOST", p_host);
                p_nameSpace = p.getProperty("NAMESPACE", p_nameSpace);
                p_uid = p.getProperty("UID", p_uid);
                p_pwd = p.getProperty("PWD", p_pwd);
                p_protocol = p.getProperty("PROTOCOL", p_protocol);
                // Boolean.valueOf yields true only for a case-insensitive "true", so any other
                // CHUNKING value, such as yes, turns chunking off.
                p_useChunking = Boolean.valueOf(p.getProperty("CHUNKING", p_useChunking+"")).booleanValue();
            } catch (IOException e){
                // A missing or unreadable file is only logged; the defaults stay as they were and
                // class loading continues.
                globalLogger.errorMessage("Caught IOException in TalranixCimClient.getClientProperties", e);
            }

         }
    }

    /**
     * Builds a 10-letter lowercase string from SecureRandom bytes, each masked to 0..127 and
     * reduced modulo 26 to pick a letter. For example, byte -3 is 0xFD, masking gives 125, and 125
     * % 26 = 21 selects 'v'.
     */
    private static String generatePassword(){
            char[] alphabet =
            {
                'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                'u', 'v', 'w', 'x', 'y', 'z'
            };
            StringBuffer randomPassword = new StringBuffer();
            byte[] randomBytes = new byte[10];
            //now I have random bytes as long as length of the array
            SecureRandom random = new SecureRandom();
            random.nextBytes(randomBytes);
            for (int i = 0; i < randomBytes.length; i++){
                //makes the random value positive,i.e between 0 and 127
                int randomNumber = randomBytes[i] & 0x7F;
                //use mod operator to make sure we dont overflow
                char randomChar = alphabet[randomNumber%alphabet.length];
                randomPassword.append(randomChar);
            }
            return randomPassword.toString();
    }


    /**
     * Return the class defaults after the properties file is applied, not the user or password
     * held by any particular instance.
     */
    public static String getUsername() {
        return p_uid;
    }

    /**
     * Gives callers the same password the no-credential constructors pass to PasswordCredential,
     * so they can build matching credentials.
     */
    public static String getPassword() {
        return p_pwd;
    }


    /**
     * Connects at once through init; because init calls connect(false), any CIMException from that
     * first connection is thrown to the caller.
     */
    public TalranixCimClient(CIMNameSpace name, Principal principal, Object credential, String protocol)
        throws CIMException {
        init(name, principal, credential, protocol);
    }

    /**
     * Public, so a later call replaces the namespace, principal, credential and protocol on a live
     * instance and reconnects through connect.
     */
    public void init(CIMNameSpace name, Principal principal, Object credential, String protocol)
        throws CIMException {

        // The credential is masked in the debug line; only whether it is null can be seen.
        globalLogger.debug("TalranixCimClient: name=" + name + ", " +
                           "principal=" + principal + ", " +
                           "credential=" + (credential == null ? null : "****") + ", " +
                           "protocol=" + protocol);

        // If this is a mock message URI (or for that matter, any CXWS protocol),
        // force the protocol to the appropriate value.

        if(name.getScheme().equalsIgnoreCase(CXWS_PROTOCOL)) {
            // A cxws scheme overrides whatever protocol the caller passed, so connect takes the
            // ClientForCxwsAgent branch.
            protocol = CXWS_PROTOCOL;
            String host = name.getHost();
            if(host.startsWith(CXWS_PROTOCOL + ":")) {
                host = host.substring(CXWS_PROTOCOL.length() + 1);
                if(host.startsWith("//")) {
                    host = host.substring(2);
                }
                name.setHost(host);
            }
        }

        // All four fields must be set before connect, which reads them.
        this.nameSpace = name;
        this.principal = principal;
        this.credential = credential;
        this.protocol = protocol;
        // false makes every connection failure throw back to the constructor instead of being
        // reported as a boolean.
        connect(false);
    }

    /**
     * Wraps the raw strings into the CIMNameSpace, UserPrincipal and PasswordCredential types that
     * init and connect expect.
     */
    public TalranixCimClient(String host, String namespace, String username,
                   String password, String protocol) throws CIMException{
        init(new CIMNameSpace(host, namespace), new UserPrincipal(username),
             new PasswordCredential(password), protocol);
    }


    /**
     * Pairs the given namespace with the class-default host, user, password and protocol.
     */
    public TalranixCimClient(String namespace) throws CIMException{
        init(new CIMNameSpace(p_host, namespace), new UserPrincipal(p_uid),
             new PasswordCredential(p_pwd), p_protocol);
    }

    /**
     * Uses the default namespace as well, so every connection parameter comes from the static
     * defaults.
     */
    public TalranixCimClient() throws CIMException{
        this(p_nameSpace);
    }

    /**
     * A null namespace falls back to p_nameSpace; the host is used as given.
     */
    public TalranixCimClient(String host, String namespace) throws CIMException {
        if (namespace == null){
            namespace = p_nameSpace;
        }

        init(new CIMNameSpace(host, namespace), new UserPrincipal(p_uid),
             new PasswordCredential(p_pwd), p_protocol);
    }

    /**
     * Opens a separate connection with the same parameters instead of sharing the backend, and
     * returns null after logging if that connection fails. connect may already have turned
     * credential into a String, in which case the copy receives that form.
     */
    public Object clone() {
        TalranixCimClient c = null;
        try {
            c = new TalranixCimClient(nameSpace, principal, credential, protocol);
        } catch (CIMException e) {
            globalLogger.error(e);
        }
        return c;
    }

    /**
     * Keeps this client's host, principal, credential and protocol, and uses the given
     * namespace. Returns null, after logging, if connecting fails.
     */
    public TalranixCimClient forNamespace(String namespace){
        TalranixCimClient c = null;
        try{
            // Only the host is carried over from the current namespace; the new CIMNameSpace is
            // built from host and namespace alone, so the current port and scheme are not passed
            // on.
            c = new TalranixCimClient(new CIMNameSpace(nameSpace.getHost(), namespace), principal, credential, protocol);
        }catch (CIMException e){
            globalLogger.error(e);
        }
        return c;
    }

    /**
     * Closes the backend when the object is finalized; close does nothing to the backend when
     * client is already null.
     */
    public void finalize() throws Throwable{
        close();
    }

    /**
     * Returns true if a given CIMException suggests client should try again.
     */
    private static boolean worthTryingAgain(CIMException ce) {
        // A null exception counts as worth trying, which lets every retry loop make its first call
        // before any failure exists. NO_CIMOM, raised by getClient when there is no backend, is
        // always retried.
        return ce == null ||(ce.getID().equals("NO_CIMOM")) || nonFatalCIMException(ce);

    }

    /**
     * Turns a missing backend, for example after close, into a NO_CIMOM transport exception, so
     * the retry loops treat it like a lost connection and reconnect.
     */
    private CIMOMHandle getClient() throws CIMException {
        if (this.client == null)
            throw new CIMTransportException("NO_CIMOM");
        else
            return this.client;
    }

    /**
     * Retry pattern shared by the delegating methods: ce starts null so the first pass runs, a
     * retryable failure triggers maybeReestablishClient, and at most RETRY_COUNT (2) calls are
     * made. Example: an RMIERROR without a timeout on the first call reconnects and calls again;
     * if that fails too, i reaches 2 and the second exception is thrown. A non-retryable first
     * failure ends the loop after one call.
     */
    public synchronized void createNameSpace(CIMNameSpace ns) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().createNameSpace(ns);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * After close, the next delegating call finds no client, gets NO_CIMOM and reconnects, so
     * close does not retire the instance unless shuttingDown is set. If the backend's close
     * throws, the exception propagates before client is cleared.
     */
    public synchronized void close() throws CIMException{
        if (client != null){
            client.close();
        }
        client = null;
    }

    /**
     * A retry after reconnecting sends the same delete again, with the same namespace object.
     */
    public synchronized void deleteNameSpace(CIMNameSpace ns) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().deleteNameSpace(ns);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop; the path object is passed unchanged on each attempt.
     */
    public synchronized void deleteClass(CIMObjectPath path) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().deleteClass(path);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop; a retry after reconnecting resends the delete for the same path.
     */
    public synchronized void deleteInstance(CIMObjectPath path) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().deleteInstance(path);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop as the other delete methods.
     */
    public synchronized void deleteQualifierType(CIMObjectPath path) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().deleteQualifierType(path);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * The Enumeration is returned from inside the loop, so only failures raised while obtaining it
     * are retried; errors during later iteration by the caller are not.
     */
    public synchronized Enumeration enumNameSpace(CIMObjectPath path, boolean b) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumNameSpace(path, b);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * The shorter overloads fill the missing arguments with b false, lo true, iq true and ico
     * false before reaching the retrying five-argument form.
     */
    public Enumeration enumerateClasses(CIMObjectPath path)throws CIMException{
        return enumerateClasses(path, false, true, true, false);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean b)throws CIMException{
        return enumerateClasses(path, b, true, true, false);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean b, boolean lo) throws CIMException{
        return enumerateClasses(path, b, lo, true, false);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean b, boolean lo, boolean iq)
        throws CIMException{
        return enumerateClasses(path, b, lo, iq, false);
    }

    /**
     * Only this form holds the monitor and retries; the shorter overloads just supply defaults and
     * call it.
     */
    public synchronized Enumeration enumerateClasses(CIMObjectPath path, boolean b, boolean lo, boolean iq,
                                        boolean ico) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumerateClasses(path, b, lo, iq, ico);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Passes b as false to the retrying two-argument form.
     */
    public Enumeration enumerateClassNames(CIMObjectPath path)throws CIMException{
        return enumerateClassNames(path, false);
    }

    /**
     * Same retry loop; failures while the caller walks the returned names are not retried.
     */
    public synchronized Enumeration enumerateClassNames(CIMObjectPath path, boolean b)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumerateClassNames(path, b);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }


    /**
     * Takes the chunked path only when connect obtained a StreamingCimom, otherwise falls back to
     * the retrying enumerateInstanceNames. The chunked path has no retry loop: a RemoteException
     * becomes CIM_ERR_FAILED at once.
     */
    public Enumeration enumerateInstanceNamesByStream(CIMObjectPath path) throws CIMException {
        if(streamingCimom != null) {
            return new EnumerationByChunks(enumerateByChunks(path, true, false, false, false, false, null));
        } else {
            return enumerateInstanceNames(path);
        }
    }

    /**
     * Same retry loop; failures while obtaining the enumeration are retried, later iteration
     * failures are not.
     */
    public synchronized Enumeration enumerateInstanceNames(CIMObjectPath path)throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumerateInstanceNames(path);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * The overloads fill missing arguments with b true, lo true, iq false, ico false and a null
     * property list; note b defaults to true here but false for enumerateClasses.
     */
    public Enumeration enumerateInstances(CIMObjectPath path)throws CIMException{
        return enumerateInstances(path, true, true, false, false, null);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean b)throws CIMException{
        return enumerateInstances(path, b, true, false, false, null);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean b, boolean lo)
        throws CIMException{
        return enumerateInstances(path, b, lo, false, false, null);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean b, boolean lo, boolean iq)
        throws CIMException{
        return enumerateInstances(path, b, lo, iq, false, null);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean b, boolean lo, boolean iq,
                                        boolean ico) throws CIMException{
        return enumerateInstances(path, b, lo, iq, ico, null);
    }

    /**
     * Unlike the association and reference stream methods it does not require keys on the path,
     * since it enumerates by class name; the flags are forwarded unchanged to the chunked call.
     */
    public Enumeration enumerateInstancesByStream(CIMObjectPath path, boolean b, boolean lo, boolean iq, boolean ico,
                                                  String[] propertyList) throws CIMException{
        if(streamingCimom != null){
            return new EnumerationByChunks(enumerateByChunks(path, false, b, lo, iq, ico, propertyList));
        } else {
            return enumerateInstances(path, b, lo, iq, ico, propertyList);
        }
    }


    /**
     * The property list is passed through as given, including null, on every attempt.
     */
    public synchronized Enumeration enumerateInstances(CIMObjectPath path, boolean b, boolean lo, boolean iq,
                                        boolean ico, String[] pl) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumerateInstances(path, b, lo, iq, ico, pl);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Fills an empty namespace on the caller's path object from this client's namespace, so the
     * path is changed in place. The RemoteException is replaced by a CIM_ERR_FAILED CIMException
     * that carries none of its detail. Callers reach it only after checking that streamingCimom is
     * set.
     */
    private StreamingRmiIterator enumerateByChunks(CIMObjectPath path, boolean returnNamesOnly, boolean deep,
                                                   boolean localOnly, boolean includeQualifiers,
                                                   boolean includeClassOrigin, String[] propertyNames)
        throws CIMException{
        if(path.getNameSpace() == null || path.getNameSpace().length() == 0){
            path.setNameSpace(nameSpace.getNameSpace());
        }
        try{
            return streamingCimom.enumerate(path.getNameSpace(), path.getObjectName(), returnNamesOnly, false, deep, localOnly, includeQualifiers,
                                            includeClassOrigin, propertyNames);
        } catch (RemoteException e){
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
    }

    /**
     * Same retry loop as the other enumerations.
     */
    public synchronized Enumeration enumQualifierTypes(CIMObjectPath path)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().enumQualifierTypes(path);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * The overloads fill missing arguments with localOnly true, includeQualifiers true,
     * includeClassOrigin false and a null property list.
     */
    public CIMClass getClass(CIMObjectPath name) throws CIMException{
        return getClass(name, true, true, false, null);
    }

    public CIMClass getClass(CIMObjectPath name, boolean localOnly) throws CIMException{
        return getClass(name, localOnly, true, false, null);
    }

    public CIMClass getClass(CIMObjectPath name, boolean localOnly, boolean includeQualifiers)
        throws CIMException {
        return getClass(name, localOnly, includeQualifiers, false, null);
    }

    public CIMClass getClass(CIMObjectPath name, boolean localOnly, boolean includeQualifiers,
                             boolean includeClassOrigin) throws CIMException {
        return getClass(name, localOnly, includeQualifiers, includeClassOrigin, null);
    }

    /**
     * Only this form holds the monitor and retries; the others supply defaults and call it.
     */
    public synchronized CIMClass getClass(CIMObjectPath name, boolean localOnly, boolean includeQualifiers,
                             boolean includeClassOrigin, String[] propertyList) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().getClass(name, localOnly, includeQualifiers, includeClassOrigin, propertyList);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }


    /**
     * The overloads fill missing arguments with localOnly true, includeQualifiers false,
     * includeClassOrigin false and a null property list; includeQualifiers defaults differ from
     * getClass.
     */
    public CIMInstance getInstance(CIMObjectPath name)throws CIMException{
        return getInstance(name, true, false, false, null);
    }

    public CIMInstance getInstance(CIMObjectPath name, boolean localOnly)throws CIMException{
        return getInstance(name, localOnly, false, false, null);
    }

    public CIMInstance getInstance(CIMObjectPath name, boolean localOnly, boolean includeQualifiers)
        throws CIMException {
        return getInstance(name, localOnly, includeQualifiers, false, null);
    }

    public CIMInstance getInstance(CIMObjectPath name, boolean localOnly, boolean includeQualifiers,
                                                 boolean includeClassOrigin) throws CIMException {
        return getInstance(name, localOnly, includeQualifiers, includeClassOrigin, null);
    }

    /**
     * Besides the usual retry loop, it patches the returned instance's object path before handing
     * it back.
     */
    public synchronized CIMInstance getInstance(CIMObjectPath name, boolean localOnly, boolean includeQualifiers,
                                  boolean includeClassOrigin, String[] propertyList)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                CIMInstance instance =  getClient().getInstance(name, localOnly, includeQualifiers,
                                                                includeClassOrigin, propertyList);
                // copy in the keys from the path we were given if the returned path has none
                if(instance.getObjectPath().getKeys().isEmpty() && !name.getKeys().isEmpty()){
                    // Example: asking for a path keyed Name=disk0 and getting back an instance
                    // whose path has no keys gives that path the request's keys, so the returned
                    // path can address the instance again. Keys already present in the result are
                    // left alone.
                    instance.getObjectPath().setKeys(name.getKeys());
                }
                return instance;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Not synchronized, unlike most delegating methods, so concurrent calls can share the backend;
     * only maybeReestablishClient takes the monitor. A retried call invokes the method again with
     * the same inArgs and outArgs arrays.
     */
    public CIMValue invokeMethod(CIMObjectPath name, String methodName, CIMArgument[] inArgs,
                                 CIMArgument[] outArgs) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().invokeMethod(name, methodName, inArgs, outArgs);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }


    /**
     * Same retry loop; the qualifier type is fetched again from the new backend after a reconnect.
     */
    public synchronized CIMQualifierType getQualifierType(CIMObjectPath name)
        throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().getQualifierType(name);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * A retry after reconnecting sends the same qualifier type object again.
     */
    public synchronized void createQualifierType(CIMObjectPath name, CIMQualifierType qt)
        throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().createQualifierType(name, qt);
                return;
            } catch (CIMException e){
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop; the qualifier type object is passed unchanged on each attempt.
     */
    public synchronized void setQualifierType(CIMObjectPath name, CIMQualifierType qt)
        throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setQualifierType(name, qt);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * A retry after reconnecting sends the same class definition again.
     */
    public synchronized void createClass(CIMObjectPath name, CIMClass cc) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().createClass(name, cc);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop as createClass.
     */
    public synchronized void setClass(CIMObjectPath name, CIMClass cc) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setClass(name, cc);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Returns the object path produced by the backend on whichever attempt succeeds; a retry
     * resends the same instance.
     */
    public synchronized CIMObjectPath createInstance(CIMObjectPath name, CIMInstance ci)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().createInstance(name, ci);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop; this two-argument form holds the monitor.
     */
    public synchronized void setInstance(CIMObjectPath name, CIMInstance ci) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setInstance(name, ci);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * This four-argument form is not synchronized, unlike the two-argument setInstance; iq and pl
     * are forwarded unchanged.
     */
    public void setInstance(CIMObjectPath name, CIMInstance ci, boolean iq, String[] pl)
        throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setInstance(name, ci, iq, pl);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Same retry loop; the value comes straight from the backend.
     */
    public synchronized CIMValue getProperty(CIMObjectPath name, String propertyName)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().getProperty(name, propertyName);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }
    /**
     * A retry after reconnecting sends the same new value again.
     */
    public synchronized void setProperty(CIMObjectPath name, String propertyName, CIMValue newValue)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setProperty(name, propertyName, newValue);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }
    /**
     * Forwards the two-argument form to the backend, with the same retry loop.
     */
    public synchronized void setProperty (CIMObjectPath name, String propertyName) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().setProperty( name, propertyName) ;
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }
    public String encryptData(String clearData) throws CIMException{
        return null;
    }

    /**
     * query and ql are forwarded untouched; the query language string is interpreted by the
     * backend.
     */
    public synchronized Enumeration execQuery(CIMObjectPath name, String query, String ql)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().execQuery(name, query, ql);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Passes null for the class, role and result role filters, true for includeQualifiers and
     * includeClassOrigin, and a null property list.
     */
    public Enumeration associators(CIMObjectPath objectName) throws CIMException{
        return associators(objectName, null, null, null, null, true, true, null);
    }

    /**
     * Streams only when a StreamingCimom exists and the object path has at least one key; a
     * keyless path or no streaming cimom falls back to the retrying associators. Streamed calls
     * pass returnNamesOnly false, deep true and localOnly false.
     */
    public Enumeration associatorsByStream(CIMObjectPath objectName, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) throws CIMException{
        if(streamingCimom != null && objectName.getKeys().size() > 0){
            return new EnumerationByChunks(associatorsByChunks(objectName, assocClass, resultClass, role, resultRole,
                                                               false, true, false, includeQualifiers, includeClassOrigin, propertyList));
        } else {
            return associators(objectName, assocClass, resultClass, role, resultRole, includeQualifiers, includeClassOrigin, propertyList);
        }
    }

    /**
     * Not synchronized; the retry loop is the same as in the synchronized methods.
     */
    public Enumeration associators(CIMObjectPath objectName, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().associators(objectName, assocClass, resultClass, role, resultRole, includeQualifiers, includeClassOrigin, propertyList);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Passes null for every filter, so no filtering is requested.
     */
    public Enumeration associatorNames(CIMObjectPath objectName)  throws CIMException{
        return associatorNames(objectName, null, null, null, null);
    }

    /**
     * Same selection as associatorsByStream, but asks the stream for names only and passes false
     * for qualifiers and class origin.
     */
    public Enumeration associatorNamesByStream(CIMObjectPath objectName, String assocClass, String resultClass,
                                 String role, String resultRole) throws CIMException {
        if(streamingCimom != null && objectName.getKeys().size() > 0){
            return new EnumerationByChunks(associatorsByChunks(objectName, assocClass, resultClass, role, resultRole,
                                                               true, true, false, false, false, null));
        }
        return associatorNames(objectName, assocClass, resultClass, role, resultRole);
    }

    /**
     * Same retry loop, not synchronized.
     */
    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass, String resultClass,
                                 String role, String resultRole) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().associatorNames(objectName, assocClass, resultClass, role, resultRole);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Like enumerateByChunks, it writes this client's namespace into an empty-namespace path and
     * turns a RemoteException into CIM_ERR_FAILED. The false after returnNamesOnly is passed this
     * way in every streaming call.
     */
    private StreamingRmiIterator associatorsByChunks(CIMObjectPath path, String assocClass, String resultClass,
                                                     String role, String resultRole, boolean returnNamesOnly,
                                                     boolean deep, boolean localOnly, boolean includeQualifiers,
                                                     boolean includeClassOrigin, String[] propertyNames)
        throws CIMException{

        if(path.getNameSpace() == null || path.getNameSpace().length() == 0){
            path.setNameSpace(nameSpace.getNameSpace());
        }

        try{
            return streamingCimom.associators(path, assocClass, resultClass, role, resultRole,
                                              returnNamesOnly, false, deep, localOnly,
                                              includeQualifiers, includeClassOrigin, propertyNames);
        } catch (RemoteException e){
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
    }

    /**
     * Streams only when a StreamingCimom exists and the path has keys, with returnNamesOnly false,
     * deep true and localOnly false; otherwise it uses the retrying references.
     */
    public Enumeration referencesByStream(CIMObjectPath objectName,String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException{
        if(streamingCimom != null && objectName.getKeys().size() > 0){
            return new EnumerationByChunks(referencesByChunks(objectName, resultClass, role,
                                                              false, true, false, includeQualifiers, includeClassOrigin, propertyList));
        }
        return references(objectName, resultClass, role, includeQualifiers, includeClassOrigin, propertyList);
    }

    /**
     * Same retry loop, not synchronized.
     */
    public Enumeration references(CIMObjectPath objectName,String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().references(objectName, resultClass, role, includeQualifiers, includeClassOrigin, propertyList);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Passes null for resultClass and role, true for includeQualifiers and includeClassOrigin, and
     * a null property list.
     */
    public Enumeration references(CIMObjectPath objectName)  throws CIMException {
        return references(objectName, null, null, true, true, null);
    }

    /**
     * Names-only variant of referencesByStream, with the same key and streaming-cimom test.
     */
    public Enumeration referenceNamesByStream(CIMObjectPath objectName,String resultClass, String role)
        throws CIMException{
        if(streamingCimom != null && objectName.getKeys().size() > 0){
            return new EnumerationByChunks(referencesByChunks(objectName, resultClass, role,
                                                              true, true, false, false, false, null));
        }
        return referenceNames(objectName, resultClass, role);
    }

    /**
     * Same retry loop, not synchronized.
     */
    public Enumeration referenceNames(CIMObjectPath objectName,String resultClass, String role)
        throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().referenceNames(objectName, resultClass, role);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Passes null for both filters.
     */
    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException{
        return referenceNames(objectName, null, null);
    }

    /**
     * Mirrors associatorsByChunks for references: fills an empty namespace in place, then turns a
     * RemoteException into CIM_ERR_FAILED.
     */
    private StreamingRmiIterator referencesByChunks(CIMObjectPath path, String assocClass, String role,
                                                     boolean returnNamesOnly, boolean deep, boolean localOnly,
                                                     boolean includeQualifiers, boolean includeClassOrigin,
                                                     String[] propertyNames)
        throws CIMException{

        if(path.getNameSpace() == null || path.getNameSpace().length() == 0){
            path.setNameSpace(nameSpace.getNameSpace());
        }

        try{
            return streamingCimom.references(path, assocClass, role, returnNamesOnly, false, deep, localOnly,
                                             includeQualifiers, includeClassOrigin, propertyNames);
        } catch (RemoteException e){
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
    }

    /**
     * Listener registration goes through the same retry loop; it is not synchronized.
     */
    public void addCIMListener(CIMListener l) throws CIMException{
    // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().addCIMListener(l);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }
    /**
     * Same retry loop as addCIMListener.
     */
    public void removeCIMListener(CIMListener l) throws CIMException{
    // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                getClient().removeCIMListener(l);
                return;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Dispatches on the concrete backend type: a CIMClient or a LoggingCimClient delegates, and
     * any other backend yields null without error. getClient is called again for each check.
     */
    public CIMInstance getIndicationListener(CIMListener cl) throws CIMException {
    // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                if (getClient() instanceof CIMClient)
                    return ((CIMClient) getClient()).getIndicationListener(cl);
                else if (getClient() instanceof LoggingCimClient)
                    return ((LoggingCimClient) getClient()).getIndicationListener(cl);
                else
                    return null;
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Unlike getIndicationListener, this goes straight through the CIMOMHandle interface, so every
     * backend type is asked.
     */
    public CIMInstance getIndicationHandler(CIMListener cl) throws CIMException{
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().getIndicationHandler(cl);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * A retry after reconnecting resubmits the whole batch.
     */
    public BatchResult performBatchOperations(BatchHandle batch) throws CIMException {
        // should try again?
        CIMException ce = null;
        int i = 0;
        while (worthTryingAgain(ce) && (i < RETRY_COUNT)) {
            try {
                return getClient().performBatchOperations(batch);
            } catch (CIMException e) {
                ce = e;
                maybeReestablishClient(ce);
            }
            i++;
        }
        // retries failed? ok, throw CIMException to caller
        throw ce;
    }

    /**
     * Delegates to the backend, which may be a LoggingCimClient wrapper.
     */
    public String toString() {
        return client.toString();
    }

    /**
     * Read from the stored CIMNameSpace, whose host init may have stripped of a cxws prefix.
     */
    public String getNameSpace() {
        return nameSpace.getNameSpace();
    }

    public String getHost() {
        return nameSpace.getHost();
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Object getCredential() {
        return credential;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Built from the stored CIMNameSpace's URI.
     */
    public String getHostUri() {
        return nameSpace.getURI().toString();
    }

    
    /**
     * Classifies a failure by its CIMException ID. RMIERROR and XMLERROR are retryable unless an
     * Exception parameter is, or is directly caused by, a SocketTimeoutException; XMLERROR also
     * stops on a ConnectException. Other IDs are fatal. Example: an RMIERROR whose parameter is a
     * RemoteException caused by ConnectException returns true, while the same under XMLERROR
     * returns false.
     */
    private static boolean nonFatalCIMException(CIMException ce) {
        if(ce.getID().equals("RMIERROR")) {                //non-fatal errors could be communication ones
            Object[] list = ce.getParams();
            // Parameters that are not Exceptions are skipped; a list with no Exception at all
            // still counts as retryable.
            for(int i = 0; i < list.length; i++){
                if(list[i] instanceof Exception){
                    Exception exception = (Exception)list[i];
                    
                    /* stop trying again if we've hit a timeout */
                    if (exception instanceof SocketTimeoutException) {
                        return false;
                    }
                    
                    // Only the exception and its immediate cause are examined, not deeper causes.
                    Throwable exceptionCause = exception.getCause();
                    if(exceptionCause instanceof SocketTimeoutException){
                        return false;
                    }
                }
            }
            return true;
        }
        
        if(ce.getID().equals("XMLERROR")) {
            Object[] list = ce.getParams(); 
            for(int i = 0; i < list.length; i++){ 

                if(list[i] instanceof Exception){ 
                    Exception exception = (Exception)list[i]; 

                    /* stop trying again if we've hit a timeout */
                    if (exception instanceof SocketTimeoutException) {
                        return false;
                    }
                    
                    /* stop trying again if we've hit a down-server */
                    if (exception instanceof ConnectException) {
                        return false;
                    }
                    
                    // As with RMIERROR, only one level of cause is checked.
                    Throwable exceptionCause = exception.getCause();
                    if (exceptionCause instanceof SocketTimeoutException){
                        return false; 
                    }
                    if (exceptionCause instanceof ConnectException){
                        return false; 
                    }
                }
            } 
            return true; 
        }
        
        if(ce.getID().equals("TIMED_OUT")) {
            return false;
        }
        
        return false;                    //other types are fatal
    }

    /**
     * Builds the backend from the stored fields. With interpretConnectionFailures true, a NO_CIMOM
     * or nonfatal CIMException returns false so reestablishClient can try again; any other
     * CIMException, and every CIMException when the flag is false, is thrown. A failed streaming
     * lookup never fails the connect.
     */
    private synchronized boolean connect(boolean interpretConnectionFailures) throws CIMException {
        try {
            // The noCimom system property (NO_CIMOM_PROPERTY) makes every backend a
            // DummyCimClient; the chunking setup below still runs for cim-rmi.
            if (Boolean.getBoolean("noCimom")) {
                this.client = new DummyCimClient();
            } else if (protocol.equalsIgnoreCase("cxws")) {
                if (credential instanceof PasswordCredential) {
                    // The first cxws connect replaces the stored credential with its password
                    // String, so later reconnects skip this conversion, and clone and forNamespace
                    // copy the String.
                    credential = ((PasswordCredential)credential).getUserPassword();
                }
                String host = nameSpace.getHost();
                // A port is appended only when set and non-empty; for example host agent1 with
                // port 8080 becomes agent1:8080.
                if (nameSpace.getPort() != null && nameSpace.getPort().length() > 0) {
                    host += ":" + nameSpace.getPort();
                }
                this.client =  ClientForCxwsAgent.connect(host,
                                                          principal.getName(),
                                                          (String) credential,
                                                          null);
            } else {
                this.client = new CIMClient(nameSpace,
                                            principal,
                                            credential,
                                            protocol);
            }
            
            // When the logger for this scheme has debug on, the fresh backend is wrapped in
            // LoggingCimClient; each connect wraps a newly built backend, so wrappers do not
            // stack.
            TalraNixLogger loggerForClient = getLoggerForClient(nameSpace);

            if (loggerForClient.isDebugEnabled()) {
                this.client = new LoggingCimClient(this.client, loggerForClient, nameSpace.toString());
            }

            // Set up the chunking store
            if(p_useChunking && protocol.equalsIgnoreCase("cim-rmi")){
                try{
                    String rmiport = nameSpace.getPort();
                    
                    if(rmiport == null){
                        rmiport =  System.getProperty(RMIPORTPROP, "5986");
                    }
                    String gatekeeperName = "//" + nameSpace.getHost() + ":" + rmiport + "/Gatekeeper";
                    // The credential is cast to PasswordCredential here; any Throwable, including
                    // a failed cast or lookup, leaves streamingCimom null so the ByStream methods
                    // fall back to the retrying calls.
                    streamingCimom = (StreamingCimom) Negotiator.get(gatekeeperName, principal.getName(),
                                                            ((PasswordCredential)credential).getUserPassword(), "Streaming");
                } catch (Throwable t){
                    if(!triedChunking){
                        globalLogger.getLogger().debug("Couldn't get chunking cimom:", t);
                    }
                    streamingCimom = null;
                    triedChunking = true;
                }
            }
            return true;
        } catch (CIMException ce) {
            // The same test as worthTryingAgain, minus the null case.
            if (interpretConnectionFailures && ((ce.getID().equals("NO_CIMOM")) || nonFatalCIMException(ce))) {
                // if interpreting connection failures, don't throw exception
                // return a value instead
                return false;
            } else {
                // otherwise, rethrow
                throw ce;
            }
        }
    }

    /**
     * Returns one logger per scheme, creating it on first use under the loggers lock; a null
     * scheme shares the noscheme entry. Names are the class name plus the scheme, so debug
     * wrapping can be switched on per scheme.
     */
    private TalraNixLogger getLoggerForClient(CIMNameSpace nameSpace) {
        String scheme = nameSpace.getScheme();
        if(scheme == null){
            scheme = "noscheme";
        }
        synchronized(loggers){
            TalraNixLogger ret = (TalraNixLogger)loggers.get(scheme);
            if(ret == null){
                ret = TalraNixLogger.getLogger(TalranixCimClient.class.getName() + "." + scheme);
                loggers.put(scheme, ret);
                // Creation is logged at error level, once per scheme per JVM.
                globalLogger.errorMessage("Created a logger for " + scheme);
            }
            TalraNixLogger logger = ret;
            return logger;
        }
    }

    /**
     * Reconnects only for retryable failures; a fatal error returns at once, so the caller's loop
     * ends and rethrows it. A failed reconnect throws from here, so the caller sees the exception
     * from the last connect instead of the original one.
     */
    private synchronized void maybeReestablishClient(CIMException ce) throws CIMException {
        if (worthTryingAgain(ce)) {
            reestablishClient();
        }
    }

    /**
     * Makes up to four connect attempts, each preceded by a wait of timeout milliseconds: three
     * with connect(true), which report transient failures as false, and a last with
     * connect(false), which throws. With the 5000 ms default that is up to 20 seconds of waiting.
     * wait releases this object's monitor, so other threads can enter synchronized methods during
     * the pauses; nothing in this class calls notify.
     */
    private synchronized void reestablishClient() throws CIMException {

        // While the shuttingDown system property is true, no reconnect is made and the caller's
        // loop goes on with whatever client exists.
        if (shuttingDown())
            return;

        // Attempt to reestablish connection with a few intermediate
        // tries, waiting between them.
        for (int i=0; i<3; i++) {
            if (shuttingDown())
                return;
            try {
                // An interrupt ends the wait early and is ignored, so the next connect simply
                // comes sooner.
                wait(timeout);
            } catch (InterruptedException ie) {
                // not concerned about this
            }
            // true means the backend is replaced and the caller's loop can retry at once.
            if (connect(true))
                return;
        }

        // Last attempt, let it throw CIMException
        if (shuttingDown())
            return;
        try {
            // Same pause as the earlier attempts before the final, throwing connect.
            wait(timeout);
        } catch (InterruptedException ie) {
        } // not concerned about this
        if (!connect(false))
            throw new CIMTransportException("NO_CIMOM");
    }

    /**
     * Current backend, replaced by each connect; null after close until the next delegating call
     * reconnects.
     */
    private CIMOMHandle client; // our actual client
    /**
     * Assigned only in connect's chunking block; the ByStream methods test it for null to choose
     * streaming or the retrying calls.
     */
    private StreamingCimom streamingCimom;

    /**
     * System property check whether or not to
     * connect to an actual CIMOM or not.
     */
    public static final String NO_CIMOM_PROPERTY = "noCimom";

    /**
     * Name of the system property giving the streaming lookup port when the namespace has no port.
     */
    private static final String RMIPORTPROP = "rmiport";

    /**
     * Wait between reconnect attempts, in milliseconds.
     */
    private static long timeout = 5000L;

    /**
     * Whether the "shuttingDown" system property is set.
     */
    private boolean shuttingDown() {
        // Read on every call, so setting the property at runtime stops reconnect attempts at their
        // next check.
        return Boolean.getBoolean("shuttingDown");
    }

    /**
     * Compared case-insensitively with the namespace scheme in init; connect compares the protocol
     * with its own cxws literal.
     */
    public static final String CXWS_PROTOCOL = "cxws";

    /**
     * How many times to try again?
     */
    private static final int RETRY_COUNT = 2;
}
