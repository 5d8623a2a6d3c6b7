/*
 * Subscribes a console listener to CIM indications matching a WQL query and prints each indication
 * as it arrives. The constructor parses options and gathers the query. run connects and registers
 * this object as the listener. It then finds or creates a listener destination (handler) and an
 * indication filter, binds them with a new CIM_IndicationSubscription, and sleeps forever.
 * Creating a handler or filter needs the remote system's name and class. These are looked up once
 * from CIM_ObjectManager unless -s supplied them.
 */
package com.talranix.wbemext.apps.cxlisten;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMEvent;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * CxListen is a general purpose listening client for indications.
 * <p>
 * The query on the command line is used to:
 * <ol>
 * 	<li>find or create a listener destination
 * 	<li>find or create an indication filter (with the specified query)
 * 	<li>bind the listener destination with the indication filter
 * 	<li>Once the filter is bound to the listener, print the indications that match the criteria as they arrive
 * </ol>
 *
 * <p>
 * For example:
 * "select * from CIM_AlertIndication"
 *
 * <p>
 * Existing listener destinations and filters are reused when they match.
 *
 * <p>
 * Options:
 *
 * <p>
 * -h [uri] - Specifies the CIMOM to connect to (default is localhost)
 *
 * <p>
 * -star [char] - Specifies what character will be used for * (substitution)
 *
 * <p>
 * -l [username:password] - Specifies username/password authentication to log in to CIMOM
 *
 * <p>
 * -sns [namespace] - specifies the source namespace for the indication filter
 *
 * <p>
 * -s [creationClassName:name] - specifies the remote system
 *
 * <p>
 * -d [value] - sets the wbem.debug.xml system property
 */
public class CxListen implements CIMListener {
	/**
	 * Used both to enumerate existing filters and to fetch the filter class for creating one.
	 */
	private static final CIMObjectPath		CIM_INDICATIONFILTER_OP = new CIMObjectPath("CIM_IndicationFilter");

	private static final CIMValue 			CIM_COMPUTERSYSTEM = new CIMValue("CIM_ComputerSystem");
	private static final CIMValue 			CIM_INDICATIONFILTER = new CIMValue("CIM_IndicationFilter");

	private static final CIMValue 			WQL = new CIMValue("WQL");

	/**
	 * Backslash form; run converts it to /root/cimv2 when building a URI from a bare host.
	 */
	private static final String 			ROOT_CIMV2 = "\\root\\cimv2";
	private static final String 			INTEROP = "\\interop";

	private String 							hostname = "localhost";
	private String 							username = "guest";
	private String 							password = "guest";
	/**
	 * Every occurrence in the query becomes '*'; with -star % the query select % from X becomes
	 * select * from X.
	 */
	private char 							star = '*';
	private String 							programName = System.getProperty("programName", "java " + getClass().getName());
	private String 							query;

	/**
	 * Defaults kept when CIM_ObjectManager yields no instance or its enumeration fails.
	 */
	private CIMValue 						remoteSystemName = new CIMValue("UNKNOWN");
	private CIMValue 						remoteSystemCreationClassName = new CIMValue("CIM_System");
	/**
	 * Set after the first lookup, or by -s, so establishRemoteSystem runs its enumeration at most
	 * once.
	 */
	private boolean 						remoteSystemEstablished = false;
	/**
	 * Null unless -sns is given; stored on new filters and compared when reusing an existing one.
	 */
	private String 							sourceNamespace = null;
	private CIMClient						client;

	public CxListen(String[] args) {
	    // Options are matched until the first argument not starting with '-'; it and every
	    // following argument are joined with single spaces into the query, so options must come
	    // first.
	    for (int i = 0; i < args.length;) {
	        String arg = args[i++];
	        if (arg.startsWith("-")) {
	            if (arg.equals("-h")) {
	                this.hostname = args[i++];
	            } else if (arg.equals("-l")) {
	                // -l and -s expect a colon-separated pair; the part before the first colon and
	                // the part after it are used.
	                String[] a = args[i++].split(":");
	                this.username = a[0];
	                this.password = a[1];
	            } else if (arg.equals("-sns")) {
	                this.sourceNamespace = args[i++];
	            } else if (arg.equals("-star")) {
	                String newStar = args[i++];
	                if (newStar.length() != 1)
	                    dieWithUsageMessage();
	                this.star = newStar.charAt(0);
	            } else if (arg.equals("-s")) {
	                String[] a = args[i++].split(":");
	                this.remoteSystemCreationClassName = new CIMValue(a[0]);
	                this.remoteSystemName = new CIMValue(a[1]);
	                this.remoteSystemEstablished = true;
	            } else if (arg.equals("-d")) {
	                String debug = args[i++];
	                System.setProperty("wbem.debug.xml", debug);
	            } else {
	                dieWithUsageMessage();
	            }
	        } else {
	            StringBuffer q = new StringBuffer(arg);
	            while (i < args.length) {
	                q.append(" ");
	                q.append(args[i++]);
	            }
	            this.query = q.toString();
	            this.query = this.query.replace(this.star, '*');
	        }
	    }
	    if (this.query == null)
	        dieWithUsageMessage();
	}
	
