/*
 * Wraps a compiled Saxon XSLT executable so the pipeline can run it and call its public functions.
 * applyTemplates loads a fresh transformer, installs resource and unparsed-text resolvers, a
 * message listener and this object as the xsl:result-document resolver, converts sources and
 * parameters to Saxon values, and runs by mode or named template according to the XSLT version. It
 * then turns the primary destination and every secondary result gathered by resolve into
 * XProcDocuments. The per-run fields are reset at the start of applyTemplates, and resolve reads
 * theNodeModel set there. Run failures are stored in the returned XSLTResult, while callFunction
 * throws them instead.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResultDocumentResolver;
import net.sf.saxon.lib.UnparsedTextURIResolver;
import net.sf.saxon.resource.StandardCollectionFinder;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.MessageListener;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.ValidationMode;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;

/**
 * A compiled Saxon XSLT stylesheet
 */
public class Saxon99Stylesheet extends XSLTStylesheet implements ResultDocumentResolver {
	private final XsltExecutable theExecutable;
	/**
	 * Keyed by the absolute URI from resolve; only the first destination registered for a URI is
	 * kept.
	 */
	private final HashMap<URI, SecondaryResult> secondaryResults = new HashMap<URI, SecondaryResult>();
	/**
	 * Node conversion cache passed in by the constructor and handed to every Saxon99Core
	 * conversion in applyTemplates; it is not cleared between runs.
	 */
	private final Map<ModelNode,XdmNode> theCache;
	/**
	 * Set at the start of each applyTemplates run so that resolve can build tree destinations with
	 * the same node model.
	 */
	private NodeModel theNodeModel = null;
	/**
	 * Set by the message listener when a message asks to terminate; the error handling prefers
	 * terminationMessage over the exception text.
	 */
	private boolean userTermination = false;
	private String terminationMessage = null;
	
	/**
	 * The property value must be exactly the name of a Saxon ValidationMode constant, such as
	 * "STRICT".
	 */
	private static final String XSLTValidationMode_Prop =  "Q{http://www.xml-project.com/morganaxproc}XSLTValidationMode";
	
	Saxon99Stylesheet(XsltExecutable executable, Map<ModelNode,XdmNode> cache) {
		theExecutable = executable;
		theCache = cache;
	}
	
	@Override
	public List<FunctionDescriptor> getFunctionDescriptors() {
		List<FunctionDescriptor> result = new ArrayList<FunctionDescriptor>();
		
		for (FunctionLibrary lib : theExecutable.getUnderlyingCompiledStylesheet().getFunctionLibrary().getLibraryList()) {
			if (lib instanceof ExecutableFunctionLibrary) {
				Iterator<UserFunction> functionIterator = ((ExecutableFunctionLibrary)lib).iterateFunctions();
				
				while (functionIterator.hasNext()) {
					final UserFunction function = functionIterator.next();
					
					if (function.getDeclaredVisibility() == null || function.getDeclaredVisibility() == Visibility.PUBLIC) {
						result.add(new FunctionDescriptor(function.getFunctionName().toJaxpQName(), function.getArity()));
					}
				}
			}
		}
		return result;
	}

