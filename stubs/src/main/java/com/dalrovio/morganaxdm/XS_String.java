/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public class XS_String extends XS_AnyAtomicType {
    public XS_String(String value) {
        super(xsType("string"), value);
    }
}
