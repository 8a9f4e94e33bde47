/*
 * Runs a compiled Saxon XSLT stylesheet over XProc documents and turns its outputs back into XProc
 * documents. applyTemplates converts sources and parameters with Saxon12_3Core and routes resource
 * loading, unparsed text, messages and xsl:result-document through the pipeline context. It then
 * runs the transformation and converts the primary output plus every secondary result that resolve
 * captured during the run. secondaryResults, theNodeModel, userTermination and terminationMessage
 * are instance state: they are reset at the start of each applyTemplates and filled by callbacks
 * during the run. callFunction loads its own transformer and calls one stylesheet function
 * directly, and getFunctionDescriptors reports which functions can be called that way.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.ResultDocumentResolver;
import net.sf.saxon.lib.UnparsedTextURIResolver;
import net.sf.saxon.resource.StandardCollectionFinder;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Message;
import net.sf.saxon.s9api.Processor;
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
 * Implements ResultDocumentResolver so that Saxon hands every xsl:result-document of a run to
 * resolve below instead of writing it out itself.
 */
public class Saxon12_3Stylesheet extends XSLTStylesheet implements ResultDocumentResolver {

  private final XsltExecutable theExecutable;
  /**
   * Shared compile-time node cache; applyTemplates copies it into a per-run map, so entries added
   * while converting one run's inputs never reach this map.
   */
  private final Map<ModelNode,XdmNode> theCompileCache;
  /**
   * Keyed by the absolute result URI; the first destination registered for a URI is the one kept.
   */
  private final HashMap<URI,SecondaryResult> secondaryResults = new HashMap<URI,SecondaryResult>();
  /**
   * Set from the context at the start of applyTemplates; resolve builds tree destinations with it,
   * so it depends on a run being in progress.
   */
  private NodeModel theNodeModel = null;
  /**
   * Context property naming a ValidationMode constant used as the default source validation when
   * the processor is schema-aware.
   */
  private static final String XSLTValidationMode_Prop = "Q{http://www.xml-project.com/morganaxproc}XSLTValidationMode";
  @Override
  public List<FunctionDescriptor> getFunctionDescriptors() {
    List<FunctionDescriptor> result = new ArrayList<FunctionDescriptor>();
    for (FunctionLibrary lib : theExecutable.getUnderlyingCompiledStylesheet().getFunctionLibrary().getLibraryList()) {
      if (lib instanceof ExecutableFunctionLibrary) {
        for (UserFunction function : ((ExecutableFunctionLibrary) lib).getAllFunctions()) {
          // Only functions whose declared visibility is missing, undefined, final or public are
          // reported; private and other visibilities are left out.
          if (function.getDeclaredVisibility() == null || function.getDeclaredVisibility() == Visibility.UNDEFINED || function.getDeclaredVisibility() == Visibility.FINAL || function.getDeclaredVisibility() == Visibility.PUBLIC) {
            result.add(new FunctionDescriptor(function.getFunctionName().toJaxpQName(), function.getArity()));
          }
        }
      }
    }
    return result;
  }
  
  Saxon12_3Stylesheet(XsltExecutable executable, Map<ModelNode,XdmNode> cache) {
    theExecutable = executable;
    theCompileCache = cache;
  }

  private boolean userTermination = false;
  private String terminationMessage = null;
  
