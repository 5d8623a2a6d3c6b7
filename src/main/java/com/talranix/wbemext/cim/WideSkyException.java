/*
 * Describes a failed Session call as a CIMException with CIM_ERR_FAILED, holding the error code,
 * error text, session details and symmId. The constructor reads its own stack trace once to find
 * the function name and whether error handling is nested. getMessage and getDescription build the
 * same text from these fields.
 */
package com.talranix.wbemext.cim;

import javax.wbem.cim.CIMException;

public class WideSkyException extends CIMException {
    
    private int errorCode;
    private String perror;
    private String sessionInfo;
    private String functionName;
    private String symmId;
    private boolean inHandleError;
    
    public WideSkyException(int errorCode, String perror, String sessionInfo, String symmId) {
        super(CIMException.CIM_ERR_FAILED);
        
        this.errorCode = errorCode;
        this.perror = perror;
        this.sessionInfo = sessionInfo;
        this.symmId = symmId;
        
        StackTraceElement[] trace = getStackTrace();
        functionName = "Unknown";
        // The loop has no break, so each matching Session frame overwrites the name and the last
        // match in the trace wins, which is the outermost Session caller. With no match the name
        // stays "Unknown".
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().equals("com.talranix.elementManager.storageProvider.emc.jni.Session")
                    && !trace[i].getMethodName().equals("makeWideSkyException")
                    && !trace[i].getMethodName().equals("handleError")) {
                functionName = trace[i].getMethodName();
            }
        }
        
        int count = 0;
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().equals("com.talranix.elementManager.storageProvider.emc.jni.Session")
                    && trace[i].getMethodName().equals("handleError")) {
                count++;
            }
        }
        
        // True only when three or more handleError frames are on the stack.
        inHandleError = count > 2;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public String getFunctionName() {
        return functionName;
    }
    
    public String getSymmId() {
        return symmId;
    }
    
    public boolean isInHandleError() {
        return inHandleError;
    }
    
    /**
     * Optional parts are added only when non-null. For example, code 5, perror "busy", no symmId,
     * no session and function name Unknown give "Widesky function Unknown failed with error code 5
     * (busy)".
     */
    public String getMessage() {
        String message = "Widesky function " + functionName + " failed with error code " + errorCode;
        if (perror != null) {
            message = message + " (" + perror + ")";
        }
        if (symmId != null) {
            message = message + "; symmId: " + symmId;
        }
        if (sessionInfo != null) {
            message = message + "; session info: " + sessionInfo;
        }
        return message;
    }
    
    public String getDescription() {
        return getMessage();
    }
}
