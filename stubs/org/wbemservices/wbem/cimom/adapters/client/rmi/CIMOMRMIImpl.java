/*
 * Stand-in for the WBEM Services RMI protocol adapter
 * (org.wbemservices.wbem.cimom.adapters.client.rmi.CIMOMRMIImpl), a host program no registry
 * serves. startService creates the RMI registry on the port org.wbemservices.wbem.rmiport (5986
 * by default; an existing registry there is reused) and binds this object as CIMOM_1; each call
 * is handed to the CIMOMHandle given to initialize. When org.wbemservices.wbem.cimom.pswdprov
 * names a class, its authenticateUser(String, String) checks every caller.
 */
package org.wbemservices.wbem.cimom.adapters.client.rmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.client.CIMOMHandle;

import org.wbemservices.wbem.cimom.CIMOMServer;

public class CIMOMRMIImpl extends UnicastRemoteObject implements CIMOMRMI {

    private static final long serialVersionUID = 1L;

    public static final String RMIPORT_PROPERTY = "org.wbemservices.wbem.rmiport";

    public static final String PSWDPROV_PROPERTY = "org.wbemservices.wbem.cimom.pswdprov";

    private transient CIMOMHandle handle;

    private transient Registry registry;

    private transient boolean createdRegistry;

    public CIMOMRMIImpl() throws RemoteException {
        super();
    }

    public void initialize(CIMOMServer server, CIMOMHandle handle) {
        this.handle = handle;
    }

    public void startService(CIMInstance adapter) throws RemoteException {
        int port = Integer.parseInt(System.getProperty(RMIPORT_PROPERTY, "5986"));
        try {
            registry = LocateRegistry.createRegistry(port);
            createdRegistry = true;
        } catch (ExportException e) {
            registry = LocateRegistry.getRegistry(port);
        }
        registry.rebind(NAME, this);
    }

    /** Unbinds and unexports this object, and the registry if startService created it. */
    public void stopService() {
        try {
            if (registry != null) {
                registry.unbind(NAME);
            }
        } catch (RemoteException e) {
        } catch (NotBoundException e) {
        }
        try {
            unexportObject(this, true);
        } catch (NoSuchObjectException e) {
        }
        if (createdRegistry) {
            try {
                unexportObject(registry, true);
            } catch (NoSuchObjectException e) {
            }
        }
        registry = null;
        createdRegistry = false;
    }

    public Object[] invoke(String user, String password, String method, Object[] args)
            throws CIMException {
        authenticate(user, password);
        if (handle == null) {
            throw new CIMException(CIMException.CIM_ERR_FAILED, "CIMOM not initialized");
        }
        if (args == null) {
            args = new Object[0];
        }
        Method m = findMethod(method, args.length);
        try {
            Object r = m.invoke(handle, args);
            if (r instanceof Enumeration) {
                Vector v = new Vector();
                for (Enumeration e = (Enumeration) r; e.hasMoreElements();) {
                    v.addElement(e.nextElement());
                }
                r = v;
            }
            return new Object[] { r, args };
        } catch (InvocationTargetException e) {
            throw transportable(e.getCause());
        } catch (IllegalAccessException e) {
            throw transportable(e);
        } catch (IllegalArgumentException e) {
            throw transportable(e);
        }
    }

    private static Method findMethod(String name, int argCount) throws CIMException {
        if (!name.equals("close") && !name.endsWith("CIMListener")
                && !name.equals("getIndicationHandler")) {
            Method[] ms = CIMOMHandle.class.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == argCount) {
                    return ms[i];
                }
            }
        }
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, name);
    }

    private static void authenticate(String user, String password) throws CIMException {
        String provider = System.getProperty(PSWDPROV_PROPERTY);
        if (provider == null) {
            return;
        }
        boolean ok;
        try {
            Object p = Class.forName(provider).getDeclaredConstructor().newInstance();
            Method m = p.getClass().getMethod("authenticateUser", new Class[] { String.class, String.class });
            ok = Boolean.TRUE.equals(m.invoke(p, new Object[] { user, password }));
        } catch (Exception e) {
            throw new CIMException(CIMException.CIM_ERR_FAILED, "Password provider " + provider + ": " + e);
        }
        if (!ok) {
            throw new CIMException(CIMException.CIM_ERR_ACCESS_DENIED, "Login refused for user " + user);
        }
    }

    /** The exception as a CIMException that RMI can carry back. */
    private static CIMException transportable(Throwable t) {
        CIMException ce = t instanceof CIMException ? (CIMException) t
                : new CIMException(CIMException.CIM_ERR_FAILED, String.valueOf(t));
        try {
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ce);
            return ce;
        } catch (IOException e) {
            return new CIMException(ce.getID(), ce.getDescription());
        }
    }
}