  @Override
  public XSLTResult applyTemplates(List<XProcDocument> sources, XdmItem globalContextItem, boolean populateDefaultCollection, XSLTConnector.KnownXSLTVersion version, com.dalrovio.morganaxdm.Map parameters, XS_AnyURI outputBaseURI, XS_QName initialMode, XS_QName initialTemplateName, DynamicXProcContext context, boolean validateSources) {
    // Per-run state is reset here because the message handler and resolve write into it while the
    // transformation runs.
    theNodeModel = context.getNodeModel();
    secondaryResults.clear();
    userTermination = false;
    terminationMessage = null;
    HashMap<ModelNode,XdmNode> theCache = new HashMap<ModelNode,XdmNode>();
    theCache.putAll(theCompileCache);
    XSLTResult xsltResult = new XSLTResult(this);
    Xslt30Transformer theTransformer = theExecutable.load30();
    Processor processor = this.theExecutable.getProcessor(); 
    // This changes the parse options on the processor's configuration, which the executable
    // shares, not just on this one transformer.
    processor.getUnderlyingConfiguration().setParseOptions(processor.getUnderlyingConfiguration().getParseOptions().withEntityResolver(context));
    if (processor.isSchemaAware()) {
      // Precedence runs STRIP, then the context property, then the SourceValidationKey parameter.
      // For example, property "LAX" and an empty parameter give LAX. A name that valueOf rejects
      // is ignored and the previous choice stays.
      ValidationMode valMode = ValidationMode.STRIP;
      try {
        Object mode = context.getProperty(XSLTValidationMode_Prop);
        if (mode != null && mode.toString().trim().length() != 0) {
          valMode = ValidationMode.valueOf(mode.toString());
        }
      } catch (IllegalArgumentException ex) {
      }
      try {
        if (parameters.contains(SourceValidationKey)) {           
            XdmSequence par = parameters.get(SourceValidationKey);
            if (!par.isEmpty()) {
              valMode = ValidationMode.valueOf(par.first().getStringValue());
            }
        }
      } catch (IllegalArgumentException ex) {
      }
      theTransformer.setSchemaValidationMode(valMode);
    }
    
    // Collects the underlying errors; its text is appended to the message if a SaxonApiException
    // ends the run.
    SaxonErrorListener eListener = new SaxonErrorListener();
    
    try {         
      theTransformer.setResourceResolver(new ResourceResolver() {
        public Source resolve(ResourceRequest request) throws XPathException { 
          try {
            // Resources are looked up in the RESOURCE URI space of the context; any failure
            // becomes an XPathException carrying the original class name.
            return context.resolveSource(request.uri, request.baseUri, MorganaPKG.UriSpaces.RESOURCE);
          } catch (Exception ex) {
            throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() +"]");
          } 
        }
      });
      theTransformer.getUnderlyingController().setUnparsedTextURIResolver(new UnparsedTextURIResolver() {
        public Reader resolve(URI uri, String encoding, Configuration config) throws XPathException { 
          try {
            XProcFilesystem.ResourceDescriptor descriptor = context.getResourceDescriptor(uri.toString(), null, MorganaPKG.UriSpaces.RESOURCE);
            // Encoding precedence is the caller's encoding, then the charset declared by the
            // resource descriptor, then UTF-8.
            String resEncoding = encoding;
            if (resEncoding == null) {
              resEncoding = descriptor.getDeclaredCharset();
            }
            if (resEncoding == null) {
              resEncoding = "UTF-8";
            }
            return new InputStreamReader(descriptor.getInputStream(), resEncoding);
          } catch (Exception ex) {
            throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() +"]");
          } 
        }
      });
      theTransformer.setErrorListener(eListener);
      // Each message is serialized without an XML declaration, falling back to its string value if
      // that fails, and is printed with the context prefix only when a message stream exists. A
      // terminating message is remembered so that the error handler below can report it.
      theTransformer.setMessageHandler(new Consumer<>(){
        public void accept(Message msg){          
          XdmNode node = msg.getContent();
          Serializer serializer = theExecutable.getProcessor().newSerializer();
          serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
          String message = null;
          try {
            message = serializer.serializeNodeToString(node);
          } catch (SaxonApiException ex) {
            message = msg.getStringValue();
          }
          if (context.getMessageStream() != null) {
            context.getMessageStream().println(context.getXSLTMessagePrefix() + message);
          }
          if (msg.isTerminate()) {
            userTermination = true;
            terminationMessage = message;
          }       
        }
      });
                  
      if (outputBaseURI != null) {
        theTransformer.setBaseOutputURI(outputBaseURI.getStringValue());
      }
      theTransformer.getUnderlyingController().setResultDocumentResolver(this);
       
      // The initial mode is ignored when an initial template is named. An unknown or invalid mode
      // returns an error result at once, before any transformation runs.
      if (initialMode != null && initialTemplateName == null) {
        try {
          theTransformer.setInitialMode(new QName(initialMode.getValue()));
        } catch (IllegalArgumentException | SaxonApiException ex) {
          xsltResult.setUnknownModeError();
          return xsltResult;
        }
      }
  
      QName initialTemplate = null;
      if (initialTemplateName != null) {
        initialTemplate = new QName(initialTemplateName.getValue());
      }
            
