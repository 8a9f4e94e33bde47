/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import javax.xml.namespace.QName;

public class XSLTException extends Exception {
    private final QName theCode;
    private final boolean theUserTermination;

    public XSLTException(String message) {
        this(null, false, message, -1, -1, null);
    }

    /**
     * The location is not kept by this stand-in.
     */
    public XSLTException(QName code, boolean userTerminated, String message, int line, int column, String systemId) {
        super(message);
        theCode = code;
        theUserTermination = userTerminated;
    }

    public QName getCode() {
        return theCode;
    }

    public boolean isUserTerminated() {
        return theUserTermination;
    }
}
