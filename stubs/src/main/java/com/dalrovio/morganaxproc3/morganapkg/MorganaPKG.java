/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.morganapkg;

public class MorganaPKG {
    /**
     * The spaces a URI is resolved in.
     */
    public enum UriSpaces {
        RESOURCE, XMLSCHEMA, XSLT, XQUERY
    }
}
