/*
 * Provides XSLT compilation backed by a single Saxon Processor, created either as a licensed
 * processor or from a configuration file. Both public compile methods end in the private compile,
 * which routes schema locations and stylesheet imports through the caller's SaxSourceResolver. It
 * passes static parameters only for XSLT 3, and collects diagnostics in a SaxonErrorListener whose
 * text becomes the XSLTException message on failure. The connector also reports the Saxon edition,
 * version and remaining license time.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.connectors.WarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.ErrorReporterToListener;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.trans.XPathException;

/**
 * Saxon connector for Saxon resp. XSLT.
 *
 */
public class Saxon12_3XSLTConnector extends XSLTConnector {

    private final Processor theProcessor;
    
    /**
     * A null config asks for a licensed processor; otherwise config is treated as a file URI, and
     * the processor is built from the configuration file it names.
     */
    public Saxon12_3XSLTConnector(String[] parameters, URI config) throws XSLTException {
        if (config == null) {
            theProcessor = new Processor(true);
        } else {
            try {
                theProcessor = new Processor(new StreamSource(new File(config)));
            } catch (Exception ex) {
                throw new XSLTException("Unable to initialize Saxon with config from '" + config.toString() + "': " + ex.getMessage() + " [" + ex.getClass().getName() + "]");
            }
        }
    }

    /**
     * The license text is added only when the license features contain an Expiration entry in
     * yyyy-MM-dd form.
     */
    @Override
    public String getConnectorInfo() throws XSLTException {
        Processor proc = makeProcessor();

        Saxon12_3Core.checkSaxonVersion(proc.getSaxonProductVersion());

        String expires = "";
        Properties props = proc.getUnderlyingConfiguration().getLicenseFeatures();
        if (props != null) {
            expires = props.getProperty("Expiration");
            if (expires != null) {
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDateTime expireDate
                        = LocalDate.parse(expires, dtf).atStartOfDay();
                LocalDateTime now = LocalDateTime.now();
                // The span runs from now to the start of the expiry day and is truncated to whole
                // days. For example, 2.5 days left gives 2, and anything under one day gives 0,
                // which takes the expired branch.
                long daysBetween = Duration.between(now, expireDate).toDays();

                if (daysBetween > 0) {
                    expires = " License expires in " + daysBetween + " days.";
                } else if (daysBetween <= 0) {
                    expires =  " License is expired.";
                } else {
                    expires = "";
                }
            } else {
                expires = "";
            }
        }
        return "Using Saxon-" + proc.getSaxonEdition() + " " + proc.getSaxonProductVersion() + ". XSLT and XQuery processor developed by Saxonica Limited." + expires;
    }
    
    /**
     * Returns the license features of the shared processor's configuration, or an empty set if
     * obtaining the processor throws.
     */
    @Override
    public Properties getLicenseInformation() {
        try {
            Configuration config = makeProcessor().getUnderlyingConfiguration();
            return config.getLicenseFeatures();
        } catch (XSLTException ex) {
            return new Properties();
        }
    }
    
    /**
     * Returns the one processor made in the constructor, so every compilation shares its
     * configuration and its schema manager.
     */
    private Processor makeProcessor() throws XSLTException {
        return theProcessor;
    }
   

    /**
     * Converts the XProc document to a Saxon node without a node cache, then compiles it as a
     * source while forwarding warnings to warningReceiver.
     */
    @Override
    public XSLTStylesheet compile(XMLDocument stylesheet, KnownXSLTVersion version, Map static_parameters, SaxSourceResolver resolver, WarningReceiver warningReceiver) throws XSLTException {
        XdmNode saxonStyle = null;
        Processor processor = makeProcessor();

        try {
            saxonStyle = Saxon12_3Core.convertToSaxon(null, stylesheet.getRepresentation(), new PipelineConfiguration(processor.getUnderlyingConfiguration()));
        } catch (Exception ex) {
            throw new XSLTException("Error converting stylesheet: " + ex.getMessage() + " [" + ex.getClass().getName() + "]");
        }

        return compile(saxonStyle.asSource(), version, static_parameters, resolver, processor, warningReceiver);
    }

    /**
     * Compiles directly from a Source; no warning receiver is attached, so warnings are only
     * recorded in the error text.
     */
    @Override
    public XSLTStylesheet compile(Source stylesheet, KnownXSLTVersion version, Map static_parameters, SaxSourceResolver resolver) throws XSLTException {
        Processor processor = makeProcessor();
        return compile(stylesheet, version, static_parameters, resolver, processor, null);
    }
    
