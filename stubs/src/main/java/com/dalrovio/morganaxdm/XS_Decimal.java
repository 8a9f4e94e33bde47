/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.math.BigDecimal;

public class XS_Decimal extends XS_AnyAtomicType {
    public XS_Decimal(BigDecimal value) {
        super(xsType("decimal"), value.toPlainString());
    }
}
