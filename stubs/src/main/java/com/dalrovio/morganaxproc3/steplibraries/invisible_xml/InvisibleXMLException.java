/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

public class InvisibleXMLException extends Exception {
    private final int theCode;

    public InvisibleXMLException(int code, String message) {
        super(message);
        theCode = code;
    }

    public int getCode() {
        return theCode;
    }
}
