/*
 * Serves CIM-XML operation requests read from a stream. process parses the body with JDOM.
 * processRoot, processMessage and processSimpleRequest then walk the CIM, MESSAGE and SIMPLEREQ
 * elements and check the caller with the shared authorizer. An IMETHODCALL goes to
 * processIntrinsicMethod and a METHODCALL to processMethod. Each handler resolves classes or
 * instances in a namespace and writes its reply through CxToXml onto the Response, calling
 * response.ok() before it opens a writer. Exceptions from the handlers are turned into numeric CIM
 * status codes by handleException and written by error or error_MethodCall, and process closes the
 * reader and then the response at the end.
 */
package com.talranix.cxws.wbem.http;

import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.Provider;
import com.talranix.cxws.authorization.AuthorizationFactory;
import com.talranix.cxws.authorization.Authorizer;
import com.talranix.cxws.context.CimomContext;
import com.talranix.cxws.eventlogging.EventlogFactory;
import com.talranix.cxws.eventlogging.Eventlogger;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.InvalidParameterException;
import com.talranix.cxws.exceptions.MethodNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderSpecificException;
import com.talranix.cxws.providers.reflection.NamespaceProvider;
import com.talranix.cxws.utils.DumpClassLoader;
import com.talranix.cxws.wbem.CxToXml;
import com.talranix.cxws.wbem.FromXml;
import com.talranix.cxws.wbem.XmlConstants;
import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Has no instance state: every member is static, and a request enters through process, with
 * callers supplying their own Response implementation.
 */
public class WbemHttp implements XmlConstants
{

	/**
	 * The logger is named after WbemHttpServlet, so trace output from this class appears under
	 * that servlet's category.
	 */
	protected static TalraNixLogger logger = TalraNixLogger.getLogger(WbemHttpServlet.class.getName());
	/**
	 * Created once when the class loads and shared by all requests; processSimpleRequest asks it
	 * whether a user may run a named operation before any dispatch happens.
	 */
	public static Authorizer authority = AuthorizationFactory.createFactory().makeAuthorizer(); 
	/**
	 * Shared event log that receives one entry for each access denial in processSimpleRequest.
	 */
	public static Eventlogger eventLogger = EventlogFactory.createFactory().makeEventlogger(); 
	/**
	 * Used by createInstance for the synthesized namespace class; the other handlers compare
	 * against the same literal text directly.
	 */
	private static final String __NAMESPACE = "__NAMESPACE";
	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property of that
	 * name is set to "true", ignoring case.
	 */
	private static boolean debugging = Boolean.getBoolean("com.talranix.cxws.wbem.http.debugging");
	
	/**
	 * Handles one request body. host is the raw Host value, and only the text before the first
	 * colon is kept, so "server:5988" becomes "server", while a null host stays null; the result
	 * is handed to every CxToXml writer.
	 */
	static void process(Reader reader, Response response, String host) throws IOException 
    {
        String hostName = host==null? null : host.split(":")[0];
        
        try 
        {
			// The argument false turns off DTD validation; the two feature settings that follow
			// stop external entities from being loaded.
			SAXBuilder builder = new SAXBuilder(false);
			// request bodies come from the network: do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Only the root element is passed on; everything else in the request is reached
			// through its children.
			Element req = builder.build(reader).getRootElement();
			processRoot(req, response, hostName);
			
		} 
        catch (NoClassDefFoundError e ) {
        	// A missing class is logged, printed and described through DumpClassLoader; this
        	// branch does not call ok or fail, and the finally block still closes both streams.
        	logger.getLogger().warn("Unexpected exception:", e);
        	e.printStackTrace();
        	DumpClassLoader.describe(WbemHttp.class.getClass(), e);
        }
        catch (JDOMException e) {
			// A body that is not well-formed XML fails the response with no message text.
			response.fail(null);
		} catch (IOException e) {
			// Read errors fail the response with the exception's text.
			response.fail(e.toString());
		} catch (Throwable e) {
			// Any other throwable is answered with an ok status and the exception text as the
			// body, after a warning is logged.
			logger.getLogger().warn("Unexpected exception:", e);
			response.ok();
			response.getWriter().println("Unexpected exception: " + e);
		} finally {
			// The nested finally makes sure the response is closed even when closing the reader
			// throws.
			try {
				reader.close();
			} finally {
				response.close();
			}
		}
	}


	/**
	 * Logs the full request at trace level, then requires a root named CIM. JDOM's getChild
	 * returns null when there is no MESSAGE child, so processMessage then throws on getName, and
	 * process catches that in its Throwable branch.
	 */
	static void processRoot(Element root, Response response, String host) {
		XMLOutputter o = new XMLOutputter();
		// The XMLOutputter serializes the whole request even when trace output is off, because the
		// string is built before trace2 is called.
		logger.trace2("XML Request:"+o.outputString(root));
		if (root.getName().equals("CIM"))
			processMessage(root.getChild("MESSAGE"), response, host);
		else
			response.fail("Missing CIM element");
	}


	/**
	 * Passes the message ID attribute on so every reply can echo it; ID is null when the attribute
	 * is missing.
	 */
	static void processMessage(Element msg, Response response, String host) {
		if (msg.getName().equals("MESSAGE"))
			processSimpleRequest(msg.getChild("SIMPLEREQ"), msg.getAttributeValue("ID"), response, host);
		else
			response.fail("Missing MESSAGE element");
	}
	
