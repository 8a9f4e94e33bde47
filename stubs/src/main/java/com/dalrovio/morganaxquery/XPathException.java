/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxquery;

public class XPathException extends Exception {
    public enum ExceptionCode {
        INTERNAL_ERROR, XPTY0004
    }

    private final ExceptionCode theCode;

    public XPathException(ExceptionCode code, String message) {
        super(message);
        theCode = code;
    }

    public ExceptionCode getCode() {
        return theCode;
    }
}
