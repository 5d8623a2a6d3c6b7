/*
 * Describes one configured test: its names, description, error message, enable flag, scope, and
 * the class and method that implement it. The getters substitute defaults for unset fields, so
 * callers normally see "" or a default rather than null.
 */
package com.talranix.wbemext.apps.pprover;

public class TestCaseHolder {
    private String name;

    private String testname;

    private String description;

    private String errorMsg;
 
    /**
     * Enable and scope start at their defaults, and getEnable and getScope restore those defaults
     * if a setter later stores null.
     */
    private String enable = "true";
    
    private String scope = "general";

    private String implementationClass;

    private String implementationMethod;
     

    public TestCaseHolder() {
	name = null;
	testname = null;
	description = null;
	errorMsg = null;
	implementationClass = null;
	implementationMethod = null;
    }
   
    public void setName(String name) {
	this.name = name;
    }

    public void setTestname(String testname) {
	this.testname = testname;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public void setErrorMsg(String errorMsg) {
	this.errorMsg = errorMsg;
    }

    public void setEnable(String enable) {
	this.enable = enable;
    }
    
    public void setScope(String scope) {
	this.scope = scope;
    }
    
    public void setImplementationClass(String implementationClass) {
	this.implementationClass = implementationClass;
    }

    public void setImplementationMethod(String implementationMethod) {
	this.implementationMethod = implementationMethod;
    }

    /**
     * Name and testname both fall back to the implementation method, which is itself "" when
     * unset, so a fresh holder returns "" from both.
     */
    public String getName() {
	return name==null?getImplementationMethod():name;
    }

    public String getTestname() {
	return testname==null?getImplementationMethod():testname;
    }

    public String getDescription() {
	return description==null?"":description;
    }

    
    public String getEnable() {
	return enable==null?"true":enable;
    }

    /**
     * Only a case-insensitive "true" enables the test; any other text, such as "yes", disables it.
     */
    public boolean isEnabled() {
	return getEnable().equalsIgnoreCase("true");
    }

    public String getScope() {
	return scope==null?"general":scope;
    }

    public String getImplementationClass() {
	return implementationClass==null?"":implementationClass;
    }

    public String getImplementationMethod() {
	return implementationMethod==null?"":implementationMethod;
    }

    /**
     * Reads the raw fields rather than the getters, so unset fields print as null, e.g.
     * "null.null.null.null" for a fresh holder.
     */
    public String toString() {
	return name+"."+testname+"."+description+"."+errorMsg;
    }
}