	@Override
	public XSLTResult applyTemplates(List<XProcDocument> sources,
			XdmItem globalContextItem, boolean populateDefaultCollection, XSLTConnector.KnownXSLTVersion version,
			com.dalrovio.morganaxdm.Map parameters, XS_AnyURI outputBaseURI, XS_QName initialMode,
			XS_QName initialTemplateName, final DynamicXProcContext context, boolean validateSources) {
		// Clears state from any earlier run so old secondary results or termination flags are not
		// reported again.
		theNodeModel = context.getNodeModel();
		secondaryResults.clear();
		userTermination = false;
		terminationMessage = null;
		XSLTResult xsltResult = new XSLTResult(this);
		// A new transformer per call means none of the settings below carry over to the next run.
		Xslt30Transformer theTransformer = theExecutable.load30();
		
		if (Saxon99Core.getProcessor().isSchemaAware()) {
			try {
				Object mode = context.getProperty(XSLTValidationMode_Prop);
				ValidationMode valMode = ValidationMode.LAX; // Use lax validation as default
				
				// A missing or blank property keeps LAX; valueOf is case-sensitive and throws on
				// unknown names, in which case setSchemaValidationMode is skipped entirely.
				if (mode != null && mode.toString().trim().length() != 0) {
					valMode = ValidationMode.valueOf(mode.toString());
				}
				
				theTransformer.setSchemaValidationMode(valMode);
			} catch (IllegalArgumentException ex) {					
				// Keep default validation mode (see above)
			}
		}
		
		try {
			// Resolves document requests through the context's RESOURCE URI space; any failure is
			// rethrown with the exception class name appended to its message.
			theTransformer.setURIResolver(new URIResolver() {
				@Override
				public Source resolve(String href, String base) throws TransformerException {
					try {
						return context.resolveSource(href, base, MorganaPKG.UriSpaces.RESOURCE);
					} catch (Exception ex) {
						throw new TransformerException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
					}
				}
				
			});
			theTransformer.getUnderlyingController().setUnparsedTextURIResolver(new UnparsedTextURIResolver() {
				/** 
				 * Resolve a URI against a resource space. In this case, the resource must be resolved with descriptor.getInputStream()
				 */
				public Reader resolve(URI absoluteURI, String encoding, net.sf.saxon.Configuration config) throws net.sf.saxon.trans.XPathException {
					try {
						XProcFilesystem.ResourceDescriptor descriptor =	context.getResourceDescriptor(absoluteURI.toString(), null, MorganaPKG.UriSpaces.RESOURCE);
						// Encoding precedence is the requested encoding, then the resource's
						// declared charset, then UTF-8; with neither given, the reader decodes as
						// UTF-8.
						String resEncoding = encoding; 

						if (resEncoding == null) {
							resEncoding = descriptor.getDeclaredCharset();
						}
						if (resEncoding == null) {
							resEncoding = "UTF-8";
						}
						return new InputStreamReader(descriptor.getInputStream(), resEncoding);
					} catch (Exception ex) {
						throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
					}
				}
			});

			theTransformer.setErrorListener(new SaxonErrorListener());
			// Each message is printed when a message stream exists; a terminating message is also
			// recorded, because the exception raised afterwards may not carry its text.
			theTransformer.setMessageListener(new MessageListener() {
				public void message(XdmNode content, boolean terminate, SourceLocator locator) {
					String message = content.getStringValue();
					
					if (context.getMessageStream() != null) {
						context.getMessageStream().println("[XSLT message] " + message);
					}
					if (terminate) {
						userTermination = true;
						terminationMessage = message;
					}
				}
			});
			if (outputBaseURI != null) {
				theTransformer.setBaseOutputURI(outputBaseURI.getStringValue());
			}
			theTransformer.getUnderlyingController().setResultDocumentResolver(this);

			// A mode is applied only when no initial template is named; an unknown mode name stops
			// the run before any processing and returns a result marked with the unknown-mode
			// error.
			if (initialMode != null && initialTemplateName == null) {
				try {
					theTransformer.setInitialMode(new net.sf.saxon.s9api.QName(initialMode.getValue()));
				} catch (IllegalArgumentException ex) {
					xsltResult.setUnknownModeError();
					return xsltResult;
				}
			}

			QName initialTemplate = null;
			
			if (initialTemplateName != null) {
				initialTemplate = new net.sf.saxon.s9api.QName(initialTemplateName.getValue());
			}

			Serializer ser = theTransformer.newSerializer();
			SerializationProperties props = ser.getSerializationProperties();
			Destination destination = null;
			// XSLT 1.0 and 2.0 always get a tree destination; for XSLT 3.0 a RawDestination keeps
			// the raw items when build-tree is false or the method is json or adaptive.
			if (shouldBuildTree(props) || version == XSLTConnector.KnownXSLTVersion.XSLT_1 || version == XSLTConnector.KnownXSLTVersion.XSLT_2) {
				destination = new XProcDestination(context.getNodeModel(), outputBaseURI); 
			} else {
				destination = new RawDestination();
			}
			PipelineConfiguration pipe = new PipelineConfiguration(theTransformer.getUnderlyingController().getConfiguration());
			// The XSLT 1.0 flag tells the conversion to prepare parameters for a 1.0 stylesheet.
			Map<QName, XdmValue> paras = Saxon99Core.convertParameters(theCache, parameters, version == XSLTConnector.KnownXSLTVersion.XSLT_1, pipe);

			theTransformer.setStylesheetParameters(paras);
			
		    XdmValue saxonSources = XdmEmptySequence.getInstance();

			// With no sources the empty sequence is kept, so the XSLT 1.0 and 2.0 branch gets no
			// context item.
			if (sources.size() != 0) {
				saxonSources = Saxon99Core.convertToSaxon(theCache, sources, pipe);
			}
			// For XSLT 3.0 the global context item comes only from the explicit argument; null
			// clears it.
			if (XSLTConnector.KnownXSLTVersion.XSLT_3 == version) {
				if (globalContextItem != null) {
					theTransformer.setGlobalContextItem(Saxon99Core.convertToSaxon(theCache, globalContextItem, pipe).itemAt(0));
				} else {
					theTransformer.setGlobalContextItem(null);
				}
			}
			// The default collection is configured only for XSLT 2.0 and 3.0, which have
			// collection().
			if (XSLTConnector.KnownXSLTVersion.XSLT_2 == version || XSLTConnector.KnownXSLTVersion.XSLT_3 == version) {
				populateDefaultCollection(theTransformer, saxonSources, populateDefaultCollection);
			}
			if (version == XSLTConnector.KnownXSLTVersion.XSLT_3) {				
				// XSLT 3 code
				if (initialTemplateName == null) {
					// All sources are passed, so templates are applied to each item of the
					// sequence in turn.
					theTransformer.applyTemplates(saxonSources, destination);
				} else {
					theTransformer.callTemplate(initialTemplate, destination);
				}					
			} else {				
				// XSLT 1.0 and 2.0 code
				XdmValue initialContextItem = XdmEmptySequence.getInstance();
				// Only the first source becomes both the global and the initial context item; with
				// three documents, the second and third are reachable only through the default
				// collection.
				Iterator<net.sf.saxon.s9api.XdmItem> iter = saxonSources.iterator();
					
				if (iter.hasNext()) {
					initialContextItem = iter.next();
				}
				if (initialContextItem.size() != 0) {
					theTransformer.setGlobalContextItem(initialContextItem.itemAt(0));
				} else {
					theTransformer.setGlobalContextItem(null);
				}
				if (initialTemplateName == null) {
					theTransformer.applyTemplates(initialContextItem, destination);
				} else {
					theTransformer.callTemplate(initialTemplate, destination);
				}
			}
			// The primary result's base URI is taken from the destination after the
			// transformation.
			xsltResult.setPrimaryResult(Saxon99Core.makeXProcDocuments(destination, new XS_AnyURI(destination.getDestinationBaseURI()), props, context.getNodeModel()));

			// Iteration follows HashMap order, not the order in which the stylesheet wrote its
			// result documents.
			for (URI uri : secondaryResults.keySet()) {
				SecondaryResult result = secondaryResults.get(uri);
				List<XProcDocument> docs =
						Saxon99Core.makeXProcDocuments(
								result.getDestination(),
								new XS_AnyURI(uri),
								result.getProperties(),
								context.getNodeModel()
						);
				xsltResult.addSecondaryResult(docs);
			}
			return xsltResult;
		} catch (SaxonApiException ex) {
			// The error code becomes a QName with the prefix "xqt", and the column is always
			// reported as -1.
			QName errorCode = ex.getErrorCode();
			XSLTException anException = null;
			String message = ex.getMessage();
			boolean wasUserTerminated = userTermination;
			
			if (userTermination) {
				message = terminationMessage;
			}
			// Without a recorded message, termination is still detected from Saxon's standard
			// message text.
			if (!wasUserTerminated) {
				wasUserTerminated = message.contains("Processing terminated by xsl:message");
			}
			if (errorCode != null) {					
				anException = new XSLTException(Saxon99Core.makeQName(errorCode, "xqt"), wasUserTerminated, message, ex.getLineNumber(), -1, ex.getSystemId());
			} else {
				anException = new XSLTException(null, wasUserTerminated, message, ex.getLineNumber(), -1, ex.getSystemId());
			}
			xsltResult.setError(anException);
		} catch (Exception ex) {
			// Any other exception yields an error with no code and no location.
			xsltResult.setError(new XSLTException(null, false, ex.getMessage(), -1, -1, null));
		}
		return xsltResult;
	}