	/**
	 * Takes SystemName and SystemCreationClassName from the first CIM_ObjectManager instance,
	 * keeps the defaults if there is none or the call fails, and prints the values used.
	 */
	private void establishRemoteSystem() {

	    if (this.remoteSystemEstablished)
	        return;

	    try {
			   // try to retrieve the SystemName and the SystemCreationClassName properties
			 // from an instance of CIM_ObjectManager
			Enumeration en = this.client.enumerateInstances(new CIMObjectPath("CIM_ObjectManager"), 
			     true, false, true, true, null);
			if (en.hasMoreElements()) {
				 CIMInstance ci = (CIMInstance) en.nextElement();
				   this.remoteSystemName = ci.getProperty("SystemName").getValue();
				  this.remoteSystemCreationClassName = ci.getProperty("SystemCreationClassName").getValue();
			}
			} catch (CIMException ce) {
			    System.out.println("Enumerate CIM_ObjectManager: " + ce.getMessage());
		}
		System.out.println("Using remote SystemName:              " + this.remoteSystemName);
		System.out.println("             SystemCreationClassName: " + this.remoteSystemCreationClassName);
		this.remoteSystemEstablished = true;
	}
	
	/**
	 * Both getters trigger the lazy lookup, so whichever creation step runs first performs it.
	 */
	private CIMValue getRemoteSystemCreationClassName() {
		establishRemoteSystem();
		return this.remoteSystemCreationClassName;
	}
	
	private CIMValue getRemoteSystemName() {
		establishRemoteSystem();
		return this.remoteSystemName;
	}
	
	private void dieWithUsageMessage() {
		System.err.println("Usage: " + this.programName + " [-h http://hostname/root/cimv2] [-l username:password] [-star character] [-sns soureceNamespace] \"SELECT * FROM CIM_AlertIndication\"");
		System.exit(1);
	}
	
	public static void main(String[] args) {
		CxListen main = new CxListen(args);
		try {
			main.run();
		} catch (Throwable th) {
			th.printStackTrace(System.err);
			System.exit(1);
		}
	}
	
	/**
	 * The client's own listener instance supplies both the destination URL and the handler class.
	 * An instance of that class in the namespace with the same Destination string is reused;
	 * otherwise a new one is created.
	 */
	private CIMObjectPath findOrCreateHandler(String namespace) throws CIMException {
		System.out.println("--- LOCATING/ESTABLISHING HANDLER ---");
	    CIMInstance listenerProperties = this.client.getIndicationListener(null);
	    CIMValue destinationUrlValue = listenerProperties.getProperty("Destination").getValue();

		String className = listenerProperties.getClassName();
    	CIMObjectPath cp = new CIMObjectPath(className, namespace);


	    String desiredDestination = destinationUrlValue.getValue().toString();
	    System.out.println("Required destination: " + desiredDestination);
		CIMObjectPath handler = null;
		Enumeration en = this.client.enumerateInstances(cp, true, false, true, true, null);
		while (en.hasMoreElements()) {
			CIMInstance inst = (CIMInstance) en.nextElement();
          	String dest = inst.getProperty("Destination").getValue().getValue().toString();

          	System.out.println("Found destination: " + dest);
          	if (dest.equals(desiredDestination)) {
				handler = inst.getObjectPath();
				// The namespace is set on the returned path so the subscription refers to the
				// handler there.
				handler.setNameSpace(namespace);
				return handler;
			}
        }

  	    System.out.println("Attempting creation of handler");
    	CIMClass listenerClass = this.client.getClass(listenerProperties.getObjectPath(), false, true, true, null);
    	CIMInstance ci = listenerClass.newInstance();
		Vector props = listenerClass.getProperties();
		// Class qualifiers and property definitions are copied first, so the new instance carries
		// every declared property before the values below are filled in.
		ci.setQualifiers(listenerClass.getQualifiers());		
		ci.setProperties(props);

		ci.setProperty("Destination", destinationUrlValue);
		// The current time in milliseconds makes the Name differ from handlers created by earlier
		// runs.
		ci.setProperty("Name", new CIMValue("cxlisten:" + System.currentTimeMillis()));
		ci.setProperty("SystemName", getRemoteSystemName());
		ci.setProperty("SystemCreationClassName", getRemoteSystemCreationClassName());
		ci.setProperty("CreationClassName", new CIMValue(listenerClass.getName()));

		handler = this.client.createInstance(ci.getObjectPath(), ci);
		return handler;
	}
	
