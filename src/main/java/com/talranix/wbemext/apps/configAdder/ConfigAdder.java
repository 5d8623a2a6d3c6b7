/*
 * Asks each TALRANIX_Provider instance known to a CIMOM to create configuration instances for a
 * list of host addresses, or with -t to test connections to them. main builds the tool through the
 * String[] constructor and run(). run() parses the arguments, optionally deletes all
 * TALRANIX_Config instances, then enumerates providers and calls each provider once per host
 * address. It uses one thread per provider unless single-threaded. The handle-based constructor
 * skips argument parsing, and its callers invoke doDiscover directly. The CIMOM handle is kept per
 * thread, so each worker thread opens its own connection on first use.
 */
package com.talranix.wbemext.apps.configAdder;

import com.talranix.wbemext.client.ObjectPathUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * Command-line and embeddable tool that asks every TALRANIX_Provider instance to create (or, with -t,
 * test) configuration instances for each host address, using the given device username and
 * password.
 */
public class ConfigAdder {

    /**
     * Set only by the String[] constructor and read only by parseArguments, which only run()
     * calls.
     */
    String[] args;

    String  username = "guest";
    String  password = "guest";
    boolean verbose = false;
    boolean singleThread = false;
    /**
     * Every non-option argument is appended here, and each provider is asked once per entry, in
     * this order.
     */
    List hostAddresses = new LinkedList();
    private String     hostname       = "rmi://localhost";
    private String     namespace      = "\\root\\cimv2";
    private String     cimUsername    = "guest";
    private String     cimPassword    = "guest";
    /**
     * Holds one CIMOMHandle per thread; getClient creates a CIMClient lazily when the current
     * thread has none, so each provider worker thread connects separately.
     */
    private ThreadLocal cimClient = new ThreadLocal();
    /**
     * Filled by enumerateProviders and drained once by addConfigInstances; doDiscover
     * re-enumerates before each use.
     */
    private Enumeration providers;
    private boolean     enable         = false;
    private boolean     test = false;
    private boolean     expunge;

	public static void main(String args[]) {
	    new ConfigAdder(args).run();
	}
	
	/**
	 * The handle is stored only for the calling thread, so single-threaded mode is forced to keep
	 * every provider call on this thread; new config instances are also enabled.
	 */
	public ConfigAdder(javax.wbem.client.CIMOMHandle client, String hostAddress, String username, String password) {
	    hostAddresses = new ArrayList(1);
	    hostAddresses.add(hostAddress);
	    this.username = username;
	    this.password = password;
	    this.singleThread = true;
	    this.enable = true;
	    this.cimClient.set(client);
	}
	
	/**
	 * Expunge runs before discovery so freshly created instances are not deleted; any failure is
	 * printed and ends the run.
	 */
	private void run() {
	    try {
			parseArguments();
			expungeMaybe();
		    doDiscover();
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
		}
	}

    /**
     * Returns true if any provider reported success for any address; with no addresses no provider
     * is contacted and the result is false.
     */
    public boolean doDiscover() throws CIMException {
        if (hostAddresses.size() > 0) {
            enumerateProviders();
		    return addConfigInstances();
		}
        return false;
    }

    /**
     * Deletes every TALRANIX_Config instance; run() calls this before discovery, so -x with addresses
     * clears old instances first.
     */
    private void expungeMaybe() throws CIMException {
        if (!expunge)
			return;

		Enumeration configs = getClient().enumerateInstanceNames(new CIMObjectPath("TALRANIX_Config"));
		while (configs.hasMoreElements()) {
			CIMObjectPath cop = (CIMObjectPath) configs.nextElement();
			if (verbose) 
				System.err.println("Deleting " + cop);
			getClient().deleteInstance(cop);
		}
    }