	/**
	 * When populating, the configuration's default collection is set to a fixed URI and a
	 * collection finder is installed that answers that URI with the converted sources and hands
	 * every other URI to the standard finder; otherwise the default collection is cleared.
	 */
	private void populateDefaultCollection(Xslt30Transformer theTransformer, XdmValue saxonSources, boolean populate) {
		if (populate) {
			theTransformer.getUnderlyingController().getConfiguration().setDefaultCollection("http://www.xml-project/morgana/default-collection");

			final SaxonResourceCollection resources = new SaxonResourceCollection(saxonSources);
	
			theTransformer.getUnderlyingController().getConfiguration().setCollectionFinder(new StandardCollectionFinder() {
				@Override
				public ResourceCollection findCollection(XPathContext context, String uri) throws XPathException {
					if ("http://www.xml-project/morgana/default-collection".equals(uri)) {
						return resources;
					} else {
						return super.findCollection(context, uri);
					}
				}
			});
		} else {
			theTransformer.getUnderlyingController().getConfiguration().setDefaultCollection(null);
		}
	}
	
	/**
	 * An explicit build-tree value decides; otherwise a tree is built unless the method is json or
	 * adaptive. For example, method="json" with no build-tree gives false, and no method at all
	 * gives true.
	 */
	public boolean shouldBuildTree(SerializationProperties props) {
		String buildTree = props.getProperty("build-tree");
		
		if (buildTree != null) {
			return Saxon99Core.isTrue(buildTree);
		} else {
			String method = props.getProperty("method");
			
			if (method == null) {
				return true;
			} else {
				return !"json".equals(method) && !"adaptive".equals(method);
			}
		}
	}

