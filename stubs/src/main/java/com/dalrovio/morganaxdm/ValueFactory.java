/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.math.BigDecimal;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

/**
 * Makes an atomic value from a type name and a lexical form.
 */
public class ValueFactory {
    public static XdmSequence makeValue(QName type, String lexical) {
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type.getNamespaceURI())) {
            switch (type.getLocalPart()) {
                case "string":
                    return new XS_String(lexical);
                case "untypedAtomic":
                    return new XS_UntypedAtomic(lexical);
                case "decimal":
                    return new XS_Decimal(new BigDecimal(lexical));
                case "boolean":
                    return XS_Boolean.makeXS_Boolean("true".equals(lexical) || "1".equals(lexical));
                case "token":
                    return XS_Token.makeXS_Token(lexical);
                case "NMTOKEN":
                    return new XS_NMTOKEN(lexical);
                case "anyURI":
                    return XS_AnyURI.makeXS_AnyURI(lexical);
                default:
                    break;
            }
        }
        return new XS_AnyAtomicType(type, lexical);
    }
}
