/*
 * Provides XQuery support on Saxon, delegating connector info and configuration to Saxon99Core.
 * compile creates a compiler with the given base URI, an error listener and a module resolver that
 * looks up imported modules through the supplied resolver in the XQUERY URI space, then wraps the
 * compiled query in a Saxon99XQueryExpression.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.trans.XPathException;

/**
 * A Saxon XQuery connector
 */
public class Saxon99XQueryConnector extends XQueryConnector {
	@Override
	public String getConnectorInfo() {
		return Saxon99Core.getConnectorInfo();
	}

	@Override
	public void setConfiguration(URI uri) {
		Saxon99Core.setConfiguration(uri);
	}
	
	@Override
	public KnownXQueryVersion getDefaultVersion() {
		return KnownXQueryVersion.XQUERY_3_1;
	}

	@Override
	public boolean isSupportedVersion(KnownXQueryVersion requestedVersion) {
		return true;
	}

	@Override
	public XQueryExpression compile(String queryExpression, URI uri,
			String version, final SaxSourceResolver resolver) throws XQueryException {
		XQueryCompiler compiler = Saxon99Core.getProcessor().newXQueryCompiler();
		compiler.setBaseURI(uri);
		SaxonErrorListener errorListener = new SaxonErrorListener();
		compiler.setErrorListener(errorListener);
		compiler.setModuleURIResolver(new ModuleURIResolver() {
			// Each location hint is resolved separately and only non-null StreamSources are kept;
			// if none are found the method returns null rather than an empty array.
			public StreamSource[] resolve(String moduleURI, String base,
					String[] locations) throws XPathException {
				try {
					List<StreamSource> resolvedSources = new ArrayList<StreamSource>();
					
					for (String location : locations) {
						Source source = resolver.resolveSource(location, base, MorganaPKG.UriSpaces.XQUERY);
						if (source != null && source instanceof StreamSource) {
							resolvedSources.add((StreamSource)source);
						}
					}
					if (resolvedSources.size() == 0) {
						return null;
					} else {
						return resolvedSources.toArray(new StreamSource[0]);
					}
				} catch (Exception ex) {
					throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
				}
			}
		});
		
		try {
			return new Saxon99XQueryExpression(compiler.compile(queryExpression));
		} catch (SaxonApiException ex) {
			// The compiler exception's own message is dropped, and the text gathered by the error
			// listener is reported instead.
			throw new XQueryException(errorListener.toString());
		}
	}

}
