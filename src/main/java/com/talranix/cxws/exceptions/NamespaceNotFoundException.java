/*
 * Signals that no namespace has the given name; the message quotes the name as passed.
 */
package com.talranix.cxws.exceptions;

public class NamespaceNotFoundException extends NotFoundException {
    public NamespaceNotFoundException() { super(); }
    public NamespaceNotFoundException(String namespaceName) {
        super("No namespace named " + namespaceName);
    }
}
