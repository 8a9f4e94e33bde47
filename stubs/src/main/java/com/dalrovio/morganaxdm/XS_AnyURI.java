/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.net.URI;

/**
 * A URI value. A null URI has the empty string value.
 */
public class XS_AnyURI extends XS_AnyAtomicType {
    private final URI theURI;

    public XS_AnyURI(URI uri) {
        super(xsType("anyURI"), uri == null ? "" : uri.toString());
        theURI = uri;
    }

    public XS_AnyURI(XS_AnyURI uri) {
        this(uri.getAsURI());
    }

    public static XS_AnyURI makeXS_AnyURI(String uri) {
        return new XS_AnyURI(URI.create(uri));
    }

    public URI getAsURI() {
        return theURI;
    }
}
