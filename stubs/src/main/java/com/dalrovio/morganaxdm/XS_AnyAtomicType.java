/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

/**
 * An atomic value: a type name in the XML Schema namespace and a lexical form. Two atomic values
 * are equal when they have the same type and value.
 */
public class XS_AnyAtomicType implements XdmItem {
    private final QName theTypeName;
    private final String theLexical;

    public XS_AnyAtomicType(QName typeName, String lexical) {
        theTypeName = typeName;
        theLexical = lexical;
    }

    static QName xsType(String localName) {
        return new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, localName, "xs");
    }

    public QName getTypeName() {
        return theTypeName;
    }

    @Override
    public String getStringValue() {
        return theLexical;
    }

    public Object getValue() {
        return theLexical;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XS_AnyAtomicType && theTypeName.equals(((XS_AnyAtomicType) other).theTypeName)
                && Objects.equals(getValue(), ((XS_AnyAtomicType) other).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTypeName, getValue());
    }
}