	/**
	 * Creates a new subscription on every call, even when handler and filter were both reused; the
	 * two references are stored as object-path values.
	 */
	private CIMObjectPath bindFilterToHandler(CIMOMHandle client, CIMObjectPath filter, CIMObjectPath handler) throws CIMException {
	    System.out.println();
		System.out.println("--- BINDING FILTER TO HANDLER---");
    	CIMClass indicationSubscription = client.getClass(new CIMObjectPath("CIM_IndicationSubscription"), false, true, false, null);
    	CIMInstance ci = indicationSubscription.newInstance();
		ci.setQualifiers(indicationSubscription.getQualifiers());
		ci.setProperties(indicationSubscription.getProperties());
		
		ci.setProperty("filter", new CIMValue(filter));
		ci.setProperty("handler", new CIMValue(handler));

		CIMObjectPath subscription = null;

    	subscription = client.createInstance(ci.getObjectPath(), ci);
	    
		return subscription;
	}
	
	private CIMObjectPath findOrCreateFilter(String query, String namespace) throws CIMException {
		System.out.println();
		System.out.println("--- LOCATING/ESTABLISHING FILTER ---");
		System.out.println("Looking for query: " + query + " (for source namespace " + namespace + ")");
		
		
		// A match needs the same query ignoring case and the same source namespace; String.valueOf
		// turns null into "null", so two missing namespaces compare equal.
		Enumeration en = this.client.enumerateInstances(CIM_INDICATIONFILTER_OP, true, false, true, true, null);
		while (en.hasMoreElements()) {
			CIMInstance inst = (CIMInstance) en.nextElement();
			String foundQuery = inst.getProperty("Query").getValue().getValue().toString();
			String sns = null;
            // A null anywhere along this chain is treated as having no source namespace.
            try {
                sns = inst.getProperty("SourceNamespace").getValue().getValue().toString();
            } catch (NullPointerException e) {
                sns = null;
            }
			System.out.println("Found query: " + foundQuery + " (for source namespace " + sns + ")");
			if (foundQuery.equalsIgnoreCase(query)
				&& String.valueOf(sns).equalsIgnoreCase(String.valueOf(this.sourceNamespace))) {
				CIMObjectPath filter = inst.getObjectPath();
				filter.setNameSpace(namespace);
				return filter;
			}
		}
		
		System.out.println("Attempting creation of filter");

		// The filter Name embeds the query, e.g. "TalraNix_Filter: select * from
		// CIM_AlertIndication".
		String filterName = "TalraNix_Filter: " + query;

	    CIMClass indicationFilter = null;
	    indicationFilter = this.client.getClass(CIM_INDICATIONFILTER_OP, false, true, true, null);

    	// Set the property values of the filter
		CIMInstance ci = indicationFilter.newInstance();
		ci.setProperties(indicationFilter.getProperties());
		ci.setQualifiers(indicationFilter.getQualifiers());

		ci.setProperty("SystemCreationClassName", getRemoteSystemCreationClassName());
    	ci.setProperty("SystemName", getRemoteSystemName());
    	ci.setProperty("CreationClassName", CIM_INDICATIONFILTER);
    	ci.setProperty("Name", new CIMValue(filterName));
    	ci.setProperty("Query", new CIMValue(query));
    	ci.setProperty("QueryLanguage", WQL);
    	ci.setProperty("SourceNamespace", new CIMValue(this.sourceNamespace));

		CIMObjectPath filter = null;

        // Created with an empty object path, leaving the target namespace to the client's
        // connection.
        filter = this.client.createInstance(new CIMObjectPath(), ci);

		return filter;
	}

	public void run() throws CIMException, URISyntaxException {
		// A hostname without "scheme://" is a bare host (or host:port), and an http URI with the
		// /root/cimv2 path is built from it.
		URI connection = this.hostname.indexOf("://") < 0
			? new URI("http://" + this.hostname + ROOT_CIMV2.replace('\\', '/'))
			: new URI(this.hostname);

		// The URI's path, e.g. /root/cimv2 for a bare host like host:5988, is the namespace passed
		// to the handler and filter steps.
		this.client = new CIMClient(new CIMNameSpace(connection.toString()), new UserPrincipal(this.username), new PasswordCredential(this.password));
		this.client.addCIMListener(this);
		
		// Order matters: the handler and filter paths must exist before the subscription binding
		// them can be created.
		CIMObjectPath handler = findOrCreateHandler(connection.getPath());
		CIMObjectPath alertFilter = findOrCreateFilter(this.query, connection.getPath());
		bindFilterToHandler(this.client, alertFilter, handler);
		System.out.println("Listening for indications...");
		// Never exits, so the process stays alive to receive indications through the registered
		// listener.
		for (;;) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called for each delivered indication; every property's qualifiers are replaced with an empty
	 * Vector so they are left out of the printed instance.
	 */
	public void indicationOccured(CIMEvent event) {
		System.out.println("--------------------------------------------------------------------------------");
		System.out.println(event.toString());
		CIMInstance ci = event.getIndication();
		for (int i = 0; i < ci.getProperties().size(); i++) {
			CIMProperty property = (CIMProperty) ci.getProperties().elementAt(i);
			property.setQualifiers(new Vector());
		}
		System.out.println(ci.toString());
	}
}
