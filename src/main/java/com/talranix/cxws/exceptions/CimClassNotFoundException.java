/*
 * An exception for a class that has no definition in a namespace. getConstructorArguments returns
 * only the class name, and the Object[] constructor rebuilds the exception from that array.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxNamespace;

public class CimClassNotFoundException extends NotFoundException implements Reconstructable {
    private String className;
    
    public CimClassNotFoundException(CxNamespace ns, String className) {
        super(ns, "class", className);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public Object[] getConstructorArguments() {
        return (new Object[] { className });
    }

    /**
     * An empty array gives an empty class name and a message that ends in a space.
     */
    public CimClassNotFoundException(Object[] args) {
        super("No definition for class " + (args.length > 0 ? args[0] : ""));
        this.className = (String) (args.length > 0 ? args[0] : "");
    }
    
}
