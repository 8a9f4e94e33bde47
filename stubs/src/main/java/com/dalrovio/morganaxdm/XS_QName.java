/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import javax.xml.namespace.QName;

/**
 * A QName value; equal to another when namespace URI and local name are.
 */
public class XS_QName extends XS_AnyAtomicType {
    private final QName theName;

    public XS_QName(QName name) {
        super(xsType("QName"), name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart());
        theName = name;
    }

    /**
     * A null namespace means no namespace.
     */
    public XS_QName(String namespace, String localName) {
        this(new QName(namespace == null ? "" : namespace, localName));
    }

    @Override
    public QName getValue() {
        return theName;
    }
}
