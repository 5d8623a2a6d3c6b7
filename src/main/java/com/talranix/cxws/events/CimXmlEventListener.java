/*
 * Sends an event instance to a remote listener as a CIM-XML ExportIndication request, written as a
 * raw HTTP/1.1 POST over a socket to the destination URL held in the listener's model instance.
 * The constructor parses that URL once, and each receive call then picks a port, builds the XML
 * body in memory and writes headers and body. Socket factories are memoized in static fields
 * shared by every instance. For https, system properties decide between the default SSL factory
 * and an SSLContext whose trust managers verify against a trust store, accept any chain, or trust
 * and import unknown certificates on first sight (TrustFirstTrustManager).
 */
package com.talranix.cxws.events;

import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamedListener;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.wbem.CxToXml;
import com.talranix.cxws.wbem.XmlConstants;
import com.talranix.log.TalraNixLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 
 * Handle sending events defined with a CIM-XML Listener
 */

public class CimXmlEventListener implements CxNamedListener, XmlConstants
{
    private static TalraNixLogger logger = TalraNixLogger.getLogger( CimXmlEventListener.class.getName());
    /**
     * Default ports, used only when the destination URL has no explicit port and the httpPort or
     * httpsPort system property is not set.
     */
    public static final String HTTPPORT = "5988";
    public static final String HTTPSPORT = "5989";
    public static final String HTTPPORTPROP = "httpPort";
    public static final String HTTPSPORTPROP = "httpsPort";
    /**
     * System property keys for TLS setup; they are looked up each time a key or trust manager is
     * built, not cached.
     */
    private static final String HTTPS_KEY_STORE_LOCATION = "cxws.https.event.keystore.location";
    private static final String HTTPS_KEY_STORE_PASSWORD = "cxws.https.event.keystore.password";
    private static final String HTTPS_KEY_PASSWORD = "cxws.https.event.key.password"; 
    private static final String HTTPS_KEY_TYPE = "cxws.https.event.key.type";
    private static final String HTTPS_TRUST_STORE_LOCATION = "cxws.https.event.truststore.location";
    private static final String HTTPS_TRUST_STORE_PASSWORD = "cxws.https.event.truststore.password";
    private static final String HTTPS_EVENT_AUTHENTICATION_MODE = "cxws.https.event.authenticationMode";
    /**
     * Fallback store password used for both key store and trust store when their password
     * properties are absent.
     */
    private static final String defaultKeyStorePassword = "CxwsKeystorePWD";
    private static final String defaultKeyType = "JKS";
    
    /**
     * Static, so the first factory created is shared by all listeners and never rebuilt; later
     * changes to the TLS system properties do not affect it.
     */
    private static SocketFactory sslFactory = null;
    private static SocketFactory socketFactory = null;
    
	/**
	 * Set once by the constructor; setModel does not re-derive it.
	 */
	private URL destination;
	private CxInstance model;
	
	//defaults to 1000, gets auto incremented andadded to the xml response for making
	//it unique.
	private int msgId = 1000;    
    public final static String DESTINATION = "Destination";	
	
	public CimXmlEventListener(CxInstance model) throws MalformedURLException 
	{
	    this.model = model;
		String eventDestination = (String)model.getExpected(DESTINATION);
		try
		{
		    destination = new URL(eventDestination);
		}
		catch (MalformedURLException urlEx)
		{
		    StringBuffer bufDestination = new StringBuffer(eventDestination);		    
		    if (bufDestination.indexOf("://") != -1)
		    {
		        throw urlEx;
		    }
		    
		    eventDestination = "http://" + eventDestination;
			destination = new URL( eventDestination );
		}
	}
	
