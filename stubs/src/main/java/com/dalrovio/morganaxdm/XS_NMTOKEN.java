/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public class XS_NMTOKEN extends XS_Token {
    XS_NMTOKEN(String value) {
        super("NMTOKEN", value);
    }
}
