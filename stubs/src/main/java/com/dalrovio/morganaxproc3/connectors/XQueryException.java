/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

public class XQueryException extends Exception {
    public XQueryException(String message) {
        super(message);
    }
}