    private boolean addConfigInstances() {
        // One-element array so the anonymous Runnables can update the result; a true from any
        // provider is kept because each new result is ORed with the old one.
        final boolean discovered[] = { false };
        final LinkedList threads = new LinkedList();
		while (providers.hasMoreElements()) {
			final CIMObjectPath providerOp = (CIMObjectPath) providers.nextElement();

			Runnable r = new Runnable() {
				public void run() {
					try {
	                    discovered[0] = addConfigInstance(providerOp) || discovered[0];
					} catch (CIMException e) {
					    e.printStackTrace(System.err);
					}
				}
			};
			// With -1 or the embedding constructor each provider runs inline on this thread;
			// otherwise each provider gets its own thread, named after the provider's object name.
			if (singleThread) {
				r.run();
			} else {
			    Thread t = new Thread(r, providerOp.getObjectName());
				threads.add(t);
				t.start();
			}
		}
		// Waits for every started thread before returning so the combined result covers all
		// providers; an interrupted join is printed and that thread is not waited for again.
		while (!threads.isEmpty()) {
			Thread thread = (Thread) threads.remove(0);
			try {
			    System.out.println("Joining thread " + thread);
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        return discovered[0];
    }

    private boolean addConfigInstance(CIMObjectPath providerOp) throws CIMException {
        if (verbose)
            System.out.println(Thread.currentThread().toString() + ": Trying provider: " + providerOp);

        // The call sits before || so every address is still tried after an earlier one has
        // succeeded.
        boolean discovered = false;
        for (Iterator it = this.hostAddresses.iterator(); it.hasNext();) {
            String hostAddress = (String) it.next();
            if (this.test) {
                discovered = testConnection(providerOp, hostAddress) || discovered;
            } else {
                discovered = addConfigInstance(providerOp, hostAddress) || discovered;
            }
		}
        return discovered;
    }
    
    private boolean testConnection(CIMObjectPath providerOp, String hostAddress) throws CIMException {
        if (verbose)
            System.out.println("hostAddress: " + hostAddress);
    
        // Two output slots: index 0 is read as the summary string and index 1 as a Vector of
        // detail lines.
        CIMArgument returnArgs[] = new CIMArgument[2];
        CIMValue returnValue = null;
        try {
            returnValue = getClient().invokeMethod(
                    providerOp,
                    "TestConnection",
                    new CIMArgument[] {
                            new CIMArgument("Address", new CIMValue(hostAddress)),
                            new CIMArgument("Username", new CIMValue(username)),
                            new CIMArgument("Password", new CIMValue(password)) }, returnArgs);
        } catch (CIMException e) {
            // A provider lacking the method (NOT_METHOD_PROVIDER or not supported) is tolerated:
            // returnValue stays null and the result counts as failure; any other error propagates.
            if (!e.getID().equals("NOT_METHOD_PROVIDER") && !e.getID().equals(CIMException.CIM_ERR_NOT_SUPPORTED))
                throw e;
        }

        System.out.println(providerOp.getObjectName() + " returned " + returnValue);
        // A missing or non-string output is reported as "No Summary" rather than failing, since
        // any exception here is caught.
        try {
            String summary = (String) returnArgs[0].getValue().getValue();
            System.out.println("Summary = " + summary);
        } catch (Exception e) {
            System.out.println("No Summary");
        }

        try {
            Vector detail = (Vector) returnArgs[1].getValue().getValue();
            if (detail.size() == 0) {
                System.out.println("No Detail");
            }
            for (int i = 0; i < detail.size(); i++) {
                System.out.println("Detail[" + i + "] = " + detail.get(i));
            }
        } catch (Exception e) {
            System.out.println("No Detail");
        }
        System.out.println("");
        
        // Success means the method returned the unsigned 32-bit value 1; any other value, or a
        // tolerated missing method, gives false.
        return returnValue != null && returnValue.getValue().equals(new UnsignedInt32(1));
    }
    
    private boolean addConfigInstance(CIMObjectPath providerOp, String hostAddress)
            throws CIMException {
        if (verbose)
            System.out.println("hostAddress: " + hostAddress);

        // One output slot, read on success as a Vector of object path strings for the created
        // instances.
        CIMArgument returnArgs[] = new CIMArgument[1];
        CIMValue returnValue = null;
        try {
            returnValue = getClient().invokeMethod(
                    		providerOp,
                    		"CreateConfigInstance",
                    		new CIMArgument[] {
                            		new CIMArgument("HostAddress", new CIMValue(hostAddress)),
                            		new CIMArgument("Username", new CIMValue(username)),
                            		new CIMArgument("Password", new CIMValue(password)) }, returnArgs);
        } catch (CIMException e) {
            if (!e.getID().equals("NOT_METHOD_PROVIDER") && !e.getID().equals(CIMException.CIM_ERR_NOT_SUPPORTED))
                throw e;
        }
		// A null return (tolerated missing method) counts as failure.
		boolean success = returnValue != null;
		if (success) {
		    // The value may arrive as a Boolean or as a string; a string goes through
		    // Boolean.valueOf, so "TRUE" or "true" succeeds and any other text fails.
		    Object successValue = returnValue.getValue();
		    Boolean successBoolean = successValue instanceof String
		    						? Boolean.valueOf(successValue.toString())
		    						: (Boolean) successValue;
		    success = successBoolean.booleanValue();
		}
		if (success) {
			// Each returned path string is parsed; with enable set the instance is switched on
			// before it is fetched and printed.
			Vector cops = (Vector) returnArgs[0].getValue().getValue();
			for (int i = 0; i < cops.size(); i++) {
		        try {
							String copName = (String) cops.elementAt(i);
							CIMObjectPath cop = ObjectPathUtils.makeObjectPath(copName);
		            if (enable)
		            	enableConfigInstance(cop);
		            
					CIMInstance ci = getClient().getInstance(cop, false, false, false, null);
					System.out.println(Thread.currentThread().toString() + ":" + ci.toString());
		        } catch (ParseException e) {
                    // An unparsable path stops the remaining paths for this provider and surfaces
                    // as an invalid-parameter CIMException.
                    throw new CIMException("CIM_ERR_INVALID_PARAMETER", e);
		        }
			}
		} else {
			System.out.println(Thread.currentThread().toString() + ": " + providerOp.getObjectName() + ": failed");
		}
		return success;
    }

	/**
	 * Fetches the instance, sets Enable to true and writes it back naming only Enable as the
	 * property to modify.
	 */
	private void enableConfigInstance(CIMObjectPath cop) throws CIMException {
		CIMInstance ci = getClient().getInstance(cop, false, true, true, null);
		ci.setProperty("Enable", new CIMValue(Boolean.TRUE));
		getClient().setInstance(ci.getObjectPath(), ci, true, new String[] { "Enable" });
	}

    private void enumerateProviders() throws CIMException {
		CIMObjectPath talranixProviderObjectPath = new CIMObjectPath("TALRANIX_Provider");
		providers = getClient().enumerateInstanceNames(talranixProviderObjectPath);
    }
    
    /**
     * Arguments are consumed left to right; -l, -u, -p and -h take the next argument as their
     * value. With no arguments, usage is printed and the process exits.
     */
    private void parseArguments() {
		if (this.args.length == 0)
			usage();

		for (int i = 0; i < this.args.length; ) {
			String arg = this.args[i++];
			if (arg.equals("-x")) {
				this.expunge = true;
			} else if (arg.equals("-l")) {
			    // The first two colon-separated tokens become the CIMOM user and password.
			    String login = this.args[i++];
			    StringTokenizer tok = new StringTokenizer(login, ":");
			    this.cimUsername = tok.nextToken();
			    this.cimPassword = tok.nextToken();
			} else if (arg.equals("-u")) {
				this.username = this.args[i++];
			} else if (arg.equals("-p")) {
				this.password = this.args[i++];
			} else if (arg.equals("-e")) {
				this.enable  = true;
			} else if (arg.equals("-t")) {
				this.test  = true;
			} else if (arg.equals("-v")) {
				this.verbose = true;
			} else if (arg.equals("-1")) {
				this.singleThread = true;
			} else if (arg.equals("-h")) {
				this.hostname  = this.args[i++];
				URL cimomUrl = null;
		        try {
		            // The URL is reduced to scheme, host and explicit port, dropping any path; a
		            // value that is not a URL is kept as typed.
		            cimomUrl = new URL(this.hostname);
			        String protocol = cimomUrl.getProtocol();
			        String port = "";
			        if (cimomUrl.getPort() != -1)
			            port = port + ":" + cimomUrl.getPort();
			        this.hostname = protocol + "://" + cimomUrl.getHost() + port;
		        } catch (MalformedURLException e) {
			    }
			} else {
				// Any other argument, including an unrecognised dash option, is taken as a host
				// address.
				hostAddresses.add(arg);
			}
		}
	}
	
    /**
     * On first use in a thread, connects over cim-rmi to hostname and namespace with the CIMOM
     * credentials.
     */
    private CIMOMHandle getClient() throws CIMException {
        CIMOMHandle client = (CIMOMHandle) this.cimClient.get();
        if (client == null) {
            CIMNameSpace ns = new CIMNameSpace(this.hostname, this.namespace);
            client = new CIMClient(ns, new UserPrincipal(this.cimUsername),
                    new PasswordCredential(this.cimPassword), "cim-rmi");
            this.cimClient.set(client);
        }
        return client;
    }
    
    ConfigAdder(String args[]) {
        this.args = args;
    }
    
	private static void usage() {
		System.out.println(
			"Usage: configAdder [-l CimUsername:CimPassword] [-h hostname-uri] [-v] [-e] [-u username] [-p password] <hostAddress>...");
		System.out.println(
			"       configAdder [-l CimUsername:CimPassword] -x");
		System.out.println("-l: Specifies credentials to login to CIMOM (default is 'talranix:talranix')");
		System.out.println("-h: hostname-uri: e.g. http://hostname:5988");
		System.out.println("-x: Expunge all instances");
		System.out.println("-v: verbose");
		System.out.println("-e: enable new instances");
		System.out.println("-t: test connection");
		System.out.println("-u: username (default is 'guest')");
		System.out.println("-p: password (default is 'guest')");
		System.out.println("-1 (one): single-threaded discovery only");
		System.exit(0);
	}

	
}
