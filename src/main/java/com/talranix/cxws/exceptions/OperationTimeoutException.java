/*
 * Checked exception whose message always reads that the operation timed out.
 */
package com.talranix.cxws.exceptions;

public class OperationTimeoutException extends Exception {
    public OperationTimeoutException() { super("Operation timed out"); }
}
