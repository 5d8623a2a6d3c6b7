/*
 * Prints a plain-text summary of a ValidationReporter's results to standard output: a header built
 * from the run parameters, the tested classes with their instance counts, then each non-empty
 * severity group with its findings numbered in order.
 */
package com.talranix.wbemext.apps.pprover;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class TestReport {
    private ValidationReporter reporter;
    private PVParameters parameters;
    private PrintStream out;

    public TestReport(ValidationReporter reporter, PVParameters parameters) {
	this.reporter=reporter;
	this.parameters=parameters;
	this.out=System.out;
    }

    public void printReport() {
	out.println("TEST RESULTS");
	out.println("Hostname: "+parameters.getHostname());
	out.println("Namespace: "+parameters.getNameSpace());
	out.println("Test version: "+parameters.getVersion());
	// Appends the current time in milliseconds to the run id, so every printed report carries a
	// different run label.
	out.println("Test Run: "+parameters.getTestRunId()+"_"+
		    Calendar.getInstance().getTime().getTime());
	out.println("Date: "+Calendar.getInstance().getTime().toString()+"\n\n");
	
	printClassesTested();
	String rlist[]=reporter.getSeverities();

	// The loop index is the position in getSeverities, so group numbers are 0 for WARNING, 1 for
	// ERROR and 2 for FATAL even when earlier groups are empty and skipped.
	for(int i=0; i<rlist.length; i++) {
	    String severity = rlist[i];
	    String ucSeverity = severity.toUpperCase();
	    Collection c = reporter.getDiagnostics(severity);
	    int count = c.size();
	    if(count>0) {
		out.println("--------------------");
		out.println(ucSeverity+": total "+count+"\n");

		int k = 0;
		for(Iterator it = c.iterator();it.hasNext();) {
		    ReportContentItem reportContentItem = 
			(ReportContentItem)it.next();
		    String suffix="";
		    String name = reportContentItem.getName();
		    if(name!=null) {
			suffix="_"+name;
		    }
	            // Entries read as group index then entry index, e.g. the third error item named
	            // chk prints "1.2_chk", and an unnamed one prints "1.2".
	            out.println(""+i+"."+(k++)+suffix);
	            // The class line is skipped when a property is set, because the property line
	            // already shows the class as Class.property.
	            if(reportContentItem.getCimClass()!=null && 
	       	      reportContentItem.getProperty()==null){
	       		out.println("Class: "+reportContentItem.getCimClass());
	            }
	       
	            if(reportContentItem.getCimInstance()!=null) {
	       		out.println("Instance: "+reportContentItem.getCimInstance());
	            }
	       
	            if(reportContentItem.getProperty()!=null) {
		        out.println("Property: "+
		       	    reportContentItem.getCimClass()+"."+
		       	    reportContentItem.getProperty());

	            }
	        
	            out.println(reportContentItem.getDescription());
	       
	            String diagnostic = reportContentItem.getDiagnostic();
	            if(diagnostic!=null) {
		        out.println("\t"+diagnostic);
	            }
		    out.println();
		}
	    }
	}
    }

    private void printClassesTested() {
	Iterator it = reporter.getTestedClasses();
	if(it==null) {
	    out.println("NO CLASSES TESTED");
	} else {
	    out.println("CLASSES TESTED:");
	    for(;it.hasNext();) {
		String className = (String)it.next();
		int n = reporter.getTestedInstanceCount(className);
		out.println("  "+className+" ("+n+" instances)");
	    }
	}
    }

}