	/**
	 * Ignores all arguments; applyTemplates installs its own anonymous listener instead.
	 */
	public void message(XdmNode message, boolean terminate, SourceLocator locator) {
		// NOP
	}
	
	/**
	 * Called for each xsl:result-document; a relative href is resolved against baseURI, and the
	 * destination type follows the same build-tree rule as the primary result.
	 */
	public Receiver resolve(XPathContext context, String href, String baseURI,
			SerializationProperties pipe) throws XPathException {
		try {
			URI uri = new URI(href);
			if (!uri.isAbsolute()) {
				uri = new URI(baseURI).resolve(uri);
			}
			Destination dest = null;
			if (shouldBuildTree(pipe)) {
				dest = new XProcDestination(theNodeModel, new XS_AnyURI(uri)); 
			} else {
				dest = new RawDestination();
			}
			// If the URI is already registered, the earlier entry stays and the receiver returned
			// below writes to a destination that is not collected.
			if (!secondaryResults.containsKey(uri)) {
				secondaryResults.put(uri, new SecondaryResult(dest, pipe));
			}
			return dest.getReceiver(new PipelineConfiguration(context.getConfiguration()), pipe);
		} catch (Exception ex) {
			// Any failure, including an unparsable href, is rethrown carrying only its message.
			throw new XPathException(ex.getMessage());
		}
	}
	
	/**
	 * Pairs a result-document destination with its serialization properties until applyTemplates
	 * converts it after the run.
	 */
	class SecondaryResult {
		private final Destination theDestination;
		private final SerializationProperties theProps;
		
		public SecondaryResult(Destination destination, SerializationProperties props) {
			theDestination = destination;
			theProps = props;
		}
		
		public Destination getDestination() {
			return theDestination;
		}
		
		public SerializationProperties getProperties() {
			return theProps;
		}
	}

	@Override
	public XdmSequence callFunction(javax.xml.namespace.QName functionName,
			List<XdmSequence> parameter, NodeModel nodeModel)
			throws com.dalrovio.morganaxquery.XPathException {
		Xslt30Transformer theTransformer = theExecutable.load30();
		
		theTransformer.setErrorListener(new ErrorListener() {
			public void warning(TransformerException exception)
					throws TransformerException {
				throw exception;
			}

			public void error(TransformerException exception)
					throws TransformerException {
				throw exception;
			}

			public void fatalError(TransformerException exception)
					throws TransformerException {
				throw exception;
			}
		});
		PipelineConfiguration pipe = new PipelineConfiguration(theTransformer.getUnderlyingController().getConfiguration());
		Map<ModelNode, XdmNode> cache = new HashMap<ModelNode, XdmNode>();
		XdmValue[] paras = new XdmValue[parameter.size()];
		
		try {
			for (int i = 0; i < parameter.size(); i++) {
				paras[i] = Saxon99Core.convertToSaxon(cache, parameter.get(i), pipe);
			}
			XdmValue result = theTransformer.callFunction(new net.sf.saxon.s9api.QName(functionName), paras);

			return Saxon99Core.convert(result, nodeModel);
		} catch (SaxonApiException ex) {
			throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
		} catch (net.sf.saxon.trans.XPathException ex) {
			throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
		} catch (TransformerException ex) {
			throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
		}
	}
}