	public void receive(CxInstance event) throws Exception 
	{
	
		int port = destination.getPort();
		String httpPort = null;
		
		// The scheme test is case-insensitive and must match getSocketFactory, which uses the same
		// check to choose TLS.
		if (destination.getProtocol().equalsIgnoreCase("https"))
			httpPort = System.getProperty(HTTPSPORTPROP,HTTPSPORT);
		else
			httpPort = System.getProperty(HTTPPORTPROP,HTTPPORT);
				
		if( port < 0 )
		{
			port=Integer.parseInt(httpPort);			
		}
		
				
		// The socket is opened before the body is built; the finally block closes it even if XML
		// generation or writing fails.
		Socket s = getSocketFactory().createSocket(destination.getHost(), port);
		try {
			// The body is built in memory first so its byte length is known for Content-Length
			// before anything is sent.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintWriter w = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(bytes), "UTF-8"));
			// getFile includes any query string; an empty path is replaced by "/" to keep the
			// request line valid.
			String path = destination.getFile();
			if( path.equals("") ) path = "/";
		
			// Elements nest CIM, MESSAGE, SIMPLEEXPREQ, EXPMETHODCALL, EXPPARAMVALUE and then the
			// event instance; each end closes the innermost open element, so begins and ends must
			// stay paired.
			CxToXml xml = new CxToXml( w, null );
			xml.begin("CIM");
				xml.attribute("CIMVERSION", "2.0");
				xml.attribute("DTDVERSION", "2.0");
				xml.begin("MESSAGE");
					//this id should be unique but i'm not reading the message id's from 
					//the ws clients, so just increment it...
					xml.attribute("ID", ++msgId + "");
					xml.attribute("PROTOCOLVERSION", "1.0");
					xml.begin("SIMPLEEXPREQ");
						xml.begin("EXPMETHODCALL");
							xml.attribute("NAME", "ExportIndication");
							xml.begin("EXPPARAMVALUE");
								xml.attribute("NAME", "NewIndication");
									xml.instance(event);	//New Indication
								xml.end();	//Param value
							xml.end();	//Method call
					xml.end();	//Export request
					xml.end();	// message
				xml.end();	//CIM
			// bytes.size is read after this flush, so the XML must already have passed through the
			// writer chain into the buffer at that point.
			xml.flush();
		
			// Headers go through a separate PrintWriter on the same buffered stream; w2 is flushed
			// before writeTo so the headers precede the body on the wire.
			BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream());
			PrintWriter w2 = new PrintWriter(out);
				w2.print("POST " + path + " HTTP/1.1\r\n" );
				w2.print( "Host: " + destination.getHost() + ":" + port + "\r\n" );
				w2.print( "Content-Type: application/xml; charset=\"utf-8\"\r\n" );
				// This is the UTF-8 byte count of the body, not its character count, which matters
				// for non-ASCII content.
				w2.print( "Content-Length: " + bytes.size() + "\r\n" );
				w2.print( "CIMExport: MethodRequest\r\n");
				w2.print( "CIMExportMethod: ExportIndication\r\n");
			// The empty CRLF line ends the header block; the body follows directly.
			w2.print("\r\n");
			w2.flush();
		
			bytes.writeTo(out);	
			out.flush();
		}finally {
			s.close();
		}	
	}
	
	public CxInstance getModel() {
		return model;
	}
	
