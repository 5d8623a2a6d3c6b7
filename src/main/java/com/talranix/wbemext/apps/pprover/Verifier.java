/*
 * Runs a provider validation suite against a CIM object manager from the command line. The
 * constructor parses the arguments into PVParameters, reconfigures log4j, opens a CIMOMConnector
 * and builds a ValidationReporter, and main then calls validate and report in that order. validate
 * gathers target class names from globs and providers, sorts them, and for each class groups the
 * enabled test cases by scope into class, instance and property tests. Each test runs by loading
 * its checker class reflectively and calling the named method with the CIM class, instance or
 * property. Diagnostics that checkers throw become reporter messages of matching severity.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.client.CIMClient;

import org.apache.log4j.PropertyConfigurator;

/**
 *Class that excutes and entire test for the TestCaseHolder sections of the xml populates parameters object
 * throws CIMExceptions
 */
public class Verifier {
	// configure logging with defaults before the first logger is created
	static {
		// Static initializers run in textual order, so this runs before the logger field below is
		// created; -1 matches no debug level, so initLogger leaves the package category to the
		// properties file.
		initLogger(-1);
	}
	private static TalraNixLogger logger =
		TalraNixLogger.getLogger(Verifier.class.getName());
	private CIMOMConnector cconnector;
	private ValidationReporter reporter;
	private TestReport report;
	private PVParameters parameters;
	/**
	 * Static so that main's catch block can read it even when the constructor failed partway; init
	 * sets it from the parameters.
	 */
	private static boolean verbose = false;
	/**
	 * These four types are resolved once at class load and used as exact parameter-type arrays
	 * when looking up checker methods; if any is missing, the Error thrown below makes the class
	 * unusable.
	 */
	private static Class cimClassType = null;
	private static Class cimInstanceType = null;
	private static Class cimObjectPathType = null;
	private static Class cimPropertyType = null;
	static {
		try {
			cimClassType = Class.forName("javax.wbem.cim.CIMClass");
			cimInstanceType = Class.forName("javax.wbem.cim.CIMInstance");
			cimObjectPathType = Class.forName("javax.wbem.cim.CIMObjectPath");
			cimPropertyType = Class.forName("javax.wbem.cim.CIMProperty");
		} catch (ClassNotFoundException ne) {
			throw new Error(ne);
		}
	}
	
	/**
	 * User passes in command line args 
	 */
	public Verifier(String[] args) {
		init(args);
	}

	/**
	 * The order matters: parameters must exist before verbose is read and before the connector is
	 * built, and prepareReporter reads the connector's parameters. A CIMException is wrapped in an
	 * Error so the constructor needs no throws clause.
	 */
	private void init(String[] args){
		prepareInputData(args);
		Verifier.verbose=parameters.getVerbose();
		try {
			cconnector = new CIMOMConnector(parameters);
		} catch (CIMException ce) {
			throw new Error(ce.getMessage(), ce);
		}
		prepareReporter();
	}
	private void prepareInputData(String[] args) {
		parameters = new PVParameters(args);
		// Replaces the default logging set up in the static block with the user's debug level.
		initLogger(parameters.getDebug());
		String testCaseFilename = parameters.getTestCaseFilename();
		if (testCaseFilename != null) {
			// The test case file and the target file are both optional; input is validated only
			// after both have been loaded.
			parameters.loadTestCaseFile(testCaseFilename);		}
		String targetFilename = parameters.getTargetFilename();
		if(targetFilename != null){
			parameters.loadTargetFile(targetFilename);
		}
		parameters.validateInputData();	
	}
		
