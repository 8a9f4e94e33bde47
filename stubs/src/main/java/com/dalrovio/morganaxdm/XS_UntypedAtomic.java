/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public class XS_UntypedAtomic extends XS_AnyAtomicType {
    public XS_UntypedAtomic(String value) {
        super(xsType("untypedAtomic"), value);
    }
}
