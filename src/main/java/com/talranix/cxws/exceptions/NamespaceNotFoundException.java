package com.talranix.cxws.exceptions;

public class NamespaceNotFoundException extends NotFoundException {
    private String namespaceName;

    public NamespaceNotFoundException() { super(); }
    public NamespaceNotFoundException(String namespaceName) {
        super("No namespace named " + namespaceName);
        this.namespaceName = namespaceName;
    }
    public String getNamespaceName() { return namespaceName; }
}
