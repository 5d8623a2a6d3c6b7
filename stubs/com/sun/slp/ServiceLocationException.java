/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

public class ServiceLocationException extends Exception {
    public static final short NETWORK_ERROR = 3;

    private final short errorCode;

    public ServiceLocationException(short errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public short getErrorCode() {
        return errorCode;
    }
}
