/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.util.Properties;

import javax.xml.transform.Source;

/**
 * Compiles stylesheets. The host creates one by class name through its (String[], URI) constructor.
 */
public abstract class XSLTConnector {
    public enum KnownXSLTVersion {
        XSLT_1, XSLT_2, XSLT_3
    }

    public abstract String getConnectorInfo() throws XSLTException;

    public abstract Properties getLicenseInformation();

    public abstract XSLTStylesheet compile(XMLDocument stylesheet, KnownXSLTVersion version, Map staticParameters, SaxSourceResolver resolver, WarningReceiver warningReceiver) throws XSLTException;

    public abstract XSLTStylesheet compile(Source stylesheet, KnownXSLTVersion version, Map staticParameters, SaxSourceResolver resolver) throws XSLTException;

    public abstract KnownXSLTVersion getDefaultVersion();

    public abstract boolean isSupportedVersion(KnownXSLTVersion requestedVersion);
}