	private void prepareReporter(){
		// The reporter id is the test run id followed by the version in brackets, e.g. run id "r1"
		// and version "2" give "r1[2]".
		String id = cconnector.getPVParameters().getTestRunId()+"["+
		cconnector.getPVParameters().getVersion()+"]";
		reporter = new ValidationReporter(id);
	}	
	/**
	 * Reads what the reporter gathered, so it is meant to run after validate.
	 */
	public void report(){
		report = new TestReport(reporter,cconnector.getPVParameters());
		this.report.printReport();
	}
	public void validate() throws CIMException {
		// The names are copied into a Vector so that Collections.sort can order them by name,
		// which makes the run order independent of HashSet iteration order.
		Vector classesToTest = new Vector();
		classesToTest.addAll(getClassesToTest());
		if(classesToTest.size()==0){
			logger.fatalFromKey("no-classes-to-test");
			// Exits with status 1 and prints no report.
			System.exit(1);
		}else{
			Collections.sort(classesToTest);
		}
		for(int i=0 ; i<classesToTest.size() ; i++){
			String className=(String)classesToTest.elementAt(i);
			logger.debug("testing class "+className);
			validateClass(className);
		}
	}
	/**
	 * The HashSet merges duplicates, so a class matched by a glob and also served by a listed
	 * provider is tested once. Either source may be null and is then skipped.
	 */
	private Collection getClassesToTest(){
		HashSet testedClasses = new HashSet();
		Collection targetClasses = parameters.getTargetClasses();
		if(targetClasses!=null){
			for(Iterator it = targetClasses.iterator() ; it.hasNext(); ){
				String targetClass=(String)it.next();
				Vector v = PProverUtil.classNameGlob(cconnector.getCIMClient(),targetClass);
				testedClasses.addAll(v);
			}
		}
		Collection providers = parameters.getTargetProviders();
		if(providers!=null){
			for(Iterator it = providers.iterator() ;  it.hasNext() ; ){
				String provider = (String)it.next();
				Vector v = PProverUtil.getClassesForProvider(cconnector.getCIMClient(),provider);
				testedClasses.addAll(v);
			}
		}
		return testedClasses;
	}
	/**
	 * Test cases come from the map's values, so their run order follows the map's iteration order.
	 * During grouping every case is passed to setTestCase, enabled or not. An enabled case whose
	 * scope is not class, instance or property aborts the run with an Error before any test
	 * executes.
	 */
	public void validateClass(String className) throws CIMException {
		reporter.addTestedClass(className);
		Map mp = parameters.getTestCases();
		Vector testCases = new Vector();
		testCases.addAll(mp.values());
		ArrayList classTests = new ArrayList();
		ArrayList instanceTests = new ArrayList();
		ArrayList propertyTests = new ArrayList();
		for (int i=0 ; i<testCases.size() ; i++){
			TestCaseHolder testCase=(TestCaseHolder) testCases.elementAt(i);
			reporter.setTestCase(testCase);
			if (testCase.isEnabled()){
				String type = testCase.getScope();
				if(type.equalsIgnoreCase("class")){
					classTests.add(testCase);
				}else if(type.equalsIgnoreCase("instance")){
					instanceTests.add(testCase);
				}else if(type.equalsIgnoreCase("property")){
					propertyTests.add(testCase);
				}else{
					throw new Error("Foul test case type=" + type);
				}
			}
		}
		CIMClient cimClient = cconnector.getCIMClient();	
		Enumeration en = null;
		CIMObjectPath classPath = new CIMObjectPath(className);
		CIMClass cc = null;
		//runClassTests
		reporter.reset();
		reporter.setCurrentCimClass(className);
		// The class is fetched once and shared by every class, instance and property test for it;
		// a CIMException here propagates out of validate, unlike an enumeration failure.
		cc = cimClient.getClass(classPath,false,true,true,null);
		runClassTests(classTests,cc,cimClient);
		
		// Class tests have already run at this point, so indication classes still get those.
		if (cc.getQualifier("indication") != null) {
			// indication classes get no instance or property tests
			return;
		}
		// runInstanceTests
		try {
			// An enumeration failure is recorded as fatal for this class, and its instance and
			// property tests are skipped; validate then moves on to the next class.
			en = cimClient.enumerateInstanceNames(classPath);
		} catch (CIMException ce) {
			reporter.fatal("enumerationFailed",
				"Enumeration failed ("+ce.getMessage()+")");
			return;
		}
		while (en.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) en.nextElement();
			logger.trace1("testing: " + op);
			reporter.setCurrentCimInstance(op.toString());
			// Each instance is fetched in full and counted as tested under its class name before
			// any test runs on it.
			CIMInstance ci = cimClient.getInstance(op, false, true, true, null);
			reporter.addTestedInstance(className);
			for(int i=0;i<instanceTests.size();i++){
				TestCaseHolder testCase = (TestCaseHolder)instanceTests.get(i);
				if(testCase.isEnabled()){
					reporter.setTestCase(testCase);
					// A fresh checker is built for every test on every instance. When its class
					// can't be loaded or instantiated, getCheckerInstance logs the cause and
					// returns null, and the test is skipped.
					ProviderChecker checkerInstance = getCheckerInstance(testCase);
					if (checkerInstance != null) {
						checkerInstance.setCIMClient(cimClient);
						checkerInstance.setReporter(reporter);
						checkerInstance.setVerbose(cconnector.getPVParameters().getVerbose());
						String testname= testCase.getTestname();
						logger.trace2("testcase: "+testname);
						Class checkerInstanceClass = checkerInstance.getClass();
						Class parameterTypes[] = {cimClassType, cimInstanceType};
						Object[] args={cc,ci};
						// The method must be declared on the checker class itself with exactly
						// (CIMClass, CIMInstance) parameters; otherwise getMethodByName throws an
						// Error that ends the run.
						Method method=getMethodByName(checkerInstanceClass,testname,parameterTypes);
						Object result=invokeCheckerMethod(method,checkerInstance,args);
						// Only a Boolean false return is logged here; findings reach the reporter
						// through the checker itself or through a thrown diagnostic.
						if(result instanceof Boolean && ((Boolean)result).booleanValue()==false){
							logger.trace2("FAILED");
						}
					} else {
						continue;
					}
				}
			}
			for ( int i=0 ; i<propertyTests.size() ; i++){
				TestCaseHolder testCase = (TestCaseHolder)propertyTests.get(i);
				if(testCase.isEnabled()){
					reporter.setTestCase(testCase);
					ProviderChecker checkerInstance=getCheckerInstance(testCase);
					if(checkerInstance != null){
						checkerInstance.setCIMClient(cimClient);
						checkerInstance.setReporter(reporter);
						checkerInstance.setVerbose(cconnector.getPVParameters().getVerbose());
						String testname= testCase.getTestname();
						logger.trace2("testcase: "+testname);
						Class checkerInstanceClass=checkerInstance.getClass();
						Class parameterTypes[] = {cimClassType, cimInstanceType,cimPropertyType};
						// Property tests run once per property of each instance: an instance with
						// 3 properties and 2 property tests gives 6 calls, each labelled
						// className.propertyName.
						for(Iterator it=ci.getProperties().iterator() ; it.hasNext() ; ){
							CIMProperty cp = (CIMProperty)it.next();			
							reporter.setCurrentCimProperty(className+"."+cp.getName());
							Object[] args={cc,ci,cp};
							Method method=getMethodByName(checkerInstanceClass,testname,parameterTypes);		
							Object result=invokeCheckerMethod(method,checkerInstance,args);
							if(result instanceof Boolean && ((Boolean)result).booleanValue()==false){
								logger.trace2("FAILED");
							}
						}
					}else{
						continue;
					}	
				}
			}
		}
	}
	/**
	 * Follows the same pattern as the instance tests, except that the checker method takes only
	 * the CIMClass.
	 */
	private void runClassTests(ArrayList classTests,CIMClass cc,CIMClient cimClient){
		for(int i=0; i<classTests.size(); i++){
			TestCaseHolder testCase = (TestCaseHolder)classTests.get(i);
			if(testCase.isEnabled()){
				reporter.setTestCase(testCase);
				Class parameterTypes[] = {cimClassType};
				Object[] args={cc};
				ProviderChecker checkerInstance = getCheckerInstance(testCase);
				if(checkerInstance != null){
					checkerInstance.setCIMClient(cimClient);
					checkerInstance.setReporter(reporter);
					checkerInstance.setVerbose(cconnector.getPVParameters().getVerbose());
					String testname= testCase.getTestname();
					logger.trace2("testcase: "+testname);
					Class checkerInstanceClass=checkerInstance.getClass();
					Method method=getMethodByName(checkerInstanceClass,testname,parameterTypes);
					Object result=invokeCheckerMethod(method,checkerInstance,args);
					if(result instanceof Boolean && ((Boolean)result).booleanValue()==false){
						logger.trace2("FAILED");
					}
				}
			}else{
				continue;
			}
		}	
	}
	/**
	 * Exceptions thrown inside a checker arrive wrapped in InvocationTargetException. The cause's
	 * diagnostic type chooses the severity; any other cause is reported as an error using its
	 * toString, and its stack trace is logged at debug. In all these cases the result is null.
	 */
	private Object invokeCheckerMethod(Method method,ProviderChecker checkerInstance,Object[] args){
		Object result=null;
		try {
			result=invokeMethod(method,checkerInstance,args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if(cause==null){
				cause=e;
			}			
			if(cause instanceof ErrorDiagnostic){
				this.reporter.error("testFailed",cause.getMessage());
			}else if(cause instanceof FatalDiagnostic){
				this.reporter.fatal("testFailed",cause.getMessage());
			}else if(cause instanceof WarningDiagnostic){
				this.reporter.warn("testFailed",cause.getMessage());
			}else{
				StringWriter stackTrace = new StringWriter();
				PrintWriter writer = new PrintWriter(stackTrace);
				cause.printStackTrace(writer);
				logger.debug(stackTrace.getBuffer().toString());
				this.reporter.error("testFailed",cause.toString());
			}
		}
		return result;	
	}
	/**
	 * An access or argument mismatch returns Boolean.FALSE, which callers only log as FAILED; no
	 * reporter message is made.
	 */
	private Object invokeMethod(Method method,ProviderChecker checkerInstance,Object[] args) throws InvocationTargetException{
		Object obj=null;
		try {
			obj=((Method)method).invoke(checkerInstance,args);
		} catch (IllegalAccessException e ) {
			return Boolean.FALSE;
		} catch (IllegalArgumentException e){
			return Boolean.FALSE;
		}
		return obj;
	}
	/**
	 * getDeclaredMethod finds only methods declared directly on this class, not inherited ones,
	 * and matches the parameter types exactly.
	 */
	private Method getMethodByName(Class checkerInstanceClass,String testname,Class parameterTypes[]){
		try {
			Method method=checkerInstanceClass.getDeclaredMethod(testname,parameterTypes);	
			return method;
		} catch (NoSuchMethodException e) {
			throw new Error(e);
		} catch (SecurityException e) {
			throw new Error(e);
		} 
	}
	/**
	 * The implementation class needs a public no-argument constructor. A class that does not
	 * implement ProviderChecker causes a ClassCastException, which is not caught here.
	 */
	private ProviderChecker getCheckerInstance(TestCaseHolder testCase) {
		try {
			Class implementationClass=Class.forName(testCase.getImplementationClass());
			Constructor constructor = implementationClass.getConstructor();
			Object implementationInstance=constructor.newInstance();
			return (ProviderChecker)implementationInstance;
		} catch (ClassNotFoundException e) {
			reporter.debug(e.getMessage(),e);   
		} catch (NoSuchMethodException ne) {
			reporter.debug(ne.getMessage(),ne);
		} catch (InstantiationException ie) {
			reporter.debug(ie.getMessage(),ie);
		} catch (IllegalAccessException le) {
			reporter.debug(le.getMessage(),le);
		} catch (InvocationTargetException ine) {
			reporter.debug(ine.getMessage(),ine);
		}
		return null;
   }
	
	/* Not implemented */
	public void validateFunction(Object[] testCase, String className, ProviderChecker checker) {
		for (int i = 0; i < testCase.length; i++) {
			
		}
	}
	
	public void validateFunctions(Vector testCaseHolder, String className, ProviderChecker checker) {
		for (int i = 0; i < testCaseHolder.size(); i++) {
			Vector v = (Vector)testCaseHolder.elementAt(i);
			// v is statically a Vector, so the Vector overload below is chosen, not the Object[]
			// one.
			validateFunction(v, className, checker);
		}
		
	}
	/**
	 * Element 0 holds the method name and element 1 the template name. A TemplateChecker is called
	 * with (CIMObjectPath, String), any other checker with the CIMObjectPath alone; the result is
	 * printed to standard output as PASSED or FAILED.
	 */
	public void validateFunction(Vector testCaseHolder, String className, ProviderChecker pc) {
		boolean use2param = false;
		String testCaseName = (String)testCaseHolder.elementAt(0);
		String templateName = (String)testCaseHolder.elementAt(1);
		Object[] argList;
		if (pc instanceof TemplateChecker) {
			argList = new Object[2];
			argList[0] = new CIMObjectPath(className);
			argList[1] = templateName;
			use2param = true;
		} else {
			argList = new Object[1];
			argList[0] = new CIMObjectPath(className);
		}
		System.out.println("[TestCase] " + testCaseName);
		try {
			Class[] cls;
			if (use2param) {
			
				cls = new Class[2];
				cls[0] = Class.forName("javax.wbem.cim.CIMObjectPath");
				cls[1] = Class.forName("java.lang.String");
			} else {
				cls = new Class[1];
				cls[0] = Class.forName("javax.wbem.cim.CIMObjectPath");
			}
			Method method = pc.getClass().getDeclaredMethod(testCaseName, cls);
			Object obj = method.invoke(pc, argList);
			Boolean retVal = (Boolean)obj;
			if (retVal.booleanValue()) {
				System.out.println("PASSED " + testCaseName + " test.");
			} else {
				System.out.println("FAILED " + testCaseName + " test.");
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException ae) {
			ae.printStackTrace();
		} catch (InvocationTargetException ie) {
			ie.printStackTrace();
		} catch (ClassNotFoundException ce) {
			ce.printStackTrace();
		}
	}
	/**
	 * Linear scan using Method.equals, which compares declaring class, name, parameter types and
	 * return type.
	 */
	public boolean hasMethodAlreadyExecuted(Method m, Vector v) {
		for (int i = 0; i < v.size(); i++) {
			Method tempMethod = (Method)v.elementAt(i);
			if (m.equals(tempMethod)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Any Throwable ends up in the catch block, including Errors raised during init or method
	 * lookup.
	 */
	public static void main(String[] args){
		try{
			Verifier v = new Verifier(args);
			//execute test
			v.validate();
			//report;
			v.report();
		}catch(Throwable e){
			Throwable cause=e;			
			// Verbose mode prints the full stack trace; otherwise each exception in the cause chain
			// is printed on its own line. Either way the exit status is 1.
			if(Verifier.verbose) {
				cause.printStackTrace(System.err);

				System.exit(1);
			} else {
				while(cause != null) {
					System.err.println(cause);
					cause = cause.getCause();
				}
				System.exit(1);
			}
		}	
	}
	public static void initLogger(int debug) {
		// Loaded through the system class loader from the classpath; a missing resource raises an
		// Error.
		String resourceFile = "com/talranix/wbemext/apps/pprover/providervalidatorlog4j.properties";
		try {
			InputStream stream = ClassLoader.getSystemResourceAsStream(resourceFile);
			if (stream == null) {
				throw new Error("Can't load " + resourceFile);
			}

			Properties properties = new Properties();
			properties.load(stream);

			String key = "log4j.category.com.talranix.wbemext.apps.pprover";


			// Debug levels 0 to 3 map to DEBUG, TRACE1, TRACE2 and TRACE3 for the package
			// category, with the TRACE levels using log4j's "level#class" form for a custom
			// priority. Any other value removes the key, so the category takes its level from its
			// parent logger.
			if(debug == 0) {
				properties.setProperty(key, "DEBUG");
			}
			else if(debug == 1) {
				properties.setProperty(key, "TRACE1#com.talranix.log.TalraNixPriority");
			}
			else if(debug == 2) {
				properties.setProperty(key, "TRACE2#com.talranix.log.TalraNixPriority");
			}
			else if(debug == 3) {
				properties.setProperty(key, "TRACE3#com.talranix.log.TalraNixPriority");
			} else {
				properties.remove(key);
			}
			PropertyConfigurator.configure(properties);

		}catch(IOException e){
			throw new  Error(resourceFile + ": " + e.getMessage(), e);
		}
	}
	 
}