	/**
	 * Chooses between an intrinsic and an extrinsic call and checks authorization before either
	 * one runs; the user name comes from the per-thread CimomContext, not from the XML.
	 */
	static void processSimpleRequest(Element req, String msgId, Response response, String host) {
		// The assert runs only with assertions enabled; without them, a missing SIMPLEREQ reaches
		// getChild as null and throws there.
		assert req.getName().equals("SIMPLEREQ");
		
		// IMETHODCALL is looked for first, so a request holding both kinds of call runs only the
		// intrinsic one.
		Element imeth = req.getChild("IMETHODCALL");
		CimomContext ctx = CimomContext.getContext();
		String userName = ctx.getUserName();
		
		if (imeth != null) {
			String methName = imeth.getAttributeValue("NAME");
			// The authorizer receives the operation name exactly as sent, case included, although
			// dispatch later ignores case.
			if ( authority.isUserAuthorized(userName, methName))
			{
				processIntrinsicMethod(imeth, msgId, response, host);
			}
			else
			{
				// On denial the HTTP response is marked failed, then a code 2 error reply is
				// written, and finally the denial goes to the event log.
				response.fail("Access denied");
				error(2, "User " + userName + " is not authorized to perform operation " + methName,
					    msgId, methName, response);
				eventLogger.logevent("CxwsCIMOM","User " + userName + " was denied access for method "+ methName);
			}
			
		} else {
			Element meth = req.getChild("METHODCALL");
			if (meth != null) {
				String methName = meth.getAttributeValue("NAME");
				if ( authority.isUserAuthorized(userName, methName))
				{
					processMethod(meth, msgId, response, host);
				}
				else
				{
					response.fail("Access denied");
					// Uses the extrinsic-call error form, unlike the intrinsic branch above, so
					// the reply matches the kind of call that was refused.
					error_MethodCall(2, "User " + userName + " is not authorized to perform operation " + methName,
						    msgId, methName, response);
					eventLogger.logevent("CxwsCIMOM","User " + userName + " was denied access for method "+ methName);
				}
			}
			else
				response.fail("Missing METHODCALL or IMETHODCALL element");
		}
	}


	/**
	 * Runs an extrinsic method. The first child element is parsed as the local path of the target,
	 * which yields either an instance for a normal call or a class for a static call.
	 */
	private static void processMethod(Element meth, String msgId, Response response, String host) {
		String methName = meth.getAttributeValue("NAME");
		Object rcvr = null;
		try {
			// The path must be the first child; an empty METHODCALL throws
			// IndexOutOfBoundsException, which handleException reports as code 1.
			rcvr = FromXml.localPath((Element)meth.getChildren().get(0));
			logger.trace1("=> invoke "+methName + " on " + rcvr);
			assert rcvr instanceof CxInstance || rcvr instanceof CxClass;

			List xargs = meth.getChildren("PARAMVALUE");

			// Anything other than an instance is treated as a class, and the call then goes
			// through invokeStatic.
			boolean isStatic = !(rcvr instanceof CxInstance);
			CxClass cc = isStatic? (CxClass) rcvr : ((CxInstance) rcvr).getCimClass();
			CxMethod mm = cc.getMethod(methName);
			
			
			CxParameter[] params = mm.getInputParameters();
			
			// allParametersUnderstood throws InvalidParameterException for an unknown argument
			// name, and the catch below turns it into code 4.
			if(!allParametersUnderstood(xargs,params,methName))
			{
				error(4, "Invalid parameter", msgId, methName, response);
			}
			
			// Arguments are built in the order of the declared input parameters, not the order in
			// the request; a declared parameter missing from the request becomes null.
			Object[] args = new Object[params.length];
			for (int p = 0; p < params.length; p++) {
				args[p] = getParamValue(params[p].getName(), params[p].getType(), xargs);
				logger.trace1(" > " + params[p].getName() + " = " + args[p]);
			}
			// The result array holds the return value at index 0 and the output parameter values
			// from index 1 on, in the order of getOutputParameters.
			Object[] x = isStatic? mm.invokeStatic(args)
								 : mm.invoke((CxInstance) rcvr, args);
			logger.trace1(" << " + x[0]);
			
			// The reply is the return value element with its PARAMTYPE attribute, followed by one
			// PARAMVALUE for each output parameter that has a value.
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			
			xml.returnValue(msgId, methName);
			xml.attribute("PARAMTYPE", xml.typeName(mm.getReturnType()));
			xml.value(x[0], mm.getReturnType());
			xml.end();
			
			CxParameter[] oparams = mm.getOutputParameters();
			for (int p = 0; p < oparams.length; p++) {
				// Null outputs are left out. For x = {r, null, v} with two output parameters, only
				// the second is written, at index 2.
				if (x[p+1] == null)
					continue;
				logger.trace1(" < " + oparams[p].getName() + " = " + x[p+1]);
				xml.begin("PARAMVALUE");
				xml.attribute("NAME", oparams[p].getName());
				CxType type = oparams[p].getType();
				xml.attribute("PARAMTYPE", xml.typeName(type));
				xml.value(x[p+1], type);
				xml.end();
			}
			
			xml.close();
			
		} catch (Throwable e) {
			
			// Any failure, whether in parsing the path, looking up the method or invoking it, goes
			// through the same status mapping.
			handleException(e,msgId,methName,response);
			
		} finally {
			// The exit trace shows the parsed target, or null when parsing failed before rcvr was
			// assigned.
			logger.trace1("<= invoke "+methName + " on " + rcvr);
		}
	}
	
	/**
	 * Checks each PARAMVALUE name against the declared input parameters, ignoring case, and throws
	 * for the first unknown one. An empty list passes, and the request need not supply every
	 * declared parameter.
	 */
	private static boolean allParametersUnderstood(List xargs,
			CxParameter[] params, String methodName) throws InvalidParameterException
	{
		for(int i = 0; i < xargs.size(); i++)
		{
			Element pv = (Element) xargs.get(i);
			String name = pv.getAttributeValue("NAME");
			boolean found = false;
			
			for (int p = 0; p < params.length; p++)
			{
				if(params[p].getName().equalsIgnoreCase(name))
				{
					found = true;
					break;
				}
			}
			
			if(!found)
			{
				throw new InvalidParameterException(methodName, name);
			}
		}
		
		return true;
	}