      Serializer ser = theTransformer.newSerializer();
      SerializationProperties props = ser.getSerializationProperties();
      // Raw output only for XSLT 3.0 results that do not build a tree
      Destination destination = null;
      // XSLT 1.0 and 2.0 always produce a tree. XSLT 3.0 uses a RawDestination only when
      // shouldBuildTree says no, for example when method is json and build-tree is not set.
      if (shouldBuildTree(props) || version == XSLTConnector.KnownXSLTVersion.XSLT_1 || version == XSLTConnector.KnownXSLTVersion.XSLT_2) {
        destination = new XProcDestination(context.getNodeModel(), outputBaseURI);
      } else {
        destination = new RawDestination();
      }
      PipelineConfiguration pipe = new PipelineConfiguration(theTransformer.getUnderlyingController().getConfiguration());               
      // The boolean flag passed here is true only for XSLT 1.0.
      Map<QName,XdmValue> paras = Saxon12_3Core.convertParameters(theCache, parameters, version == XSLTConnector.KnownXSLTVersion.XSLT_1, pipe, processor);
      theTransformer.setStylesheetParameters(paras);
      XdmValue[] saxonSources = null;
      net.sf.saxon.s9api.XdmItem initialContextItem = null;
      // The first item of the first source becomes the initial context item; with no sources it
      // stays null and saxonSources stays null.
      if (sources.size() != 0) {
        saxonSources = Saxon12_3Core.convertToSaxon(theCache, sources, pipe, processor, theTransformer.getSchemaValidationMode().name(), validateSources);
        initialContextItem = saxonSources[0].itemAt(0);
      }      
      // For XSLT 3.0 the global context item comes only from globalContextItem; it is explicitly
      // set to null when none is given.
      if (XSLTConnector.KnownXSLTVersion.XSLT_3 == version) {       
        if (globalContextItem != null) {          
          XdmValue saxonGCI = Saxon12_3Core.convertToSaxon(theCache, globalContextItem, pipe, processor);
          theTransformer.setGlobalContextItem(Saxon12_3Core.rebase(saxonGCI.itemAt(0),0));
        } else {
          theTransformer.setGlobalContextItem(null);
        }
      }
      XdmValue saxonValue = Saxon12_3Core.makeSaxonValue(saxonSources);

      // A default collection is set up or cleared only for XSLT 2.0 and 3.0; XSLT 1.0 leaves the
      // configuration untouched.
      if (XSLTConnector.KnownXSLTVersion.XSLT_2 == version || XSLTConnector.KnownXSLTVersion.XSLT_3 == version) {
        this.populateDefaultCollection(theTransformer, saxonValue, populateDefaultCollection);
      }
        
      // XSLT 3.0 applies templates to the whole source sequence. XSLT 1.0 and 2.0 use the single
      // initial item both as the global context item and as the match target, or an empty sequence
      // when there are no sources.
      if (version == XSLTConnector.KnownXSLTVersion.XSLT_3) {
        if (initialTemplateName == null) {
          theTransformer.applyTemplates(saxonValue, destination);
        } else {
          theTransformer.callTemplate(initialTemplate, destination);
        }
      } else {
        initialContextItem = Saxon12_3Core.rebase(initialContextItem,0);
        theTransformer.setGlobalContextItem(initialContextItem, true);   
        if (initialTemplateName == null) {
          if (initialContextItem != null) {
            theTransformer.applyTemplates(initialContextItem, destination);
          } else {
            theTransformer.applyTemplates(XdmEmptySequence.getInstance(), destination);
          }
        } else {
          theTransformer.callTemplate(initialTemplate, destination);
        }
      }
      
      // The primary result is converted with the base URI the destination ends up with, not
      // necessarily outputBaseURI.
      xsltResult.setPrimaryResult(Saxon12_3Core.makeXProcDocuments(destination, true, new XS_AnyURI(destination.getDestinationBaseURI()), props, context.getNodeModel(), processor));
    
      // HashMap iteration means the secondary result lists are added in no defined order, not in
      // the order the stylesheet wrote them.
      for (URI uri : secondaryResults.keySet()) {
        SecondaryResult result = secondaryResults.get(uri);
        List<XProcDocument> docs = Saxon12_3Core.makeXProcDocuments(result.getDestination(), false, new XS_AnyURI(uri), result.getProperties(), context.getNodeModel(), processor);
        xsltResult.addSecondaryResult(docs);
      }

