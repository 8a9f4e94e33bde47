/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public class XS_Boolean extends XS_AnyAtomicType {
    public static final XS_Boolean TRUE = new XS_Boolean("true");
    public static final XS_Boolean FALSE = new XS_Boolean("false");

    private XS_Boolean(String value) {
        super(xsType("boolean"), value);
    }

    public static XS_Boolean makeXS_Boolean(boolean value) {
        return value ? TRUE : FALSE;
    }
}
