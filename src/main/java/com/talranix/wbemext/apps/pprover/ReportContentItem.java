/*
 * Holds one reported finding: its description, a severity level, the test case active when it was
 * raised, and the CIM class, instance and property it concerns.
 */
package com.talranix.wbemext.apps.pprover;

public class ReportContentItem {
    /**
     * Severity codes stored in severity; ValidationReporter filters findings by comparing against
     * these exact values, so an item whose severity is never set stays 0 and matches none of them.
     */
    public static final int WARNING=1;
    public static final int ERROR=2;
    public static final int FATAL=3;
    private String name;
    private int severity;
    private TestCaseHolder tch;
    private String description;
    private String diagnostic;

    String cimClass;
    String cimInstance;
    String cimProperty;

    /**
     * The name may be null, and TestReport then prints the entry number without a name suffix.
     */
    public ReportContentItem(String name, String description) {
	this.name = name;
	this.description = description;
    }

    public void setTestCase(TestCaseHolder tch) {
	this.tch=tch;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getDescription() {
	return description;
    }

    public String getName() {
	return name;
    }

    public String getDiagnostic() {
	return diagnostic;
    }

    public TestCaseHolder getTestCase() {
	return tch;
    }

    public String getCimClass() {
	return cimClass;
    }

    public void setCimClass(String cimClass) {
	this.cimClass=cimClass;
    }

    public String getCimInstance() {
	return cimInstance;
    }

    public void setCimInstance(String cimInstance) {
	this.cimInstance=cimInstance;
    }

    public String getProperty() {
	return cimProperty;
    }

    public void setProperty(String property) {
	cimProperty=property;
    }

    public int getSeverity() {
	return severity;
    }

    public void setSeverity(int severity) {
	this.severity = severity;
    }

}