      return xsltResult;
    } catch (SaxonApiException ex) {
      // A terminating xsl:message replaces the whole message, including any underlying errors.
      // Otherwise termination is still detected from Saxon's own message text. The error code, if
      // any, is converted with the prefix "xqt", and the column is always reported as -1.
      QName errorCode = ex.getErrorCode();
      XSLTException anException = null;
      String message = ex.getMessage();
      String addMsg = eListener.toString();
      if (addMsg.length() != 0) {
        message += "\nUnderlying errors:\n" + addMsg;
      }
      boolean wasUserTerminated = userTermination;
      if (userTermination) {
        message = terminationMessage;
      }
      if (!wasUserTerminated) {
        wasUserTerminated = message.contains("Processing terminated by xsl:message");             
      }
      if (errorCode != null) {
        anException = new XSLTException(Saxon12_3Core.makeQName(errorCode,"xqt"), wasUserTerminated, message, ex.getLineNumber(), -1, ex.getSystemId());
      } else {
        anException = new XSLTException(null, wasUserTerminated, message, ex.getLineNumber(), -1, ex.getSystemId());
      }
      xsltResult.setError(anException);
    } catch (Exception ex) {
      // Any other failure gives an error with no code, no termination flag and no location.
      xsltResult.setError(new XSLTException(null,false,ex.getMessage(),-1,-1,null));
    }
    return xsltResult;
  }
  
  /**
   * When populate is set, the configuration's default collection is pointed at a fixed URI, and a
   * collection finder is installed that answers that URI with the sources and passes every other
   * URI to the standard finder. Otherwise the default collection is cleared. Both changes apply to
   * the shared configuration.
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
   * An explicit build-tree property always wins. Without one, a tree is built unless method is
   * json or adaptive. For example, method=json gives false, but method=json with build-tree=yes
   * gives true.
   */
  public static boolean shouldBuildTree(SerializationProperties props) {
    String buildTree = props.getProperty("build-tree");
    if (buildTree != null) {
      return Saxon12_3Core.isTrue(buildTree);
    }
    String method = props.getProperty("method");
    if (method == null) {
      return true;
    } else {
      return !("json".equals(method) || "adaptive".equals(method));
    }
  }
  
  /**
   * A relative href is resolved against baseURI; for example, "out/a.xml" against "file:/x/y.xsl"
   * gives "file:/x/out/a.xml". A second write to the same URI still gets a receiver, but on a new
   * destination that is not stored, so only the first write's output is collected.
   */
  public Receiver resolve(XPathContext context, String href, String baseURI, SerializationProperties properties) throws XPathException {
    try {
      URI uri = new URI(href);
      if (!uri.isAbsolute()) {
        uri = (new URI(baseURI)).resolve(uri);
      }
      Destination dest = null;
      if (shouldBuildTree(properties)) {
        dest = new XProcDestination(theNodeModel, new XS_AnyURI(uri));
      } else {
        dest = new RawDestination();
      }
      if (!secondaryResults.containsKey(uri)) {
        secondaryResults.put(uri, new SecondaryResult(dest, properties));
      }
      return dest.getReceiver(new PipelineConfiguration(context.getConfiguration()), properties);
    } catch (Exception ex) {
      // URI syntax errors and any other failure surface as an XPathException carrying the message
      // only.
      throw new XPathException(ex.getMessage());
    }
  }
  
  /**
   * Keeps each secondary destination together with the serialization properties that
   * makeXProcDocuments needs after the run.
   */
  class SecondaryResult {
    private final Destination theDestination;
    private final SerializationProperties theProps;
    
    public SecondaryResult(Destination destination, SerializationProperties props) {
      theDestination = destination;
      theProps = props;
    }
    public Destination getDestination() { return theDestination; }
    public SerializationProperties getProperties() { return theProps; }
  }
  
  @Override
  public XdmSequence callFunction(javax.xml.namespace.QName functionName, List<XdmSequence> parameter, NodeModel nodeModel) throws com.dalrovio.morganaxquery.XPathException{
    // Each call loads a fresh transformer and uses an empty node cache, so it shares no state with
    // applyTemplates runs.
    Xslt30Transformer theTransformer = theExecutable.load30();
    Processor processor = this.theExecutable.getProcessor(); 
    // Warnings are rethrown just like errors, so any diagnostic aborts the call.
    theTransformer.setErrorListener(new javax.xml.transform.ErrorListener(){   
      public void warning(javax.xml.transform.TransformerException exception) throws javax.xml.transform.TransformerException{
        throw exception;
      }
      public void error(javax.xml.transform.TransformerException exception) throws javax.xml.transform.TransformerException{
        throw exception;
      }
      public void fatalError(javax.xml.transform.TransformerException exception) throws javax.xml.transform.TransformerException{
        throw exception;
      }
    });
    PipelineConfiguration pipe = new PipelineConfiguration(theTransformer.getUnderlyingController().getConfiguration());  
    Map<ModelNode,XdmNode> cache = new HashMap<ModelNode,XdmNode>();
    XdmValue[] paras = new XdmValue[parameter.size()];
    try{
      for (int i = 0; i < parameter.size(); i++){
       paras[i] = Saxon12_3Core.convertToSaxon(cache, parameter.get(i), pipe, processor);
      }
      XdmValue result = theTransformer.callFunction(new QName(functionName), paras);
      return Saxon12_3Core.convert(result, nodeModel, processor);
    } catch (SaxonApiException ex){
      // Every failure kind is mapped to XPTY0004 carrying the original message.
      throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
    } catch (XPathException ex){
      throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
    }  catch (javax.xml.transform.TransformerException ex){
      throw new com.dalrovio.morganaxquery.XPathException(com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004, ex.getMessage());
    }
  }
}
