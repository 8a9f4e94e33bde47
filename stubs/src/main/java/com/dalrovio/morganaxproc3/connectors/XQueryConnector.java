/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;

/**
 * Compiles queries. The host creates one by class name through its no-argument constructor.
 */
public abstract class XQueryConnector {
    public enum KnownXQueryVersion {
        XQUERY_3_1
    }

    public abstract String getConnectorInfo() throws XSLTException;

    public abstract void setConfiguration(URI configuration);

    public abstract KnownXQueryVersion getDefaultVersion();

    public abstract boolean isSupportedVersion(KnownXQueryVersion requestedVersion);

    public abstract XQueryExpression compile(String query, URI baseURI, String version, SaxSourceResolver resolver) throws XQueryException;
}