	/**
	 * Dispatches on the operation name, ignoring case. The default given to each getBooleanParam
	 * call applies when that parameter is absent or not sent as a single VALUE; for example,
	 * GetClass defaults LocalOnly and IncludeQualifiers to true, while GetInstance defaults
	 * IncludeQualifiers to false.
	 */
	private static void processIntrinsicMethod(Element imeth, String msgId, Response response, String host) {
		String name = imeth.getAttributeValue("NAME");
		List iparams = imeth.getChildren("IPARAMVALUE");
		
		try {
			// The namespace comes from the IMETHODCALL element through FromXml.extractNamespace,
			// and the class name from the CLASSNAME parameter.
			if (name.equalsIgnoreCase("GetClass")) {
				getClass(FromXml.extractNamespace(imeth),
						 getClassName("CLASSNAME", iparams),
						 getBooleanParam("LocalOnly", iparams, true),
						 getBooleanParam("IncludeQualifiers", iparams, true),
						 getBooleanParam("IncludeClassOrigin", iparams, false),
						 getStringListParam("PropertyList", iparams),
						 name, msgId, response, host);
			} else if (name.equalsIgnoreCase("GetInstance")) {
				// getInstanceName calls getChild on the IPARAMVALUE directly, so a missing
				// INSTANCENAME parameter throws NullPointerException, which is reported as code 1.
				getInstance(getInstanceName("INSTANCENAME", iparams, FromXml.extractNamespace(imeth)),
						 getBooleanParam("LocalOnly", iparams, true),
						 getBooleanParam("IncludeQualifiers", iparams, false),
						 getBooleanParam("IncludeClassOrigin", iparams, false),
						 getStringListParam("PropertyList", iparams),
							name, msgId, response, host);
			} else if (name.equalsIgnoreCase("DeleteClass")) {
				deleteClass(FromXml.extractNamespace(imeth),
						 getClassName("CLASSNAME", iparams),
						 name, msgId, response, host);
			} else if (name.equalsIgnoreCase("DeleteInstance")) {
				deleteInstance(getInstanceName("INSTANCENAME", iparams, FromXml.extractNamespace(imeth)),
								name, msgId, response, host);
			} else if (name.equalsIgnoreCase("CreateClass")) {
				// Unsupported operations answer with a CIM error of code 7 and not with a failed
				// HTTP status.
				error(7, "Operation CreateClass is not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("CreateInstance")) {
				// NewInstance must be present; its INSTANCE child is handed over as it is.
				createInstance(FromXml.extractNamespace(imeth),
								getParamValue("NewInstance", iparams).getChild("INSTANCE"),
								name, msgId, response, host);
			} else if (name.equalsIgnoreCase("ModifyClass")) {
				error(7, "Operation ModifyClass is not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("ModifyInstance")) {
				// When ModifiedInstance or its VALUE.NAMEDINSTANCE child is missing,
				// modifyInstance receives null.
				CxNamespace ns = FromXml.extractNamespace(imeth);
				Element tmp_paramValue = getParamValue("ModifiedInstance", iparams);
				Element instance = tmp_paramValue==null? null : tmp_paramValue.getChild("VALUE.NAMEDINSTANCE");
				modifyInstance(instance,
								ns,
								getBooleanParam("IncludeQualifiers", iparams, false),
								getStringListParam("PropertyList", iparams),
								name, msgId, response, host);
			} else if (name.equalsIgnoreCase("EnumerateClasses")) {
				// EnumerateClasses defaults DeepInheritance to false and LocalOnly and
				// IncludeQualifiers to true.
				enumerateClasses(FromXml.extractNamespace(imeth),
						 getClassName("CLASSNAME", iparams),
						 getBooleanParam("DeepInheritance", iparams, false), 
						 getBooleanParam("LocalOnly", iparams, true),
						 getBooleanParam("IncludeQualifiers", iparams, true),
						 getBooleanParam("IncludeClassOrigin", iparams, false),
						 name, msgId, response, host);
			} else if (name.equalsIgnoreCase("EnumerateClassNames")) {
				enumerateClassNames(FromXml.extractNamespace(imeth),
						 getClassName("CLASSNAME", iparams),
						 getBooleanParam("DeepInheritance", iparams, false),
						 name, msgId, response, host);
			} else if (name.equalsIgnoreCase("EnumerateInstances")) {
				// EnumerateInstances defaults DeepInheritance to true, unlike EnumerateClasses.
				enumerateInstances(FromXml.extractNamespace(imeth), 
						 getClassName("CLASSNAME", iparams),
						 getBooleanParam("LocalOnly", iparams, true),
						 getBooleanParam("DeepInheritance", iparams, true),
						 getBooleanParam("IncludeQualifiers", iparams, false),
						 getBooleanParam("IncludeClassOrigin", iparams, false),
						 getStringListParam("PropertyList", iparams),
						 name, msgId, response, host);
			} else if (name.equalsIgnoreCase("EnumerateInstanceNames")) {
				enumerateInstanceNames(FromXml.extractNamespace(imeth), 
										getClassName("CLASSNAME", iparams),
										name, msgId, response, host);
			} else if (name.equalsIgnoreCase("ExecQuery")) {
				error(7, "Operation ExecQuery not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("Associators")) {
				associators(getInstanceName("ObjectName", iparams, FromXml.extractNamespace(imeth)),
							getClassName("AssocClass", iparams),
							getClassName("ResultClass", iparams),
							getStringParam("Role", iparams),
							getStringParam("ResultRole", iparams),
							getBooleanParam("IncludeQualifiers", iparams, false),
							getBooleanParam("IncludeClassOrigin", iparams, false),
							getStringListParam("PropertyList", iparams),
							name, msgId, response, host);
			} else if (name.equalsIgnoreCase("AssociatorNames")) {
				associatorNames(getInstanceName("ObjectName", iparams, FromXml.extractNamespace(imeth)),
								getClassName("AssocClass", iparams),
								getClassName("ResultClass", iparams),
								getStringParam("Role", iparams),
								getStringParam("ResultRole", iparams),
								name, msgId, response, host);
			} else if (name.equalsIgnoreCase("References")) {
				// References and ReferenceNames first read ObjectName as an instance path. If that
				// gives null they read it again as a class name and list the association classes
				// that refer to that class, and they answer code 4 when neither reading works.
				CxNamespace ns = FromXml.extractNamespace(imeth);
				CxCondition instanceName = getInstanceName("ObjectName", iparams, ns);
				if (instanceName != null) {
					references(instanceName,
							   getClassName("ResultClass", iparams),
							   getStringParam("Role", iparams),
							   getBooleanParam("IncludeQualifiers", iparams, false),
							   getBooleanParam("IncludeClassOrigin", iparams, false),
							   getStringListParam("PropertyList", iparams),
							   name, msgId, response, host);
				} else {
					String cname = getClassName("ObjectName", iparams);
					if (cname != null) {
						references(ns.getClass(cname),
								   getClassName("ResultClass", iparams),
								   getStringParam("Role", iparams),
								   name, msgId, response, host);
					} else {
						error(4, "ObjectName Parameter invalid", msgId, name, response);
					}
				}
			} else if (name.equalsIgnoreCase("ReferenceNames")) {
				CxNamespace ns = FromXml.extractNamespace(imeth);
				CxCondition instanceName = getInstanceName("ObjectName", iparams, ns);
				if (instanceName != null) {
					referenceNames(instanceName,
								   getClassName("ResultClass", iparams),
								   getStringParam("Role", iparams),
								   name, msgId, response, host);
				} else {
					String cname = getClassName("ObjectName", iparams);
					if (cname != null) {
						referenceNames(ns.getClass(cname),
									   getClassName("ResultClass", iparams),
									   getStringParam("Role", iparams),
									   name, msgId, response, host);
					} else {
						error(4, "ObjectName Parameter invalid", msgId, name, response);
					}
				}
			} else if (name.equalsIgnoreCase("GetProperty")) {
				error(7, "Operation GetProperty not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("SetProperty")) {
				// The whole NewValue IPARAMVALUE is passed on; setProperty reads its VALUE child.
				setProperty (getInstanceName("INSTANCENAME", iparams, FromXml.extractNamespace(imeth)),
								getStringParam("PropertyName", iparams),
								getParamValue("NewValue", iparams),
								name, msgId, response, host);
			} else if (name.equalsIgnoreCase("GetQualifier")) {
				error(7, "Operation GetQualifier not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("SetQualifier")) {
				error(7, "Operation SetQualifier not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("DeleteQualifier")) {
				error(7, "Operation DeleteQualifier not supported", msgId, name, response);
			} else if (name.equalsIgnoreCase("EnumerateQualifiers")) {
				enumerateQualifiers(FromXml.extractNamespace(imeth), name, msgId, response, host);
			} else
				response.fail("Unknown intrinsic method " + name);
			
		} catch (Throwable t) {
			// Catches everything, so an exception from a handler never reaches process.
			handleException(t,msgId,name,response);
		}
	}
	
	/**
	 * Builds a class named __NAMESPACE in ns. It copies the qualifiers of NamespaceProvider._class
	 * and the name, type, qualifiers and default of each of its properties, and attaches a
	 * provider that serves instances from that class. A new class object is built on every call.
	 * Any of the three caught exceptions makes it return null, which the callers treat as class
	 * not found.
	 */
	public static CxClass synthesizeNamespaceClass(CxNamespace ns) {
		CxClass nsc = NamespaceProvider._class;
		try {
			CxClass cc = new CxClass(ns, "__NAMESPACE", null, nsc.getQualifiers());
			for (Iterator props = nsc.getProperties(); props.hasNext();) {
				CxProperty prop = (CxProperty) props.next();
				cc.declareProperty(prop.getName(), prop.getType(), prop.getQualifiers(), prop.getDefaultValue());
			}
			cc.setProvider(new SynthNamespaceProvider(cc));
			return cc;
		} catch (AlreadyExistsException e) {
		} catch (CxQualifierDefinition.InapplicableException e) {
		} catch (PropertyNotFoundException e) {
		}
		return null;
	}

	
	/**
	 * Adapts namespace instances to the synthesized class. Reads and creation go through
	 * NamespaceProvider._class, while modification and deletion throw
	 * UnsupportedOperationException.
	 */
	private static class SynthNamespaceProvider implements LifecycleProvider {
		/**
		 * The synthesized class whose property layout the copied values follow.
		 */
		private CxClass cc;
		
		public SynthNamespaceProvider(CxClass cc) {
			this.cc = cc;
		}

		/**
		 * cond is not used: every instance of NamespaceProvider._class is copied and offered to r
		 * through test.
		 */
		public void enumerateDirectInstances(CxCondition cond, final InstanceReceiver r) throws Exception {
			NamespaceProvider._class.getDirectInstances(CxCondition.ALWAYS, new InstanceReceiver() {
				protected void accept(CxInstance inst) {
					// Starts from the defaults of the synthesized class, so a property that cannot
					// be copied keeps its default value.
					Object[] values = cc.getDefaultValues();
					for (Iterator props = cc.getProperties(); props.hasNext();) {
						CxProperty prop = (CxProperty) props.next();
						try {
							// Properties are matched by name between the two classes; a
							// PropertyNotFoundException only skips that one property.
							cc.getProperty(prop.getName()).set(values, prop.get(inst));
						} catch (PropertyNotFoundException e) {
						}
					}
					r.test(new CxInstance(cc, values));
				}
			});
		}

		/** Creates the namespace through NamespaceProvider._class. */
		public CxInstance createInstance(CxProperty.Assignment[] propValues) throws AlreadyExistsException {
			return NamespaceProvider._class.createInstance(propValues);
		}

		public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues) {
			throw new UnsupportedOperationException("Instances of " + cc.shortForm() + " can't be modified");
		}

		public void deleteInstance(CxCondition cond) {
			throw new UnsupportedOperationException("Instances of " + cc.shortForm() + " can't be deleted");
		}
	}
	
	
	/**
	 * Looks the class up and falls back to a synthesized __NAMESPACE class when nothing is
	 * registered under that name, ignoring case; a class that is still missing gives code 6. With
	 * localOnly the class itself is passed to CxToXml as the reference class, and otherwise null
	 * is passed.
	 */
	private static void getClass(final CxNamespace ns,
								 String className,
								 boolean localOnly,
								 boolean includeQualifiers,
								 boolean includeClassOrigin,
								 String[] propertyNames,
								 String opName, String msgId,
								 Response response, String host) throws IOException {
		logger.trace1(("=> getClass(" + className + ")"));
		CxClass cc;
		try {
			cc = ns.getClassOrNull(className);
			if (cc == null && className.equalsIgnoreCase("__NAMESPACE")) {
				cc = synthesizeNamespaceClass(ns);
			}

			if (cc == null) {
				error(6, "Class " + className + " not found", msgId, opName, response);
				return;
			}
			logger.trace1(" << " + cc.shortForm());
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, localOnly? cc : null, propertyNames, host);
			xml.iReturnValue(msgId, opName);
			xml.classElement(cc);
			xml.close();
		} finally {
			logger.trace1("<= getClass(" + className + ")");
		}
	}


	/**
	 * Asks the condition's domain for the one matching instance, and a null result gives code 6.
	 * With localOnly, the instance's class is passed to CxToXml as the reference class.
	 */
	private static void getInstance(CxCondition cond,
			 boolean localOnly,
			 boolean includeQualifiers,
			 boolean includeClassOrigin,
			 String[] propertyNames,
			 String opName,
			 String msgId,
			 Response response, String host) throws IOException {
		logger.trace1(("=> getInstance(" + cond + ")"));
		try {
			CxInstance inst = cond.getDomain().getUniqueInstance(cond, true);
			if (inst == null) {
				error(6, "Instance: " + cond + " not found", msgId, opName, response);
				return;
			}
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, localOnly? inst.getCimClass() : null, propertyNames, host);
			xml.iReturnValue(msgId, opName);
			xml.instance(inst);
			xml.close();
		} finally {
			logger.trace1("<= getInstance(" + cond + ")");
		}
	}


	/**
	 * Only CimClassNotFoundException becomes code 6 here; any other exception from getClass or
	 * destroy goes up to handleException.
	 */
	private static void deleteClass(CxNamespace ns, String className, String opName, String msgId, Response response, String host) throws IOException {
		logger.trace1(("=> deleteClass(" + className + ")"));
		try {
			CxClass cc = ns.getClass(className);
			cc.destroy();
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iMethodResponse(msgId, opName);
			xml.close();
		} catch (CimClassNotFoundException e) {
			error(6, "Class " + className + " not found", msgId, opName, response);
		} finally {
			logger.trace1("<= deleteClass(" + className + ")");
		}
	}


	/**
	 * A missing instance is caught locally and reported as code 6; other exceptions from destroy
	 * go up to the caller.
	 */
	private static void deleteInstance(CxCondition cond, String opName, String msgId, Response response, String host) throws IOException {
		logger.trace1(("=> deleteInstance(" + cond + ")"));
		try {
			CxInstance inst = CxInstance.getInstance(cond);
			inst.destroy();
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iMethodResponse(msgId, opName);
			xml.close();
		} catch (InstanceNotFoundException e) {
			error(6, "Instance " + cond + " not found", msgId, opName, response);
			return;
		} finally {
			logger.trace1("<= deleteInstance(" + cond + ")");
		}
	}


	/**
	 * Resolves the class in three steps: a registered class, then the synthesized __NAMESPACE
	 * class, then ns.getClass, which reports an unknown name through its own exception. The
	 * INSTANCE properties become assignments against that class, and the reply carries only the
	 * new instance's name. A duplicate gives code 11.
	 */
	private static void createInstance(CxNamespace ns, Element instance, String opName, String msgId, Response response, String host) throws NotFoundException, IOException {
		// Declared before the try so that the finally trace can show it even when reading the
		// attribute fails.
		String className = null;
		try {
			// The assert runs only with assertions enabled; otherwise an element of any name is
			// accepted.
			assert instance.getName().equals("INSTANCE");
			className = instance.getAttributeValue("CLASSNAME");
			logger.trace1(("=> createInstance(" + className + ")"));
			CxClass cc = ns.getClassOrNull(className);
			if (cc == null && className.equalsIgnoreCase(__NAMESPACE))
				cc = synthesizeNamespaceClass(ns);
			if (cc == null)
				cc = ns.getClass(className);
			CxProperty.Assignment[] assignments =
				FromXml.assignments(instance, cc);
			CxInstance inst = cc.createInstance(assignments);
			logger.trace1(" << " + inst.shortForm());
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			xml.instanceName(inst);
			xml.close();
		} catch (AlreadyExistsException e) {
			error(11, "Instance for " + className + " already exists", msgId, opName, response);
		} finally {
			logger.trace1("<= createInstance(" + className + ")");
		}
	}


	/**
	 * With no CLASSNAME, the iterator covers all classes of the namespace when deep is set, or
	 * only the top classes otherwise. With a CLASSNAME it covers all subclasses or only the direct
	 * ones. An unknown name gives code 5 before ok is called.
	 */
	private static void enumerateClasses(CxNamespace ns, String className, final boolean deep, final boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String opName, String msgId, Response response, String host) throws IOException {
		logger.trace1(("=> enumerateClasses(" + className + ")"));
		try {
			CxClass top = className==null? null : ns.getClassOrNull(className);
			if (className != null && top == null) {
				error(5, "Class " + className + " not found", msgId, opName, response);
				return;
			}
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, host);
			Iterator classes = top==null? deep? ns.getClasses() : ns.getTopClasses()
									 : deep? top.getAllSubclasses() : top.getDirectSubclasses();
			xml.iReturnValue(msgId, opName);
			while (classes.hasNext()) {
				CxClass cc = (CxClass) classes.next();
				logger.trace1(" << " + cc.shortForm());
				// localOnly is applied to each class here instead of through the CxToXml
				// constructor.
				xml.classElement(cc, localOnly);
			}
			xml.close();
		} finally {
			logger.trace1("<= enumerateClasses(" + className + ")");
		}
	}


	/**
	 * Selects classes the same way as enumerateClasses but writes only their names.
	 */
	private static void enumerateClassNames(CxNamespace ns, String className, final boolean deep, String opName, String msgId, Response response, String host) throws IOException {
		logger.trace1(("=> enumerateClassNames(" + className + ")"));
		try {
			CxClass top = className==null? null : ns.getClassOrNull(className);
			if (className != null && top == null) {
				error(5, "Class " + className + " not found", msgId, opName, response);
				return;
			}
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			Iterator classes = top==null? deep? ns.getClasses() : ns.getTopClasses()
									 : deep? top.getAllSubclasses() : top.getDirectSubclasses();
			xml.iReturnValue(msgId, opName);
			while (classes.hasNext()) {
				CxClass cc = (CxClass) classes.next();
				logger.trace1(" << " + cc.shortForm());
				xml.className(cc);
			}
			xml.close();
		} finally {
			logger.trace1("<= enumerateClassNames(" + className + ")");
		}
	}


	/**
	 * An unknown class is thrown instead of reported here, so handleException answers with code 5.
	 * The __NAMESPACE fallback lets namespaces be listed even when no such class is registered.
	 */
	private static void enumerateInstances(CxNamespace ns, 
										   String className,
										   final boolean localOnly,
										   final boolean deepInheritance,
										   final boolean includeQualifiers,
										   final boolean includeClassOrigin,
										   final String[] propertyNames,
										   String opName, String msgId,
										   Response response, String host) throws CimClassNotFoundException, IOException {
		logger.trace1(("=> enumerateInstances(" + className + ")"));
		CxClass cc;
		try {
			cc = ns.getClassOrNull(className);
			if (cc == null && className.equalsIgnoreCase("__NAMESPACE")) {
				cc = synthesizeNamespaceClass(ns);
			}

			if (cc == null) {
				throw new CimClassNotFoundException(ns, className);
			}
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, localOnly? cc : null, propertyNames, host);
			// Without deepInheritance, cc is handed to the writer through setAtOrAbove before any
			// instance is written.
			if (!deepInheritance) {
				xml.setAtOrAbove(cc);
			}
			xml.iReturnValue(msgId, opName);
			// Instances are written one at a time as the receiver gets them, between the header
			// from iReturnValue and close.
			cc.getAllInstances(CxCondition.ALWAYS,
							   new InstanceReceiver(CxCondition.ALWAYS, logger) {
				protected void accept(CxInstance inst) {
					xml.value_namedInstance(inst);
				}
			});
			xml.close();
		} finally {
			logger.trace1("<= enumerateInstances(" + className + ")");
		}
	}


	/**
	 * Does the same class lookup and fallback as enumerateInstances but writes only instance
	 * names.
	 */
	private static void enumerateInstanceNames(CxNamespace ns, String className, String opName, String msgId, Response response, String host) throws CimClassNotFoundException, IOException {
		logger.trace1(("=> enumerateInstanceNames(" + className + ")"));
		CxClass cc;
		try {
			cc = ns.getClassOrNull(className);
			if (cc == null && className.equalsIgnoreCase("__NAMESPACE")) {
				cc = synthesizeNamespaceClass(ns);
			}

			if (cc == null) {
				throw new CimClassNotFoundException(ns, className);
			}
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			cc.getAllInstances(CxCondition.ALWAYS,
							   new InstanceReceiver(CxCondition.ALWAYS, logger) {
				protected void accept(CxInstance inst) {
					xml.instanceName(inst);
				}
			});
			xml.close();
		} finally {
			logger.trace1("<= enumerateInstanceNames(" + className + ")");
		}
	}


	/**
	 * Finds the origin instance from cond and resolves the optional AssocClass and ResultClass in
	 * the origin's namespace. getReferences is given the role, association class, result role and
	 * result class, and AssociatorReceiver wraps the receiver that writes each object with its
	 * path.
	 */
	private static void associators(CxCondition cond,
									String assocClass,
									String resultClass,
									String role,
									String resultRole,
									boolean includeQualifiers,
									boolean includeClassOrigin,
									String[] propertyList,
									String opName, String msgId,
									Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> associators(" + cond + ", assocClass=" + assocClass + ", resultClass=" + resultClass +
								", role="+role+", resultRole=" + resultRole));
		try {
			// A class name as ObjectName gives no instance path: class-level associators are not served.
			if (cond == null)
				throw new UnsupportedOperationException("Operation " + opName + " needs an instance path");
			CxInstance origin = CxInstance.getInstance(cond);
			CxNamespace ns = origin.getCimClass().getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			CxClass rclass = resultClass==null? null : ns.getClass(resultClass);
			// An empty Role or ResultRole is turned into null, so it is handled the same way as an
			// absent one.
			if (role != null && role.length() == 0)
				role = null;
			if (resultRole != null && resultRole.length() == 0)
				resultRole = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, null, propertyList, host);
			xml.iReturnValue(msgId, opName);
			origin.getReferences(role, aclass, resultRole, rclass, true,
								 new AssociatorReceiver(origin, resultRole, rclass,
														new InstanceReceiver(CxCondition.ALWAYS, logger) {
					protected void accept(CxInstance inst) {
						xml.objectWithPath(inst);
					}
				}));
			xml.close();
		} finally {
			logger.trace1("<= associators(" + cond + ", assocClass=" + assocClass + ", resultClass=" + resultClass +
								", role="+role+", resultRole=" + resultRole);
		}
	}


	/**
	 * Works like associators but writes only object paths, and its writer uses the default
	 * qualifier and class-origin settings.
	 */
	private static void associatorNames(CxCondition cond,
										String assocClass,
										String resultClass,
										String role,
										String resultRole,
										String opName, String msgId,
										Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> associatorNames(" + cond + ", assocClass=" + assocClass + ", resultClass=" + resultClass +
								", role="+role+", resultRole=" + resultRole));
		try {
			// A class name as ObjectName gives no instance path: class-level associators are not served.
			if (cond == null)
				throw new UnsupportedOperationException("Operation " + opName + " needs an instance path");
			CxInstance origin = CxInstance.getInstance(cond);
			CxNamespace ns = origin.getCimClass().getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			CxClass rclass = resultClass==null? null : ns.getClass(resultClass);
			if (role != null && role.length() == 0)
				role = null;
			if (resultRole != null && resultRole.length() == 0)
				resultRole = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			origin.getReferences(role, aclass, resultRole, rclass, true,
								 new AssociatorReceiver(origin, resultRole, rclass,
														new InstanceReceiver(CxCondition.ALWAYS, logger) {
					protected void accept(CxInstance inst) {
						xml.objectPath(inst);
					}
				}));
			xml.close();
		} finally {
			logger.trace1("<= associatorNames(" + cond + ", assocClass=" + assocClass + ", resultClass=" + resultClass +
								", role="+role+", resultRole=" + resultRole);
		}
	}


	/**
	 * Instance form: writes, with their paths, the association instances getReferences returns for
	 * the origin, passing null for the result role and result class.
	 */
	private static void references(CxCondition cond,
								   String assocClass,
								   String role,
								   boolean includeQualifiers,
								   boolean includeClassOrigin,
								   String[] propertyList,
								   String opName, String msgId,
								   Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> references(" + cond + ", assocClass=" + assocClass +
								", role="+role));
		try {
			CxInstance origin = CxInstance.getInstance(cond);
			CxNamespace ns = origin.getCimClass().getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			if (role != null && role.length() == 0)
				role = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), includeQualifiers, includeClassOrigin, null, propertyList, host);
			xml.iReturnValue(msgId, opName);
			origin.getReferences(role, aclass, null, null, true,
								 new InstanceReceiver(CxCondition.ALWAYS, logger) {
					protected void accept(CxInstance inst) {
						xml.objectWithPath(inst);
					}
				});
			xml.close();
		} finally {
			logger.trace1("<= references(" + cond + ", assocClass=" + assocClass +
								", role="+role);
		}
	}


	/**
	 * Class form, used when ObjectName names a class: writes each class that
	 * cc.getReferenceClasses returns for the role and association class.
	 */
	private static void references(CxClass cc,
								   String assocClass,
								   String role,
								   String opName, String msgId,
								   Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> references(" + cc + ", assocClass=" + assocClass +
								", role="+role));
		try {
			CxNamespace ns = cc.getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			if (role != null && role.length() == 0)
				role = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			Iterator expClasses = cc.getReferenceClasses(role, aclass);
			while (expClasses.hasNext()) {
				xml.classElement((CxClass) expClasses.next());
			}
			xml.close();
		} finally {
			logger.trace1("<= references(" + cc + ", assocClass=" + assocClass +
								", role="+role);
		}
	}


	/**
	 * Instance form of ReferenceNames: does the same walk as references but writes only object
	 * paths.
	 */
	private static void referenceNames(CxCondition cond,
									   String assocClass,
									   String role,
									   String opName, String msgId,
									   Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> referenceNames(" + cond + ", assocClass=" + assocClass +
								", role="+role));
		try {
			CxInstance origin = CxInstance.getInstance(cond);
			CxNamespace ns = origin.getCimClass().getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			if (role != null && role.length() == 0)
				role = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			origin.getReferences(role, aclass, null, null, true,
								 new InstanceReceiver(CxCondition.ALWAYS, logger) {
					protected void accept(CxInstance inst) {
						xml.objectPath(inst);
					}
				});
			xml.close();
		} finally {
			logger.trace1("<= referenceNames(" + cond + ", assocClass=" + assocClass +
								", role="+role);
		}
	}


	/**
	 * Class form of ReferenceNames: writes only the names of the classes getReferenceClasses
	 * returns.
	 */
	private static void referenceNames(CxClass cc,
									   String assocClass,
									   String role,
									   String opName, String msgId,
									   Response response, String host) throws NotFoundException, IOException {
		logger.trace1(("=> referenceNames(" + cc + ", assocClass=" + assocClass +
								", role="+role));
		try {
			CxNamespace ns = cc.getNamespace();
			CxClass aclass = assocClass==null? null : ns.getClass(assocClass);
			if (role != null && role.length() == 0)
				role = null;
			response.ok();
			final CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			Iterator expClasses = cc.getReferenceClasses(role, aclass);
			while (expClasses.hasNext()) {
				xml.className((CxClass) expClasses.next());
			}
			xml.close();
		} finally {
			logger.trace1("<= referenceNames(" + cc + ", assocClass=" + assocClass +
								", role="+role);
		}
	}


	/**
	 * The INSTANCENAME child picks the target instance and the INSTANCE child supplies the values;
	 * the class comes from ns.getExpectedClass on the INSTANCE's CLASSNAME. The properties list is
	 * passed to FromXml.assignments, and the reply is an empty return value.
	 */
	private static void modifyInstance(final Element valueInstance,
									   CxNamespace ns,
									   final boolean includeQualifiers,
									   final String[] properties,

									   String opName,
									   String msgId,
									   Response response, String host) throws Exception 
	{
		// The path is parsed before the try, so a failure here skips the exit trace.
		CxCondition cond = FromXml.objectPath(valueInstance.getChild("INSTANCENAME"), ns);
		logger.trace1("=> modifyInstance("+cond+")");
		try {
			Element inst = valueInstance.getChild("INSTANCE");
			CxClass cc = ns.getExpectedClass(inst.getAttributeValue("CLASSNAME"));
			CxProperty.Assignment[] assignments =
				FromXml.assignments(inst, cc, properties);
			CxInstance.getInstance(cond).setProperties(assignments);
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			xml.close();
		} finally {
			logger.trace1("<= modifyInstance("+cond+")");
		}
	}


	/**
	 * Looks up the instance and the named property on its class, converts the VALUE child with
	 * that property's type, and applies it as a single assignment.
	 */
	private static void setProperty(CxCondition cond,
									String propertyName,
									Element valueElement,

									String opName,
									String msgId,
									Response response, String host) throws Exception 
	{
		logger.trace1("=> setProperty(" + cond + "), PropertyName = " + propertyName);
		try {
			CxInstance inst = CxInstance.getInstance(cond);
			CxProperty prop = inst.getCimClass().getProperty(propertyName);
			Object propValue = FromXml.value(valueElement.getChild("VALUE"), prop.getType());
			inst.setProperties(new CxProperty.Assignment[] { new CxProperty.Assignment(prop, propValue)});
			response.ok();
			CxToXml xml = new CxToXml(response.getWriter(), host);
			xml.iReturnValue(msgId, opName);
			xml.close();
		} finally {
			logger.trace1("<= setProperty(" + cond + "), PropertyName = " + propertyName);
		}
	}

	/**
	 * Writes every qualifier definition of the namespace in one reply; no parameters are read.
	 */
	private static void enumerateQualifiers(CxNamespace ns,
											String opName,
											String msgId,
											Response response, String host) throws IOException {
		response.ok();
		CxToXml xml = new CxToXml(response.getWriter(), host);
		xml.iReturnValue(msgId, opName);
		for (Iterator qdefs = ns.getQualifierDefinitions(); qdefs.hasNext(); ) {
			xml.qualifierDefinition((CxQualifierDefinition) qdefs.next());
		}
		xml.close();
	}
	
	/**
	 * getParamValue returns null for an absent parameter, so this throws NullPointerException in
	 * that case.
	 */
	private static CxCondition getInstanceName(String paramName, List iparams, CxNamespace ns) throws NotFoundException {
		return FromXml.objectPath(getParamValue(paramName,iparams).getChild("INSTANCENAME"), ns);
	}
	/**
	 * Returns null for a missing parameter, a missing CLASSNAME child, a missing NAME attribute or
	 * an empty name, so callers need only a null check.
	 */
	private static String getClassName(String paramName, List iparams) {
		Element paramValue = getParamValue(paramName,iparams);
		Element classNameElt = paramValue==null? null : paramValue.getChild("CLASSNAME");
		String className = classNameElt==null? null : classNameElt.getAttributeValue("NAME");
		return className==null? null : className.length()==0? null : className;
	}

	/**
	 * Returns the first element whose NAME matches ignoring case, or null. Later duplicates are
	 * ignored, and elements without a NAME are skipped.
	 */
	private static Element getParamValue(String paramName, List paramValues) {
		for (int i = 0; i < paramValues.size(); i++) {
			Element pv = (Element) paramValues.get(i);
			String name = pv.getAttributeValue("NAME");
			if (name != null && name.equalsIgnoreCase(paramName))
			{
				assert pv.getName().equalsIgnoreCase("IPARAMVALUE")
						|| pv.getName().equalsIgnoreCase("PARAMVALUE");

				return pv;
			}
		}
		return null;
		
	}
	/**
	 * Tries the value shapes in a fixed order: VALUE for a scalar non-reference type,
	 * VALUE.REFERENCE for a single reference, VALUE.REFARRAY for a reference array, and
	 * VALUE.ARRAY for any other array. A shape that does not fit the declared type is passed over,
	 * so a VALUE sent for an array parameter falls through to the warning and returns null.
	 */
	private static Object getParamValue(String paramName, CxType type, List paramValues) throws NotFoundException {
		Element pv = getParamValue(paramName,paramValues);
		if(pv == null)
		{
			logger.trace1("No "+paramName+" parameter found.");
			return null;
		}
        Element value = pv.getChild("VALUE");
		
		if (value != null && !type.isReferenceType() && !type.isArrayType())
			return FromXml.value(value, type);
		value = pv.getChild("VALUE.REFERENCE");
		if (value != null && type.isReferenceType() && !type.isArrayType())
			return FromXml.valueReference(value, type.getReferenceClass());
		value = pv.getChild("VALUE.REFARRAY");
		if (value != null && type.isReferenceType() && type.isArrayType())
			return FromXml.valueArray(value, type.getScalarType());
		value = pv.getChild("VALUE.ARRAY");
		if (value != null && !type.isReferenceType() && type.isArrayType())
			return FromXml.valueArray(value, type.getScalarType());
		logger.getLogger().warn("Unrecognized parameter XML for "+paramName);
		return null;
	}
	/**
	 * An absent or unreadable value gives def; for example, with no LocalOnly parameter, the
	 * default passed in is returned.
	 */
	private static boolean getBooleanParam(String paramName, List paramValues, boolean def) throws NotFoundException {
		Boolean b = (Boolean) getParamValue(paramName, CxType.BOOLEAN, paramValues);
		return b==null? def : b.booleanValue();
	}
	private static String getStringParam(String paramName, List iparams) throws NotFoundException {
		return (String) getParamValue(paramName, CxType.STRING, iparams);
	}
	/**
	 * Returns null when the parameter is absent; otherwise each element of the VALUE.ARRAY is cast
	 * to String into a new array of the same length.
	 */
	private static String[] getStringListParam(String paramName, List iparams) throws NotFoundException {
		Element pv = getParamValue(paramName, iparams);
		if (pv == null)
			return null;
		Object[] raw = FromXml.valueArray(pv.getChild("VALUE.ARRAY"), CxType.STRING);
		String[] result = new String[raw.length];
		for (int i = 0; i < raw.length; i++) {
			result[i] = (String) raw[i];
		}
		return result;
	}

	/**
	 * This text appears only in the log line of error and error_MethodCall; the reply itself
	 * carries the number and the caller's description.
	 */
	private static String decodeError(int ecode) {
		switch(ecode) {
		case 1: return "failed";
		case 2:	return "access denied";
		case 3:	return "invalid namespace";
		case 4:	return "invalid parameter";
		case 5:	return "invalid class";
		case 6:	return "not found";
		case 7:	return "not supported";
		case 8:	return "class has children";
		case 9:	return "class has instances";
		case 10: return "invalid superclass";
		case 11: return "already exists";
		case 12: return "no such property";
		case 13: return "type mismatch";
		case 14: return "Query language not supported";
		case 15: return "invalid query";
		case 16: return "method not available";
		case 17: return "method not found";
		default: return "Unknown error code " + ecode;
		}
	}


    /**
     * Tests the types in order, and the first match wins; a CimClassNotFoundException that is also
     * a NotFoundException gets code 5, not 6. Only the general branch logs a stack trace.
     */
    private static void handleException(Throwable t, String msgId, String methName, Response response)
    {
        // unwrap nested provider exceptions
        if(t instanceof ProviderSpecificException)
        {
            if(t.getCause() != null)
            {
                // The recursion follows the cause chain through nested ProviderSpecificException
                // wrappers, so a wrapped NamespaceNotFoundException still becomes code 3.
                handleException(t.getCause(),msgId,methName,response);
            }
            else
            {
                error(1, t.getMessage(), msgId, methName, response);
            }
        }
        else if(t instanceof NamespaceNotFoundException)
        {
            error(3, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof CimClassNotFoundException)
        {
            error(5, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof PropertyNotFoundException)
        {
            error(12, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof MethodNotFoundException)
        {
            error(17, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof NotFoundException)
        {
            error(6, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof InvalidParameterException)
        {
            error(4, t.getMessage(), msgId, methName, response);
        }
        else if(t instanceof UnsupportedOperationException)
        {
            error(7, t.getMessage(), msgId, methName, response);
        }
        else
        {
            // general exception
            logger.getLogger().warn("Exception during "+methName+": ", t);
            error(1, t.getMessage(), msgId, methName, response);
        }
    }




	/**
	 * Marks the response ok and writes the CIM error on the error writer, so the error travels
	 * inside a normal reply. An IOException while writing is swallowed.
	 */
	private static void error(int ecode, String description, String msgId, String opName, Response response) {
		try {
			logger.getLogger().warn(" !! error \"" + decodeError(ecode) + "\" in " + opName);
			response.ok();
			// This writer is built without the host, and the two false flags leave out qualifiers
			// and class origin.
			CxToXml xml = new CxToXml(response.getErrorWriter(), false, false, null);
			xml.error(ecode, description, msgId, opName);
			xml.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Same as error but writes the extrinsic-method error form through xml.error_MethodCall.
	 */
	private static void error_MethodCall(int ecode, String description, String msgId, String opName, Response response) {
		try {
			logger.getLogger().warn(" !! error \"" + decodeError(ecode) + "\" in " + opName);
			response.ok();
			CxToXml xml = new CxToXml(response.getErrorWriter(), false, false, null);
			xml.error_MethodCall(ecode, description, msgId, opName);
			xml.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Supplied by the caller of process. ok or fail sets the outcome, getWriter and getErrorWriter
	 * give the body stream, and process calls close once when the request ends.
	 */
	public interface Response {
		 PrintWriter getWriter() throws IOException;
		 
		 PrintWriter getErrorWriter() throws IOException;
		 
		 void ok();
		 
		 /**
		  * what may be null, as in the JDOMException branch of process.
		  */
		 void fail(String what);
		 
		 void close() throws IOException;
		 
	}
}
