/*
 * Compiles XSLT stylesheets with the shared Saxon processor into Saxon99Stylesheet objects. Both
 * public compile methods funnel into a private one, and an XProc XML document is first converted
 * into a Saxon node and handed over as a Source. The private compile sets up a new compiler whose
 * imports and includes resolve through the supplied SaxSourceResolver, whose diagnostics are
 * gathered by a SaxonErrorListener, and which receives static parameters only for XSLT 3.
 * Compilation failures become XSLTExceptions carrying the gathered listener text.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.connectors.WarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;

/**
 * A {@code Saxon99XSLTConnector } compiles stylesheets with Saxon into
 * {@code Saxon99Stylesheet}s.
 *
 */
public class Saxon99XSLTConnector extends XSLTConnector {
    
    /**
     * The parameters array is not used; only the configuration URI is passed to the static
     * Saxon99Core setup.
     */
    public Saxon99XSLTConnector(final String[] parameters, final URI config) throws XSLTException {
        Saxon99Core.setConfiguration(config);
    }
    
    @Override
    public String getConnectorInfo() {
        return Saxon99Core.getConnectorInfo();
    }
    
    @Override
    public Properties getLicenseInformation() {
        return Saxon99Core.getLicenseInformation();
    }

    @Override
    public XSLTStylesheet compile(final XMLDocument stylesheet, final KnownXSLTVersion version, final Map static_parameters, final SaxSourceResolver resolver, final WarningReceiver warningReceiver) throws XSLTException {
        // The conversion gets a null cache; any failure there surfaces as an XSLTException
        // carrying only the message.
        XdmNode saxonStyle = null;
        try {            
            //transform the stylesheet into a saxon node model
            saxonStyle = Saxon99Core.convertToSaxon(null, stylesheet.getRepresentation(), new PipelineConfiguration(Saxon99Core.getProcessor().getUnderlyingConfiguration()));
        } catch (final Exception ex) {
            //error converting the stylesheet
            throw new XSLTException(ex.getMessage());
        }
        // The converted node is compiled through its Source view, with the warning receiver passed
        // along.
        return compile(saxonStyle.asSource(), version, static_parameters, resolver, warningReceiver);
    }
    
    @Override
    public XSLTStylesheet compile(final Source stylesheet, final KnownXSLTVersion version, final Map static_parameters, final SaxSourceResolver resolver) throws XSLTException {
        // Without a warning receiver, warnings are still collected by the listener but not
        // forwarded.
        return compile(stylesheet, version, static_parameters, resolver, null);
    }
    
    private XSLTStylesheet compile(final Source stylesheet, final KnownXSLTVersion version, final Map static_parameters, final SaxSourceResolver resolver, final WarningReceiver warningReceiver) throws XSLTException {
        // Filled by the static parameter conversion and then handed to the returned
        // Saxon99Stylesheet.
        final java.util.Map<ModelNode, XdmNode> cache = new HashMap<>();
        final XsltCompiler compiler = Saxon99Core.getProcessor().newXsltCompiler();
        // Schema awareness follows the processor, so a processor that is not schema-aware yields a
        // compiler that is not either.
        compiler.setSchemaAware(Saxon99Core.getProcessor().isSchemaAware());
        compiler.setURIResolver(new URIResolver() {

            @Override
            public Source resolve(final String href, final String base) throws TransformerException {
                try {
                    // Every href is resolved in the XSLT URI space; any failure is rethrown as a
                    // TransformerException whose message ends with the exception class name in
                    // brackets.
                    return resolver.resolveSource(href, base, MorganaPKG.UriSpaces.XSLT);
                } catch (Exception ex) {
                    throw new TransformerException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
                }
            }    
        });
        final SaxonErrorListener errorListener = new SaxonErrorListener(warningReceiver);
        compiler.setErrorListener(errorListener);
        
        try {
            compiler.clearParameters();
            // Static parameters are set only for XSLT 3; for any other version they are ignored
            // and the compiler runs with none.
            if (version == KnownXSLTVersion.XSLT_3) {
                final PipelineConfiguration pipe = new PipelineConfiguration(compiler.getUnderlyingCompilerInfo().getConfiguration());
                final java.util.Map<QName, XdmValue> saxPars = Saxon99Core.convertParameters(cache, static_parameters, false, pipe);
                for (final QName name: saxPars.keySet()) {
                    compiler.setParameter(name, saxPars.get(name));
                }
            }
            return new Saxon99Stylesheet(compiler.compile(stylesheet), cache);
        } catch (final SaxonApiException ex) {
            if (ex.getErrorCode() != null) {
                // The message is the listener's accumulated text rather than the exception
                // message; the column is always -1, and the code becomes a QName only when Saxon
                // supplies one.
                throw new XSLTException(Saxon99Core.makeQName(ex.getErrorCode()), false, errorListener.toString(), ex.getLineNumber(), -1, ex.getSystemId());                
            } else {
                throw new XSLTException(null, false, errorListener.toString(), ex.getLineNumber(), -1, ex.getSystemId());
            }
        } catch (final Exception ex) {
            // Any other failure keeps only its message.
            throw new XSLTException(ex.getMessage());
        }
    }

    /**
     * @return the XSLT version used by default (XSLT 3)
     */
    @Override
    public KnownXSLTVersion getDefaultVersion() {
        return KnownXSLTVersion.XSLT_3;
    }

    /**
     * @param requestedVersion the version to check
     * 
     * @return true for every known version, false for null
     */
    @Override
    public boolean isSupportedVersion(final KnownXSLTVersion requestedVersion) {
        return requestedVersion != null;
    }

}