    /**
     * This map is filled while the static parameters are converted and is handed on to the
     * compiled stylesheet.
     */
    private XSLTStylesheet compile(Source stylesheet, KnownXSLTVersion version, Map static_parameters, 
                                   final SaxSourceResolver resolver, Processor processor, WarningReceiver warningReceiver) 
                                   throws XSLTException {
        java.util.Map<ModelNode, XdmNode> cache = new HashMap<>();
        final SchemaManager schemaManager = processor.getSchemaManager();
        // The schema URI resolver is installed on the processor's shared schema manager, so it
        // replaces any resolver set by an earlier compilation.
        if (schemaManager != null && processor.isSchemaAware()) {
            // Schema locations are resolved through the given resolver
            schemaManager.setSchemaURIResolver(new SchemaURIResolver() {

                @Override
                public void setConfiguration(Configuration config) {
                }

                @Override
                public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
                    // Each location is tried in the XML Schema URI space; locations that resolve
                    // to null or throw are left out.
                    List<Source> result = new ArrayList<>();

                    // locations that fail to resolve are skipped
                    for (String loc : locations) {
                        try {
                            Source source = resolver.resolveSource(loc, baseURI, MorganaPKG.UriSpaces.XMLSCHEMA);
                            if (source != null) {
                                result.add(source);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Returns null, not an empty array, when none of the locations resolved.
                    if (result.size() != 0) {
                        return result.toArray(new Source[0]);
                    } else {
                        return null;
                    }
                }
            });
        }

        XsltCompiler compiler = processor.newXsltCompiler();
        compiler.setSchemaAware(processor.isSchemaAware());
        // xsl:import, xsl:include and document loads during compilation are resolved in the XSLT
        // URI space, and failures are rewrapped with their message and class.
        compiler.setResourceResolver(new ResourceResolver() {

            @Override
            public Source resolve(ResourceRequest request) throws XPathException {
                try {
                    return resolver.resolveSource(request.uri, request.baseUri, MorganaPKG.UriSpaces.XSLT);
                } catch (Exception ex) {
                    throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
                }
            }
        });

        // A new listener is used for each compilation, so its text contains only this stylesheet's
        // diagnostics.
        SaxonErrorListener errorListener = new SaxonErrorListener(warningReceiver);
        compiler.setErrorReporter(new ErrorReporterToListener(errorListener));

        try {
            // Parameters are cleared first so that only this call's static parameters are set on
            // the compiler.
            compiler.clearParameters();

            // Static parameters are converted and applied only for XSLT 3; for other versions they
            // are ignored.
            if (version == KnownXSLTVersion.XSLT_3) {
                PipelineConfiguration pipe = new PipelineConfiguration(compiler.getUnderlyingCompilerInfo().getConfiguration());
                java.util.Map<QName, XdmValue> saxPars = Saxon12_3Core.convertParameters(cache, static_parameters, false, pipe, processor);

                for (QName name : saxPars.keySet()) {
                    compiler.setParameter(name, saxPars.get(name));
                }
            }

            return new Saxon12_3Stylesheet(compiler.compile(stylesheet), cache);
            
        } catch (SaxonApiException ex) {
            // The error code comes from the exception itself, otherwise from a Saxon
            // XPathException cause, otherwise it falls back to a fixed XPathException name. If the
            // cause is some other type, the code stays null.
            javax.xml.namespace.QName errorCode = null;
            if (ex.getErrorCode() != null) {
                errorCode = Saxon12_3Core.makeQName(ex.getErrorCode());
            } else if (ex.getCause() instanceof net.sf.saxon.trans.XPathException) {
                net.sf.saxon.trans.XPathException e = (net.sf.saxon.trans.XPathException) ex.getCause();
                if (e.getErrorCodeQName() != null) {
                    errorCode = e.getErrorCodeQName().toJaxpQName();
                } else {
                    errorCode = new javax.xml.namespace.QName("http://www.xml-project.com/morganaxproc", "XPathException");
                }
            }

            // The message is the listener's accumulated diagnostics rather than the exception
            // message, and the column is always given as -1.
            throw new XSLTException(errorCode, false, errorListener.toString(), ex.getLineNumber(), -1, ex.getSystemId());
        } catch (Exception ex) {
            ex.printStackTrace();
            
            throw new XSLTException("Error compiling stylesheet: " + ex.getMessage() + "[" + ex.getClass().getName() + "]");
        }
    }

    @Override
    public KnownXSLTVersion getDefaultVersion() {
        return KnownXSLTVersion.XSLT_3;
    }

    /**
     * Every non-null version is accepted; only null is rejected.
     */
    @Override
    public boolean isSupportedVersion(KnownXSLTVersion requestedVersion) {
        if (requestedVersion == null) {
            return false;
        }
        return true;
    }
}
