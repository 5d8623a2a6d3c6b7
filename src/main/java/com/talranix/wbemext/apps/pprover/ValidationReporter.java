/*
 * Collects validation findings for a run together with the classes and instances that were
 * checked. Callers set the current test case and CIM class, instance and property; each warn,
 * error or fatal call then records a ReportContentItem stamped with that context. Queries filter
 * the single findings list by severity, and TestReport reads them along with the per-class
 * instance counts.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ValidationReporter {
    private TalraNixLogger logger =
    		TalraNixLogger.getLogger(ValidationReporter.class.getName());

    private String globalId=null;

    /**
     * Context copied into every finding created while it is set; it stays in force until changed
     * or cleared by reset.
     */
    private TestCaseHolder currentTestCase;
    private String currentCimClass;
    private String currentCimInstance;
    private String currentCimProperty;

    /**
     * All findings of every severity in the order they were recorded.
     */
    private Collection diagnostics=new ArrayList();

    /**
     * Maps class name to the number of instances tested; a class added without instances maps to
     * 0.
     */
    private Map testedClasses = new HashMap();

    public ValidationReporter() {
	init();
    }

    public ValidationReporter(String globalId) {
	this.globalId=globalId;
	init();
    }

    private void init() {
    }

    public void setTestCase(TestCaseHolder tch) {
	currentTestCase=tch;
    }

    public TestCaseHolder getTestCase() {
	return currentTestCase;
    }

    /**
     * warn
     * @param key
     * @param s
     */
    public void warn(String key, String s) {
	// Unlike error and fatal, this records the finding without also writing it to the logger.
	createDiagnostic(s,ReportContentItem.WARNING);
    }

    public void debug(String s, Throwable t) {
	logger.debug(s,t);
    }
    
    /**
     * fatal
     * @param key
     * @param s
     */
    public void fatal(String key, String s) {
	createDiagnostic(s,ReportContentItem.FATAL);
	logger.debug(s);
    }

    /**
     * Snapshots the current context at call time, so later setCurrent calls do not alter findings
     * already recorded.
     */
    private void createDiagnostic(String s, int severity) {
	ReportContentItem rc=new ReportContentItem(null,s);
	rc.setCimClass(currentCimClass);
	rc.setCimInstance(currentCimInstance);
	rc.setProperty(currentCimProperty);
	rc.setTestCase(currentTestCase);
	rc.setSeverity(severity);
	addToDiagnostics(rc);
    }

    private void addToDiagnostics(ReportContentItem rc) {
	diagnostics.add(rc);
    }

    /**
     * error
     * @param key
     * @param s
     */
    public void error(String key, String s) {
	createDiagnostic(s,ReportContentItem.ERROR);
	logger.debug(s);
    }

    /**
     * trace
     * @param errmsg
     */
    public void trace(String errmsg) {
	logger.trace2(errmsg);
    }

    public int getErrorCount() {
	return getErrorC().size();
    }

    public int getFatalCount() {
	return getFatalC().size();
    }

    public int getWarnCount() {
	return getWarnC().size();
    }

    public int getTotal() {
	return diagnostics.size();
    }

    /**
     * Unrecognised names return 0 rather than failing; note the word here is "warn", whereas
     * getDiagnostics expects "WARNING".
     */
    public int getCount(String errorName) {
	// errorName is either error/fatal/warn
	if(errorName.equalsIgnoreCase("error")) {
		return getErrorCount();
	}else if(errorName.equalsIgnoreCase("fatal")) {
		return getFatalCount();
	}else if(errorName.equalsIgnoreCase("warn")) {
		return getWarnCount();
	}
	return 0;
    }

    public String getGlobalId() {
	return globalId;
    }

    /**
     * @return Returns the ErrorC.
     */
    public Collection getErrorC() {
	return getDiagnosticsBySeverity(ReportContentItem.ERROR);
    }

    /**
     * Builds a new list on every call by scanning all findings, keeping their recording order;
     * changing the returned list does not affect the stored findings.
     */
    private Collection getDiagnosticsBySeverity(int severity) {
	Collection errorC = new ArrayList();
	for(Iterator it = diagnostics.iterator(); it.hasNext(); ) {
	    ReportContentItem reportContentItem = 
		(ReportContentItem)it.next();
	    if(reportContentItem.getSeverity()==severity) {
		errorC.add(reportContentItem);
	    }
	}
	return errorC;
    }

    /**
     * @return Returns the FatalC.
     */
    public Collection getFatalC() {
	return getDiagnosticsBySeverity(ReportContentItem.FATAL);
    }

    /**
     * @return Returns the WarnC.
     */
    public Collection getWarnC() {
	return getDiagnosticsBySeverity(ReportContentItem.WARNING);
    }

    /**
     * Clears only the context; recorded findings and tested-class counts are kept.
     */
    public void reset() {
	currentCimClass=null;
	currentCimInstance=null;
	currentCimProperty=null;
	currentTestCase=null;
    }

    public void setCurrentCimClass(String currentCimClass) {
	this.currentCimClass = currentCimClass;
    }

    public void setCurrentCimInstance(String currentCimInstance) {
	this.currentCimInstance = currentCimInstance;
    }

    public void setCurrentCimProperty(String currentCimProperty) {
	this.currentCimProperty = currentCimProperty;
    }

    /**
     * Returns null for any severity other than the three names, matched ignoring case.
     */
    public Collection getDiagnostics(String severity) {
	if(severity.equalsIgnoreCase("WARNING")) {
		return getWarnC();
	}else if(severity.equalsIgnoreCase("ERROR")) {
		return getErrorC();
	}else if(severity.equalsIgnoreCase("FATAL")) {
		return getFatalC();
	}
	return null;
    }

    /**
     * This order sets TestReport's group numbering, so reordering it renumbers printed entries.
     */
    public String[] getSeverities() {
	return new String[] { "WARNING","ERROR","FATAL"};
    }

    public void addTestedClass(String className) {
	if(!testedClasses.containsKey(className)) {
	    testedClasses.put(className,new Integer(0));
	}
    }

    /**
     * Adds the class first so the lookup below never finds null; e.g. the first call for a new
     * class stores 0 and then 1.
     */
    public void addTestedInstance(String className) {
	addTestedClass(className);
	Integer n = (Integer)testedClasses.get(className);
	testedClasses.put(className,new Integer(1+
			((Integer)n).intValue()));
    }

    public Iterator getTestedClasses() {
	Iterator it = testedClasses.keySet().iterator();
	return it;
    }

    /**
     * The class must already have been added; for an unknown name the map returns null and
     * intValue throws NullPointerException.
     */
    public int getTestedInstanceCount(String className) {
	Integer n = (Integer)testedClasses.get(className);
	return ((Integer)n).intValue();
    }

}
