/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import javax.xml.namespace.QName;

/**
 * A function's name and arity.
 */
public class FunctionDescriptor {
    private final QName theName;
    private final int theArity;

    public FunctionDescriptor(QName name, int arity) {
        theName = name;
        theArity = arity;
    }

    public QName getName() {
        return theName;
    }

    public int getArity() {
        return theArity;
    }
}
