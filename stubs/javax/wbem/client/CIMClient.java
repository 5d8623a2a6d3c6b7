/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A client connection to a CIM object manager.
 * <p>
 * Protocol "cim-xml" (any case): CIM operations over HTTP (DMTF DSP0200/DSP0201), POSTed to
 * {@code scheme://host:port/cimom} (port 5988 for http, 5989 for https when none is given) with
 * BASIC authentication. The namespace of a request is the path's namespace, or the connection's
 * when the path has none ("root/cimv2" when neither has one); "\" and "/" both separate its parts.
 * A path with keys is sent as INSTANCENAME, one without as CLASSNAME. Paths coming back get the
 * request's namespace when the reply names none. CIM errors come back as CIMException with the
 * DSP0200 ID (CIM_ERR_NOT_FOUND...) and the server's description; HTTP 401 as
 * CIM_ERR_ACCESS_DENIED; a failed connection or an unreadable reply as "XMLERROR" with the cause
 * as parameter. Namespaces are the instances of __NAMESPACE. The system property wbem.debug.xml
 * above 0 prints requests and replies to stderr.
 * <p>
 * Protocol "cim-rmi": every operation goes to the server's RMI adapter through RmiCimomHandle
 * (transport failures as "RMIERROR"); indications still come in through the HTTP listener.
 * <p>
 * Indications: addCIMListener starts a small HTTP listener (all interfaces, a free port) that
 * takes CIM-XML export requests (ExportIndication) and hands each indication to the listeners.
 */
public class CIMClient implements CIMOMHandle {

    public static final String CIM_XML = "cim-xml";
    public static final String CIM_RMI = "cim-rmi";

    /** Class of the listener destination instance that getIndicationListener describes. */
    public static final String LISTENER_DESTINATION_CLASS = "CIM_ListenerDestinationCIMXML";

    private static final String DEFAULT_NAMESPACE = "root/cimv2";

    private final CIMNameSpace nameSpace;
    private final String user;
    private final String password;
    private final String protocol;
    private final URL url;
    /** The cim-rmi connection, null for cim-xml. */
    private final CIMOMHandle rmi;
    private final CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
    private int messageId = 1000;
    private final Vector listeners = new Vector();
    private IndicationServer indicationServer;

    public CIMClient(CIMNameSpace nameSpace, Principal principal, Object credential)
            throws CIMException {
        this(nameSpace, principal, credential,
                "rmi".equalsIgnoreCase(nameSpace.getScheme()) ? CIM_RMI : CIM_XML);
    }

    public CIMClient(CIMNameSpace nameSpace, Principal principal, Object credential,
            String protocol) throws CIMException {
        this.nameSpace = nameSpace;
        this.user = principal == null ? "" : principal.getName();
        this.password = credential instanceof PasswordCredential
                ? ((PasswordCredential) credential).getUserPassword()
                : credential == null ? "" : credential.toString();
        this.protocol = protocol == null ? CIM_XML : protocol.toLowerCase();
        if (this.protocol.equals(CIM_RMI)) {
            rmi = new RmiCimomHandle(nameSpace, user, password);
            url = null;
            return;
        }
        rmi = null;
        if (!this.protocol.equals(CIM_XML)) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Unknown protocol " + protocol);
        }
        boolean https = "https".equalsIgnoreCase(nameSpace.getScheme());
        String port = nameSpace.getPort() != null ? nameSpace.getPort() : https ? "5989" : "5988";
        String host = nameSpace.getHost();
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        try {
            url = new URL(https ? "https" : "http", host, Integer.parseInt(port), "/cimom");
        } catch (IOException e) {
            throw new CIMException("XMLERROR", e);
        } catch (NumberFormatException e) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "Bad port " + port);
        }
        checkConnection();
    }

    /** A GET with the credentials: unreachable ⇒ XMLERROR, refused credentials ⇒ CIM_ERR_ACCESS_DENIED. */
    private void checkConnection() throws CIMException {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Authorization", authorization());
            c.setConnectTimeout(30000);
            int code = c.getResponseCode();
            drain(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new CIMException(CIMException.CIM_ERR_ACCESS_DENIED, "Login refused for user " + user);
            }
        } catch (IOException e) {
            throw new CIMException("XMLERROR", e);
        }
    }

    private static void drain(InputStream in) throws IOException {
        if (in != null) {
            try {
                in.readAllBytes();
            } finally {
                in.close();
            }
        }
    }

    private String authorization() {
        return "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        return "CIMClient(" + protocol + ", " + (url != null ? url.toString() : nameSpace.toString()) + ", " + user + ")";
    }

    // ---------------------------------------------------------------- transport

    private static int debugLevel() {
        try {
            return Integer.parseInt(System.getProperty("wbem.debug.xml", "0").trim());
        } catch (NumberFormatException e) {
            return "true".equalsIgnoreCase(System.getProperty("wbem.debug.xml")) ? 1 : 0;
        }
    }

    static SAXBuilder newBuilder() {
        SAXBuilder b = new SAXBuilder(false);
        b.setFeature("http://xml.org/sax/features/external-general-entities", false);
        b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        b.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return b;
    }

    private synchronized String nextMessageId() {
        return String.valueOf(++messageId);
    }

    /** Percent-escapes what an HTTP header cannot carry. */
    private static String headerText(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c < 0x20 || c > 0x7e || c == '%') {
                sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** POSTs a request and returns the (I)METHODRESPONSE element, throwing its ERROR. */
    private Element send(Element call, String cimMethod, String cimObject) throws CIMException {
        Element msg = new Element("MESSAGE").setAttribute("ID", nextMessageId())
                .setAttribute("PROTOCOLVERSION", "1.0");
        msg.addContent(new Element("SIMPLEREQ").addContent(call));
        Element cim = new Element("CIM").setAttribute("CIMVERSION", "2.0")
                .setAttribute("DTDVERSION", "2.0").addContent(msg);
        Format f = Format.getRawFormat().setEncoding("utf-8");
        String text = new XMLOutputter(f).outputString(new Document(cim));
        if (debugLevel() > 0) {
            System.err.println("CIM-XML request to " + url + ":\n" + text);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] reply;
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setConnectTimeout(30000);
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
            c.setRequestProperty("CIMOperation", "MethodCall");
            c.setRequestProperty("CIMMethod", headerText(cimMethod));
            c.setRequestProperty("CIMObject", headerText(cimObject));
            c.setRequestProperty("Authorization", authorization());
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                drain(c.getErrorStream());
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new CIMException(CIMException.CIM_ERR_ACCESS_DENIED,
                            "Login refused for user " + user);
                }
                String why = c.getHeaderField("CIMError");
                throw new CIMException(CIMException.CIM_ERR_FAILED, "HTTP " + code + " "
                        + c.getResponseMessage() + (why == null ? "" : " (" + why + ")"));
            }
            InputStream in = c.getInputStream();
            reply = in.readAllBytes();
            in.close();
        } catch (IOException e) {
            throw new CIMException("XMLERROR", e);
        }
        if (debugLevel() > 0) {
            System.err.println("CIM-XML reply:\n" + new String(reply, StandardCharsets.UTF_8));
        }
        Element root;
        try {
            root = newBuilder().build(new ByteArrayInputStream(reply)).getRootElement();
        } catch (JDOMException e) {
            throw new CIMException("XMLERROR", e);
        } catch (IOException e) {
            throw new CIMException("XMLERROR", e);
        }
        Element rsp = root.getChild("MESSAGE");
        rsp = rsp == null ? null : rsp.getChild("SIMPLERSP");
        if (rsp == null || rsp.getChildren().isEmpty()) {
            throw new CIMException("XMLERROR", "No SIMPLERSP in the reply");
        }
        Element response = (Element) rsp.getChildren().get(0);
        Element error = response.getChild("ERROR");
        if (error != null) {
            int code;
            try {
                code = Integer.parseInt(error.getAttributeValue("CODE", "1").trim());
            } catch (NumberFormatException e) {
                code = 1;
            }
            String description = error.getAttributeValue("DESCRIPTION");
            String id = CIMException.getIdForCode(code);
            throw description == null ? new CIMException(id) : new CIMException(id, description);
        }
        return response;
    }

    /** The namespace a path is handled in: its own, else the connection's, as "a/b". */
    private String nameSpaceOf(CIMObjectPath op) {
        String ns = op == null ? "" : op.getNameSpace();
        if (ns == null || ns.length() == 0) {
            ns = nameSpace.getNameSpace();
        }
        return normal(ns);
    }

    /** "a/b" from "\a\b", "/a/b/"...; "root/cimv2" for an empty namespace. */
    static String normal(String ns) {
        String s = ns == null ? "" : ns.replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.length() == 0 ? DEFAULT_NAMESPACE : s;
    }

    /** Runs an intrinsic method; returns the children of IRETURNVALUE (empty when none). */
    private List intrinsic(String method, String ns, Element[] params) throws CIMException {
        Element call = new Element("IMETHODCALL").setAttribute("NAME", method);
        call.addContent(xml.localNameSpacePath(ns));
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                call.addContent(params[i]);
            }
        }
        Element response = send(call, method, ns);
        Element ret = response.getChild("IRETURNVALUE");
        return ret == null ? new Vector() : ret.getChildren();
    }

    private Enumeration objects(String method, String ns, Element[] params) throws CIMException {
        List l = intrinsic(method, ns, params);
        Vector v = new Vector(l.size());
        for (Iterator it = l.iterator(); it.hasNext();) {
            v.addElement(xml.readObject((Element) it.next(), ns));
        }
        return v.elements();
    }

    private static Element param(String name, Element content) {
        Element p = new Element("IPARAMVALUE").setAttribute("NAME", name);
        return content == null ? p : p.addContent(content);
    }

    private static Element bool(String name, boolean b) {
        return param(name, new Element("VALUE").setText(b ? "true" : "false"));
    }

    /** A string parameter; none for null. */
    private static Element string(String name, String s) {
        return s == null ? null : param(name, new Element("VALUE").setText(s));
    }

    /** A class name parameter; none for null or "". */
    private Element classParam(String name, String className) {
        return className == null || className.length() == 0 ? null : param(name, xml.className(className));
    }

    private static Element propertyList(String[] props) {
        if (props == null) {
            return null;
        }
        Element a = new Element("VALUE.ARRAY");
        for (int i = 0; i < props.length; i++) {
            a.addContent(new Element("VALUE").setText(props[i]));
        }
        return param("PropertyList", a);
    }

    /** INSTANCENAME for a path with keys, CLASSNAME for one without. */
    private Element nameParam(String name, CIMObjectPath op) {
        return param(name, op.getKeys().isEmpty() ? xml.className(op.getObjectName())
                : xml.instanceName(op));
    }

    /** A copy of a path with the namespace it was handled in. */
    static CIMObjectPath withNameSpace(CIMObjectPath op, String ns) {
        CIMObjectPath p = new CIMObjectPath(op.getObjectName(), ns);
        p.setKeys(new Vector(op.getKeys()));
        return p;
    }

    // ---------------------------------------------------------------- operations

    public void close() throws CIMException {
        if (rmi != null) {
            rmi.close();
        }
        synchronized (listeners) {
            listeners.removeAllElements();
            stopIndicationServer();
        }
    }

    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        if (rmi != null) {
            rmi.createNameSpace(ns);
            return;
        }
        CIMInstance ci = new CIMInstance("__NAMESPACE");
        ci.setProperty("Name", new CIMValue(normal(ns.getNameSpace())));
        intrinsic("CreateInstance", nameSpaceOf(null), new Element[] { param("NewInstance", xml.instance(ci)) });
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        if (rmi != null) {
            rmi.deleteNameSpace(ns);
            return;
        }
        CIMObjectPath op = new CIMObjectPath("__NAMESPACE");
        op.addKey("Name", new CIMValue(normal(ns.getNameSpace())));
        deleteInstance(op);
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            rmi.deleteClass(path);
            return;
        }
        intrinsic("DeleteClass", nameSpaceOf(path), new Element[] { classParam("ClassName", path.getObjectName()) });
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            rmi.deleteInstance(path);
            return;
        }
        intrinsic("DeleteInstance", nameSpaceOf(path), new Element[] { param("InstanceName", xml.instanceName(path)) });
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            rmi.deleteQualifierType(path);
            return;
        }
        intrinsic("DeleteQualifier", nameSpaceOf(path), new Element[] { string("QualifierName", path.getObjectName()) });
    }

    /**
     * The namespaces below the one named by the path's object name (else its namespace, else the
     * connection's): the children, or with deep all descendants. Each comes back as a path whose
     * object name is the namespace name.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        if (rmi != null) {
            return rmi.enumNameSpace(path, deep);
        }
        String parent = path.getObjectName() != null && path.getObjectName().length() > 0
                ? normal(path.getObjectName()) : nameSpaceOf(path);
        Vector v = new Vector();
        for (Enumeration e = enumerateInstanceNames(new CIMObjectPath("__NAMESPACE", parent)); e.hasMoreElements();) {
            CIMObjectPath op = (CIMObjectPath) e.nextElement();
            CIMProperty key = op.getKey("Name");
            if (key == null || key.getValue() == null || key.getValue().getValue() == null) {
                continue;
            }
            String name = normal(key.getValue().getValue().toString());
            if (name.length() > parent.length() + 1
                    && name.substring(0, parent.length() + 1).equalsIgnoreCase(parent + "/")
                    && (deep || name.indexOf('/', parent.length() + 1) < 0)) {
                v.addElement(new CIMObjectPath(name));
            }
        }
        return v.elements();
    }

    public Enumeration enumerateClassNames(CIMObjectPath path) throws CIMException {
        return enumerateClassNames(path, false);
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        if (rmi != null) {
            return rmi.enumerateClassNames(path, deep);
        }
        return objects("EnumerateClassNames", nameSpaceOf(path), new Element[] {
                classParam("ClassName", path.getObjectName()), bool("DeepInheritance", deep) });
    }

    public Enumeration enumerateClasses(CIMObjectPath path) throws CIMException {
        return enumerateClasses(path, false);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep) throws CIMException {
        return enumerateClasses(path, deep, true, true, false);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {
        if (rmi != null) {
            return rmi.enumerateClasses(path, deep, localOnly, includeQualifiers, includeClassOrigin);
        }
        return objects("EnumerateClasses", nameSpaceOf(path), new Element[] {
                classParam("ClassName", path.getObjectName()), bool("DeepInheritance", deep),
                bool("LocalOnly", localOnly), bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin) });
    }

    public Enumeration enumerateInstances(CIMObjectPath path) throws CIMException {
        return enumerateInstances(path, true, false, false, false, null);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        if (rmi != null) {
            return rmi.enumerateInstances(path, deep, localOnly, includeQualifiers, includeClassOrigin, propertyList);
        }
        return objects("EnumerateInstances", nameSpaceOf(path), new Element[] {
                classParam("ClassName", path.getObjectName()), bool("LocalOnly", localOnly),
                bool("DeepInheritance", deep), bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin), propertyList(propertyList) });
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            return rmi.enumerateInstanceNames(path);
        }
        return objects("EnumerateInstanceNames", nameSpaceOf(path), new Element[] {
                classParam("ClassName", path.getObjectName()) });
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            return rmi.enumQualifierTypes(path);
        }
        return objects("EnumerateQualifiers", nameSpaceOf(path), new Element[0]);
    }

    /**
     * Runs an extrinsic method. Output parameters fill outArgs: the slot of the same name, else
     * the first empty (null) slot.
     */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException {
        if (rmi != null) {
            return rmi.invokeMethod(path, methodName, inArgs, outArgs);
        }
        String ns = nameSpaceOf(path);
        boolean inst = !path.getKeys().isEmpty();
        Element target = new Element(inst ? "LOCALINSTANCEPATH" : "LOCALCLASSPATH");
        target.addContent(xml.localNameSpacePath(ns));
        target.addContent(inst ? xml.instanceName(path) : xml.className(path.getObjectName()));
        Element call = new Element("METHODCALL").setAttribute("NAME", methodName).addContent(target);
        for (int i = 0; inArgs != null && i < inArgs.length; i++) {
            if (inArgs[i] == null) {
                continue;
            }
            Element pv = new Element("PARAMVALUE").setAttribute("NAME", inArgs[i].getName());
            CIMValue v = inArgs[i].getValue();
            if (v != null && v.getType() != null && v.getType().getType() != CIMDataType.NULL) {
                pv.setAttribute("PARAMTYPE", xml.typeName(v.getType()));
            }
            Element ve = xml.value(v);
            if (ve != null) {
                pv.addContent(ve);
            }
            call.addContent(pv);
        }
        Element response = send(call, methodName, ns + ":" + withNameSpace(path, "").toString());
        CIMValue result = null;
        Element ret = response.getChild("RETURNVALUE");
        if (ret != null) {
            result = xml.readValue(xml.valueChild(ret),
                    CIMDataType.getType(ret.getAttributeValue("PARAMTYPE"), false), ns);
        }
        for (Iterator it = response.getChildren("PARAMVALUE").iterator(); it.hasNext();) {
            Element pv = (Element) it.next();
            String name = pv.getAttributeValue("NAME");
            CIMValue v = xml.readValue(xml.valueChild(pv),
                    CIMDataType.getType(pv.getAttributeValue("PARAMTYPE"), false), ns);
            setOutArg(outArgs, name, v);
        }
        return result;
    }

    private static void setOutArg(CIMArgument[] outArgs, String name, CIMValue v) {
        if (outArgs == null) {
            return;
        }
        for (int i = 0; i < outArgs.length; i++) {
            if (outArgs[i] != null && name.equalsIgnoreCase(outArgs[i].getName())) {
                outArgs[i].setValue(v);
                return;
            }
        }
        for (int i = 0; i < outArgs.length; i++) {
            if (outArgs[i] == null) {
                outArgs[i] = new CIMArgument(name, v);
                return;
            }
        }
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        if (rmi != null) {
            return rmi.getQualifierType(path);
        }
        List l = intrinsic("GetQualifier", nameSpaceOf(path), new Element[] {
                string("QualifierName", path.getObjectName()) });
        if (l.isEmpty()) {
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, path.getObjectName());
        }
        return xml.readQualifierDeclaration((Element) l.get(0));
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        if (rmi != null) {
            rmi.setQualifierType(path, qt);
            return;
        }
        intrinsic("SetQualifier", nameSpaceOf(path), new Element[] {
                param("QualifierDeclaration", xml.qualifierDeclaration(qt)) });
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        if (rmi != null) {
            rmi.createQualifierType(path, qt);
            return;
        }
        setQualifierType(path, qt);
    }

    public CIMClass getClass(CIMObjectPath path) throws CIMException {
        return getClass(path, true);
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        return getClass(path, localOnly, true, false, null);
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        if (rmi != null) {
            return rmi.getClass(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
        }
        List l = intrinsic("GetClass", nameSpaceOf(path), new Element[] {
                classParam("ClassName", path.getObjectName()), bool("LocalOnly", localOnly),
                bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin), propertyList(propertyList) });
        if (l.isEmpty()) {
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, path.getObjectName());
        }
        return xml.readClass((Element) l.get(0));
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        if (rmi != null) {
            return rmi.getInstance(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
        }
        String ns = nameSpaceOf(path);
        List l = intrinsic("GetInstance", ns, new Element[] {
                param("InstanceName", xml.instanceName(path)), bool("LocalOnly", localOnly),
                bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin), propertyList(propertyList) });
        if (l.isEmpty()) {
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, path.toString());
        }
        Object o = xml.readObject((Element) l.get(0), ns);
        if (!(o instanceof CIMInstance)) {
            throw new CIMException("XMLERROR", "No INSTANCE in the GetInstance reply");
        }
        CIMInstance ci = (CIMInstance) o;
        ci.setObjectPath(withNameSpace(path, ns));
        return ci;
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        if (rmi != null) {
            rmi.setClass(path, cc);
            return;
        }
        intrinsic("ModifyClass", nameSpaceOf(path), new Element[] { param("ModifiedClass", xml.classElement(cc)) });
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        if (rmi != null) {
            rmi.createClass(path, cc);
            return;
        }
        intrinsic("CreateClass", nameSpaceOf(path), new Element[] { param("NewClass", xml.classElement(cc)) });
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        if (rmi != null) {
            rmi.setInstance(path, ci);
            return;
        }
        setInstance(path, ci, false, null);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException {
        if (rmi != null) {
            rmi.setInstance(path, ci, includeQualifiers, propertyList);
            return;
        }
        Element named = new Element("VALUE.NAMEDINSTANCE");
        named.addContent(xml.instanceName(path)).addContent(xml.instance(ci));
        intrinsic("ModifyInstance", nameSpaceOf(path), new Element[] {
                param("ModifiedInstance", named), bool("IncludeQualifiers", includeQualifiers),
                propertyList(propertyList) });
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        if (rmi != null) {
            return rmi.createInstance(path, ci);
        }
        String ns = nameSpaceOf(path);
        List l = intrinsic("CreateInstance", ns, new Element[] { param("NewInstance", xml.instance(ci)) });
        if (l.isEmpty()) {
            return null;
        }
        return xml.readPath((Element) l.get(0), ns);
    }

    /** Read through GetInstance with a PropertyList of the one property (the server has no GetProperty). */
    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        if (rmi != null) {
            return rmi.getProperty(path, propertyName);
        }
        CIMInstance ci = getInstance(path, false, false, false, new String[] { propertyName });
        CIMProperty p = ci.getProperty(propertyName);
        if (p == null) {
            throw new CIMException(CIMException.CIM_ERR_NO_SUCH_PROPERTY, propertyName);
        }
        return p.getValue() != null ? p.getValue() : new CIMValue(null, p.getType());
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue value)
            throws CIMException {
        if (rmi != null) {
            rmi.setProperty(path, propertyName, value);
            return;
        }
        Element v = xml.value(value);
        intrinsic("SetProperty", nameSpaceOf(path), new Element[] {
                param("InstanceName", xml.instanceName(path)), string("PropertyName", propertyName),
                v == null ? null : param("NewValue", v) });
    }

    public void setProperty(CIMObjectPath path, String propertyName) throws CIMException {
        if (rmi != null) {
            rmi.setProperty(path, propertyName);
            return;
        }
        setProperty(path, propertyName, null);
    }

    public Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage)
            throws CIMException {
        if (rmi != null) {
            return rmi.execQuery(path, query, queryLanguage);
        }
        return objects("ExecQuery", nameSpaceOf(path), new Element[] {
                string("QueryLanguage", queryLanguage), string("Query", query) });
    }

    public Enumeration associators(CIMObjectPath objectName) throws CIMException {
        return associators(objectName, null, null, null, null, false, false, null);
    }

    public Enumeration associators(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        if (rmi != null) {
            return rmi.associators(objectName, assocClass, resultClass, role, resultRole, includeQualifiers, includeClassOrigin, propertyList);
        }
        return objects("Associators", nameSpaceOf(objectName), new Element[] {
                nameParam("ObjectName", objectName), classParam("AssocClass", assocClass),
                classParam("ResultClass", resultClass), string("Role", role),
                string("ResultRole", resultRole), bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin), propertyList(propertyList) });
    }

    public Enumeration associatorNames(CIMObjectPath objectName) throws CIMException {
        return associatorNames(objectName, null, null, null, null);
    }

    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole) throws CIMException {
        if (rmi != null) {
            return rmi.associatorNames(objectName, assocClass, resultClass, role, resultRole);
        }
        return objects("AssociatorNames", nameSpaceOf(objectName), new Element[] {
                nameParam("ObjectName", objectName), classParam("AssocClass", assocClass),
                classParam("ResultClass", resultClass), string("Role", role),
                string("ResultRole", resultRole) });
    }

    public Enumeration references(CIMObjectPath objectName) throws CIMException {
        return references(objectName, null, null, false, false, null);
    }

    public Enumeration references(CIMObjectPath objectName, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        if (rmi != null) {
            return rmi.references(objectName, resultClass, role, includeQualifiers, includeClassOrigin, propertyList);
        }
        return objects("References", nameSpaceOf(objectName), new Element[] {
                nameParam("ObjectName", objectName), classParam("ResultClass", resultClass),
                string("Role", role), bool("IncludeQualifiers", includeQualifiers),
                bool("IncludeClassOrigin", includeClassOrigin), propertyList(propertyList) });
    }

    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException {
        return referenceNames(objectName, null, null);
    }

    public Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role)
            throws CIMException {
        if (rmi != null) {
            return rmi.referenceNames(objectName, resultClass, role);
        }
        return objects("ReferenceNames", nameSpaceOf(objectName), new Element[] {
                nameParam("ObjectName", objectName), classParam("ResultClass", resultClass),
                string("Role", role) });
    }

    public BatchResult performBatchOperations(BatchHandle bh) throws CIMException {
        if (rmi != null) {
            return rmi.performBatchOperations(bh);
        }
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Batch operations");
    }

    // ---------------------------------------------------------------- indications

    public void addCIMListener(CIMListener l) throws CIMException {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.addElement(l);
            }
            startIndicationServer();
        }
    }

    public void removeCIMListener(CIMListener l) throws CIMException {
        synchronized (listeners) {
            listeners.removeElement(l);
            if (listeners.isEmpty()) {
                stopIndicationServer();
            }
        }
    }

    /** Same as getIndicationListener. */
    public CIMInstance getIndicationHandler(CIMListener l) throws CIMException {
        return getIndicationListener(l);
    }

    /**
     * The listener destination (class CIM_ListenerDestinationCIMXML, path in the connection's
     * namespace) whose Destination is the URL of this client's indication listener, which is
     * started if need be; a given listener is added first.
     */
    public CIMInstance getIndicationListener(CIMListener l) throws CIMException {
        synchronized (listeners) {
            if (l != null && !listeners.contains(l)) {
                listeners.addElement(l);
            }
            startIndicationServer();
        }
        CIMInstance ci = new CIMInstance(LISTENER_DESTINATION_CLASS);
        ci.setProperty("Destination", new CIMValue(indicationServer.getDestination()));
        ci.setObjectPath(new CIMObjectPath(LISTENER_DESTINATION_CLASS, nameSpaceOf(null)));
        return ci;
    }

    private void startIndicationServer() throws CIMException {
        if (indicationServer == null) {
            try {
                indicationServer = new IndicationServer();
            } catch (IOException e) {
                throw new CIMException(CIMException.CIM_ERR_FAILED, e);
            }
        }
    }

    private void stopIndicationServer() {
        if (indicationServer != null) {
            indicationServer.close();
            indicationServer = null;
        }
    }

    private void deliver(CIMInstance indication) {
        Object[] ls;
        synchronized (listeners) {
            ls = listeners.toArray();
        }
        for (int i = 0; i < ls.length; i++) {
            try {
                ((CIMListener) ls[i]).indicationOccured(new CIMEvent(this, indication));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads the indication out of an export request body; null if it holds none. */
    CIMInstance readExport(byte[] body) throws CIMException {
        Element root;
        try {
            root = newBuilder().build(new ByteArrayInputStream(body)).getRootElement();
        } catch (JDOMException e) {
            throw new CIMException("XMLERROR", e);
        } catch (IOException e) {
            throw new CIMException("XMLERROR", e);
        }
        Element e = root.getChild("MESSAGE");
        e = e == null ? null : e.getChild("SIMPLEEXPREQ");
        e = e == null ? null : e.getChild("EXPMETHODCALL");
        if (e == null) {
            return null;
        }
        for (Iterator it = e.getChildren("EXPPARAMVALUE").iterator(); it.hasNext();) {
            Element pv = (Element) it.next();
            Element inst = pv.getChild("INSTANCE");
            if (inst != null) {
                return xml.readInstance(inst, nameSpaceOf(null));
            }
        }
        return null;
    }

    /** A one-thread HTTP listener for CIM-XML export requests (daemon thread). */
    private class IndicationServer implements Runnable {
        private final ServerSocket server;
        private final Thread thread;

        IndicationServer() throws IOException {
            server = new ServerSocket();
            server.bind(new InetSocketAddress(0));
            thread = new Thread(this, "CIMClient indication listener :" + server.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }

        /** http://address:port/ with the local address that reaches the server's host. */
        String getDestination() {
            String address;
            try (DatagramSocket d = new DatagramSocket()) {
                String host = url != null ? url.getHost() : nameSpace.getHost();
                d.connect(InetAddress.getByName(host.replace("[", "").replace("]", "")), 9);
                InetAddress a = d.getLocalAddress();
                address = a == null || a.isAnyLocalAddress() ? "127.0.0.1" : a.getHostAddress();
            } catch (IOException e) {
                address = "127.0.0.1";
            }
            if (address.indexOf(':') >= 0) {
                address = "[" + address + "]";
            }
            return "http://" + address + ":" + server.getLocalPort() + "/";
        }

        void close() {
            try {
                server.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        public void run() {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(30000);
                    handle(s);
                } catch (IOException e) {
                    // a broken request or the listener closed
                }
            }
        }

        private void handle(Socket s) throws IOException {
            InputStream in = s.getInputStream();
            int length = -1;
            String line;
            boolean first = true;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (!first && colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
                first = false;
            }
            byte[] body = length >= 0 ? in.readNBytes(length) : in.readAllBytes();
            String status = "200 OK";
            String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
                    + "<MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.0\"><SIMPLEEXPRSP>"
                    + "<EXPMETHODRESPONSE NAME=\"ExportIndication\"><IRETURNVALUE/></EXPMETHODRESPONSE>"
                    + "</SIMPLEEXPRSP></MESSAGE></CIM>\n";
            try {
                CIMInstance indication = readExport(body);
                if (indication == null) {
                    status = "400 Bad Request";
                } else {
                    deliver(indication);
                }
            } catch (CIMException e) {
                status = "400 Bad Request";
            }
            byte[] rb = reply.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/xml; charset=utf-8\r\n"
                    + "CIMExport: MethodResponse\r\nContent-Length: " + rb.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(rb);
            try {
                s.getOutputStream().write(out.toByteArray());
                s.getOutputStream().flush();
            } catch (IOException e) {
                // the sender does not wait for the answer
            }
        }

        private String readLine(InputStream in) throws IOException {
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return c < 0 && sb.length() == 0 ? null : sb.toString();
        }
    }
}
