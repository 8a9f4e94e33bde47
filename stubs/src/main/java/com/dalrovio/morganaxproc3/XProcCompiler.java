/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.XS_QName;

/**
 * Holds the keys of a document's properties map.
 */
public class XProcCompiler {
    public static final XS_QName BaseURIKey = new XS_QName(null, "base-uri");
    public static final XS_QName SerializationKey = new XS_QName(null, "serialization");
}
