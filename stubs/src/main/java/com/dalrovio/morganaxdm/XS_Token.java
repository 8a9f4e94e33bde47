/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public class XS_Token extends XS_AnyAtomicType {
    XS_Token(String type, String value) {
        super(xsType(type), value);
    }

    public static XS_Token makeXS_Token(String value) {
        return new XS_Token("token", value);
    }
}