// Memoized socket factory
	private SocketFactory getSocketFactory() {

		// Chooses TLS or plain sockets from the destination scheme, creating each factory at most
		// once and storing it in the static fields.
		String protocol = destination.getProtocol();

		if (protocol.equalsIgnoreCase("https")) {
			if (sslFactory == null) {
				synchronized (this) {
					try {
					
						// Boolean.getBoolean is true only when the property exists and equals
						// "true", ignoring case; otherwise the JVM default SSL factory is used.
						boolean useMutualAuthentication = Boolean.getBoolean("cxws.events.useMutualAuthentication");
						if(useMutualAuthentication){
							SSLContext ctx = SSLContext.getInstance("SSL");
							// Key managers are passed as null; when getTrustManagers returns null,
							// SSLContext.init falls back to the provider's default trust managers.
							ctx.init(null, getTrustManagers(), new SecureRandom());
							sslFactory = ctx.getSocketFactory(); 							
						}else{
							//use the default SSL factory
							sslFactory = SSLSocketFactory.getDefault();	
						}
								
					} catch (Exception ex) {
						// Fall back to the default SSL factory
						if (sslFactory == null) {
							// Any failure during setup, such as a missing or unreadable trust
							// store file, falls back to the default SSL factory rather than
							// failing the send.
							sslFactory = SSLSocketFactory.getDefault();
						}
					}
				}
			}
			return sslFactory;
		}
		if (socketFactory == null) {
			synchronized (this) {
				socketFactory = SocketFactory.getDefault();
			}
		}
		return socketFactory;
	}
	
    /*
     * Get the key managers for connecting to HTTPS server
     * Not currently called.
     */
    private KeyManager[] getKeyManagers() throws Exception
    {
        // Both the key store location and the key password must be set; otherwise a warning is
        // logged and null is returned.
        String keyStoreName = System.getProperty(HTTPS_KEY_STORE_LOCATION, null);
        String keyStorePassword = System.getProperty(HTTPS_KEY_STORE_PASSWORD, defaultKeyStorePassword);
        String keyPassword = System.getProperty(HTTPS_KEY_PASSWORD, null);
        String keyType = System.getProperty(HTTPS_KEY_TYPE, defaultKeyType);
        
        if (keyStoreName != null && keyPassword != null)
        {
            logger.trace1("Populating key managers for SSL");
            
            KeyStore ks = KeyStore.getInstance(keyType);
            ks.load(new FileInputStream(new File(keyStoreName)), keyStorePassword.toString().toCharArray());

            // Requires the SunJSSE provider with the SunX509 algorithm; if either is unavailable,
            // getInstance throws.
            KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            km.init(ks, keyPassword.toString().toCharArray());
            return  km.getKeyManagers();
        }
        else
        {
            logger.warnMessage("Either keystore name or key password is missing. " +
		            "KeyStore - " + keyStoreName);
        }
        return null;
    }
	
    /*
     * Get a the appropriate trust manager based on the authentication mode
     */
	private TrustManager[] getTrustManagers() throws Exception {
	    // Mode names are compared ignoring case; a missing or unrecognised value means the
	    // verifying trust manager.
	    String authMode = System.getProperty(HTTPS_EVENT_AUTHENTICATION_MODE);
	    if (authMode == null) {
		    return getVerifyingTrustManager();
	    } else if (authMode.equalsIgnoreCase("trustAll")) {
		    return getTrustingTrustManager();
	    } else if (authMode.equalsIgnoreCase("trustFirst")) {
		    return getTrustFirstTrustManager();
	    } else {
		    return getVerifyingTrustManager();
	    }
	}
	
    /*
     * Configure a SSL certificate verifying trust manager
     */
    private TrustManager[] getVerifyingTrustManager() throws Exception
    {
        // Without a trust store location this returns null, which leads SSLContext.init to use the
        // default trust managers.
        String trustStoreName = System.getProperty(HTTPS_TRUST_STORE_LOCATION, null);
        String trustStorePassword = System.getProperty(HTTPS_TRUST_STORE_PASSWORD, defaultKeyStorePassword);
        String keyType = System.getProperty(HTTPS_KEY_TYPE, defaultKeyType);
        if (trustStoreName == null)
        {
            logger.warnMessage("Trust store name is null.");
            return null;
        }
        logger.trace1("Creating verifying trust store for SSL.");
        // The trust store type comes from the same key type property as the key store, so both
        // must share one format.
        KeyStore ks = KeyStore.getInstance(keyType);
        ks.load(new FileInputStream(new File(trustStoreName)), trustStorePassword.toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
        tm.init(ks);
        return tm.getTrustManagers();
    }
    
    /*
     * Install a dummy trust manager that will accept any SSL certificate
     */
    private TrustManager[] getTrustingTrustManager() throws Exception
    {
        // Both check methods return without throwing, so every certificate chain is accepted, and
        // getAcceptedIssuers returns null.
        logger.trace1("Creating trusting trust manager");
        // Create a trust manager that does not validate certificate chains  
        TrustManager[] trustAllCerts = new TrustManager[]
	        {new X509TrustManager() {  
                    public X509Certificate[] getAcceptedIssuers()
                    {  
                        return null;  
                    }  
                    public void checkClientTrusted( X509Certificate[] certs, String authType)
                    {  // no-op
                    }  
                    public void checkServerTrusted( X509Certificate[] certs, String authType)
                    {  // no-op
                    }  
                }};
        return trustAllCerts;
    }
    
    /**
     * On the first try, this trust manager will trust whatever certificate is 
     * sent from the client, and adds it to the trust store.
     * On the second try with the same certificate, it will require it to be
     * in the trust store that was previously populated, and then effectively 
     * verifies the incoming certificate.
     */
    private TrustManager[] getTrustFirstTrustManager() throws Exception
    {
        // The constructor loads the trust store file; if that fails, the exception reaches
        // getSocketFactory, which falls back to the default SSL factory.
        logger.trace1("Creating trust first trust manager");
        return new TrustManager[] { new TrustFirstTrustManager() };
    }

	/**
	 * Only the model is replaced; destination keeps the URL parsed from the original model.
	 */
	public void setModel(CxInstance inst) {	
		model = inst;
	}
	
	public URL getDestination() {
		return destination;
	}
	
/**
 * This function returns the name of the listener instance
 * if a Name property is given to the listener instance
 * then it will be returned else the default name
 * (CimXmlEventListener:destination-host:port) will be returned   
 * @return <code>String</code> The name of the Listener Instance
 */	
	public String getName()
	{
		String name = null;
		try
		{
			name = (String)model.get("Name");
			logger.debug("Name is [Given by Client]: " + name);
		}
		catch (PropertyNotFoundException pnf)
		{
			logger.errorMessage("Name is not found in the given Listener Instance");
		}
		if (name == null)
		{
			name = CimXmlEventListener.class.getSimpleName() + ":" + destination.getHost() + ":" + destination.getPort();
			logger.debug("Name is : " + name);
		}
		return name;
	}
	
    /**
     * Custom trust-first trust manager.
     * Imports the certificate to the trust store on the first receive.
     */
    private static class TrustFirstTrustManager implements X509TrustManager
    {
        private KeyStore keyStore = null;
        /**
         * Keyed by public key, so a certificate counts as known when an entry with an equal key is
         * present, whatever its alias.
         */
        private Map certificateKeyMap = new HashMap();
        private X509TrustManager trustManager = null;
        /**
         * These properties are read once, when the manager is constructed.
         */
        private String trustStoreName = System.getProperty(HTTPS_TRUST_STORE_LOCATION, null);
        private String trustStorePassword = System.getProperty(HTTPS_TRUST_STORE_PASSWORD, defaultKeyStorePassword);
        private String keyType = System.getProperty(HTTPS_KEY_TYPE, defaultKeyType);

        /**
         * Load the trust store and initialize a standard X509 trust manager 
         * with it
         */
        public TrustFirstTrustManager() throws Exception
        {
            // Load up the trust store
            keyStore = KeyStore.getInstance(keyType);
            keyStore.load(new FileInputStream(new File(trustStoreName)), trustStorePassword.toCharArray());
 
            //Populate the map of certificates
            for( Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) 
            {
                String alias = (String)aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) 
                {
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate instanceof X509Certificate) 
                    {
                        certificateKeyMap.put(certificate.getPublicKey(), certificate);
                    }
                }
                else if (keyStore.isKeyEntry(alias)) 
                {
                    Certificate[] acertificate = keyStore.getCertificateChain(alias);
                    if (acertificate != null && acertificate.length > 0) 
                    {
                        if (acertificate[0] instanceof X509Certificate) 
                        {
                            certificateKeyMap.put(acertificate[0].getPublicKey(), acertificate[0]);                        
                        }
                    }
                }
            }
            
            // Must follow loading, since the delegate trust manager is built from the keystore as
            // it stands.
            initTrustManager();
        }

        /**
         * Initialize the standard trust manager from the trust store as it now stands
         */
        private void initTrustManager() throws Exception
        {
            TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            tm.init(keyStore);
            TrustManager[] trustManagers = tm.getTrustManagers();
            // If the factory returns several X509 trust managers, the last one found is kept.
            for (int ii = 0; ii < trustManagers.length; ii++)
            {
                if (trustManagers[ii] instanceof X509TrustManager)
                {
                    trustManager = (X509TrustManager)(trustManagers[ii]);
                }
            }
        }
               
        /**
         * Returns the X509 certificates accepted by this trust manager 
         */
        public X509Certificate[] getAcceptedIssuers()
        { 
            Collection values = certificateKeyMap.values();
      
            // The returned array lists every certificate known to the map, including ones imported
            // during this run.
            X509Certificate[] certs = new X509Certificate[values.size()];
            certs = (X509Certificate[]) values.toArray(certs);

            return certs;
        }

        /**
         * Automatically import unknown certificates while in trust-first;
         * known certificates are checked by the standard trust manager.
         */
        public void checkClientTrusted( X509Certificate[] certs, String authType) throws CertificateException
        {
            // Only the leaf certificate certs[0] is examined; an unknown key is imported under
            // alias "issuerDN:serial" and accepted without further checks, while a known key is
            // verified by the delegate, and accepted outright if no delegate was found.
            if (!certificateKeyMap.containsKey(certs[0].getPublicKey()))
            {
                importTrustCertificate(certs[0].getIssuerDN().getName() + ":" + certs[0].getSerialNumber(), certs[0]);
            }
            else if (trustManager != null)
            {
                trustManager.checkClientTrusted(certs, authType);
            }
        }

        /**
         * Automatically import certificates while in trust-first 
         */
        public void checkServerTrusted( X509Certificate[] certs, String authType) throws CertificateException
        {
            // Same flow as checkClientTrusted; this is the check applied when this side connects
            // to an https listener.
            if (!certificateKeyMap.containsKey(certs[0].getPublicKey()))
            {
                importTrustCertificate(certs[0].getIssuerDN().getName() + ":" + certs[0].getSerialNumber(), certs[0]);
            }
            else if (trustManager != null)
            {
                trustManager.checkServerTrusted(certs, authType);
            }
        }
        
        /**
         * Import the certificate to the trust store 
         */
        void importTrustCertificate(String alias, X509Certificate cert) throws CertificateException
        {
            FileOutputStream fos = null;
            try
            {
                // Order matters: the entry is added in memory, the map updated and the delegate
                // rebuilt before the file is written, so the certificate is trusted in memory even
                // if saving fails.
                keyStore.setCertificateEntry(alias, cert);
                certificateKeyMap.put(cert.getPublicKey(), cert);
                initTrustManager();
                try
                {
                    // Now put it back.
                    fos = new FileOutputStream(trustStoreName);
                    keyStore.store(fos, trustStorePassword.toCharArray());
                    fos.flush();
                }
                finally
                {
                    if (null != fos) 
                        fos.close();
                }                
            }
            catch (CertificateException e)
            {
                logger.warnMessage("Unexpected exception " + e + " while importing certificate to trust store");
                // Certificate errors are rethrown to fail the handshake; any other exception, such
                // as an I/O error while saving, is only logged.
                throw e;
            }
            catch (Exception e)
            {
                logger.warnMessage("Unexpected exception " + e + " while importing certificate to trust store");
            }
        }
    }
}
