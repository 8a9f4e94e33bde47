/*
 * Runs a compiled Saxon XQuery for an XProc pipeline and lets callers invoke the query's public
 * functions directly. evaluate connects the evaluator to the pipeline's resolution of documents,
 * unparsed text and the default collection. It converts the input documents and parameters to
 * Saxon values, runs the query into a raw destination, and turns the captured output into XProc
 * documents that getResults returns. The error and fatal-error callbacks and the caught exceptions
 * all append to one message buffer, which getErrorMessages reports. getFunctionDescriptors must
 * run before callFunction, because it builds the lookup table that callFunction searches.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.UnparsedTextURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.resource.StandardCollectionFinder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.ValidationMode;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;

/**
 * Saxon specific XQueryExpression implementation for Saxon resp. inline xquery.
 *
 */
public class Saxon12_3XQueryExpression implements XQueryExpression, CollectionFinder, ErrorListener {

    /**
     * Compiled query that is reloaded into a fresh evaluator on each evaluate call and also
     * inspected for its function library.
     */
    private final XQueryExecutable theExecutable;
    /**
     * Map from model nodes to converted Saxon nodes that is kept for the object's lifetime and
     * handed to the conversion helpers on every evaluate run, unlike the per-call map in
     * callFunction.
     */
    private final Map<ModelNode, XdmNode> theCache = new HashMap<>();

    public Saxon12_3XQueryExpression(XQueryExecutable executable) {
        theExecutable = executable;
    }

    /**
     * Collects each function that is not marked private from every XQuery function library of the
     * compiled query, returning name and arity. As a side effect it replaces the table that
     * callFunction looks up.
     */
    @Override
    public List<FunctionDescriptor> getFunctionDescriptors() {
        List<FunctionDescriptor> result = new ArrayList<>();
        // Rebuilt on every call, so the table holds only the functions found by the latest scan.
        theDeclaredFunctions = new HashMap<>();

        for (FunctionLibrary lib : theExecutable.getUnderlyingCompiledQuery().getExecutable().getFunctionLibrary().getLibraryList()) {
            if (lib instanceof XQueryFunctionLibrary) {
                XQueryFunctionLibrary xqueryLib = (XQueryFunctionLibrary) lib;

                for (XQueryFunction func : xqueryLib.getFunctionDefinitions()) {
                    if (isPublic(func)) {
                        result.add(new FunctionDescriptor(func.getFunctionName().toJaxpQName(), func.getNumberOfParameters()));                        
                        // The key is the Clark name plus arity; for example, a two-argument
                        // function f in namespace urn:x is stored as "{urn:x}f#2". callFunction
                        // builds the same format from its QName and argument count.
                        theDeclaredFunctions.put(func.getFunctionName().getClarkName() + "#" + func.getNumberOfParameters(), func.getUserFunction());
                    }
                }
            } 
        }
        return result;
    }

    /**
     * A function counts as public unless one of its annotations is the private annotation; a
     * function with no annotations is public.
     */
    private final boolean isPublic(XQueryFunction function) {
        for (Annotation annotation : function.getAnnotations()) {
            if (Annotation.PRIVATE.equals(annotation.getAnnotationQName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a function registered by getFunctionDescriptors. Each argument is converted to a Saxon
     * value, the compiled UserFunction runs under a new Controller on the query's configuration,
     * and the result is converted back to the pipeline model using nodeModel.
     */
    @Override
    public XdmSequence callFunction(QName functionName, List<XdmSequence> parameter, NodeModel nodeModel) throws XPathException {
        // The lookup key comes from the requested name and the number of supplied arguments, so
        // calling with the wrong arity finds no entry.
        String label = "{" + functionName.getNamespaceURI() + "}" + functionName.getLocalPart() + "#" + parameter.size();
        
        
        // A null table means getFunctionDescriptors has not run yet, and every call then ends in
        // the "not declared" error.
        if (theDeclaredFunctions != null && theDeclaredFunctions.containsKey(label)) {
            UserFunction func = theDeclaredFunctions.get(label);
            
            GroundedValue[] paras = new GroundedValue[parameter.size()];
            PipelineConfiguration pipe = new PipelineConfiguration(theExecutable.getUnderlyingCompiledQuery().getConfiguration());
            // This node cache is local to the call, so it shares nothing with the evaluate runs.
            Map<ModelNode, XdmNode> cache = new HashMap<>();
            Processor processor = (Processor) theExecutable.getUnderlyingCompiledQuery().getConfiguration().getProcessor();

            
            try {
                for (int i = 0; i < parameter.size(); i++) {
                    paras[i] =  Saxon12_3Core.convertToSaxon(cache, parameter.get(i), pipe, processor).getUnderlyingValue();
                }
                
                // Each call gets a new Controller built on the query's configuration, so calls
                // keep no dynamic state between them.
                Sequence result = func.call(paras, new Controller(theExecutable.getUnderlyingCompiledQuery().getConfiguration()));
                return Saxon12_3Core.convert(XdmValue.wrap(result), nodeModel, processor);
                
            } catch (SaxonApiException ex) {
                // Every Saxon failure during conversion or the call is reported under the same
                // XPTY0004 code, keeping only the message.
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            } catch (net.sf.saxon.trans.XPathException ex) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            } catch (TransformerException ex) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            }
            
        } else {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Function '" + label + "' not declared.");
        }
    }
    
    /**
     * Name of the context property that sets the default validation mode for input documents when
     * the processor is schema-aware.
     */
    private static final String XQueryValidationMode_Prop = "Q{http://www.xml-project.com/morganaxproc}XQueryValidationMode";
    /**
     * Sequence served for the default-collection URI by findCollection; reset to empty and then
     * filled on each evaluate run.
     */
    private XdmValue theDefaultCollection = null;
    /**
     * Output of the last successful evaluate; set to null at the start of each run, so it stays
     * null when a run fails.
     */
    private List<XProcDocument> theResults = null;
    /**
     * Newline-separated messages from the latest evaluate run, recreated at the start of each run.
     */
    private StringBuilder theErrorMessages = null;
    /**
     * Lookup table from "{namespace}local#arity" to compiled function, filled by
     * getFunctionDescriptors.
     */
    private Map<String,UserFunction> theDeclaredFunctions = null;
    
    /**
     * Returns true when the query ran and its output was converted. It returns false when a Saxon
     * or conversion error occurred, in which case getErrorMessages holds the reason.
     */
    @Override
    public boolean evaluate(List<XProcDocument> documents, com.dalrovio.morganaxdm.Map parameters, DynamicXProcContext context) throws XProcRuntimeException {
        final XQueryEvaluator evaluator = theExecutable.load();
        
        // Start with an empty default collection; it is filled from the input documents below.
        theDefaultCollection = XdmEmptySequence.getInstance();
        
        Processor processor = (Processor) theExecutable.getUnderlyingCompiledQuery().getConfiguration().getProcessor();
        // This changes the parse options on the processor's shared configuration, so the context's
        // entity resolution applies to all parsing through that configuration, not only to this
        // evaluator.
        processor.getUnderlyingConfiguration().setParseOptions(processor.getUnderlyingConfiguration().getParseOptions().withEntityResolver(context));
        
        // The validation mode is chosen by precedence: the SourceValidationKey parameter overrides
        // the context property, which overrides the default LAX.
        if (processor.isSchemaAware()) {
            // If either value is not a ValidationMode constant name, valueOf throws and the empty
            // handler below skips setting the mode, so the configuration keeps its previous
            // validation mode.
            try {
                Object mode = context.getProperty(XQueryValidationMode_Prop);
                ValidationMode valMode = ValidationMode.LAX;
                if (mode != null && mode.toString().trim().length() != 0) {
                    valMode = ValidationMode.valueOf(mode.toString());
                }

                if (parameters.contains(SourceValidationKey)) {
                    XdmSequence par = parameters.get(SourceValidationKey);
                    if (!par.isEmpty()) {
                        valMode = ValidationMode.valueOf(par.first().getStringValue());
                    }
                }

                // Stays 0 for any ValidationMode other than the four mapped below.
                int schemaValMode = 0;

                if (valMode.equals(ValidationMode.STRICT)) {
                    schemaValMode = Validation.STRICT;
                } else if (valMode.equals(ValidationMode.LAX)) {
                    schemaValMode = Validation.LAX;
                } else if (valMode.equals(ValidationMode.PRESERVE)) {
                    schemaValMode = Validation.PRESERVE;
                } else if (valMode.equals(ValidationMode.STRIP)) {
                    schemaValMode = Validation.STRIP;
                }

                processor.getUnderlyingConfiguration().setSchemaValidationMode(schemaValMode);
            } catch (IllegalArgumentException iae) {
            }
        }
        
        // The default collection is mapped to a fixed URI that findCollection recognises, so this
        // object serves the input documents whenever the query reads its default collection.
        evaluator.getUnderlyingQueryContext().getConfiguration().setDefaultCollection("http://www.xml-project/morgana/default-collection");
        // Documents the query loads are resolved through the pipeline context in the resource URI
        // space; any failure becomes a Saxon XPathException carrying the message and exception
        // class.
        evaluator.getUnderlyingQueryContext().setResourceResolver(new ResourceResolver() {

            @Override
            public Source resolve(ResourceRequest request) throws net.sf.saxon.trans.XPathException {
                try {
                    return context.resolveSource(request.uri, request.baseUri, MorganaPKG.UriSpaces.RESOURCE);
                } catch (Exception ex) {
                    throw new net.sf.saxon.trans.XPathException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
                }
            }
        });

        // For unparsed text, the encoding is the one the query asked for, otherwise the resource's
        // declared charset, otherwise UTF-8.
        evaluator.getUnderlyingQueryContext().setUnparsedTextURIResolver(new UnparsedTextURIResolver() {

            @Override
            public Reader resolve(URI uri, String encoding, Configuration config) throws net.sf.saxon.trans.XPathException {
                try {
                    XProcFilesystem.ResourceDescriptor descriptor = context.getResourceDescriptor(uri.toString(), null, MorganaPKG.UriSpaces.RESOURCE);
                    String resEncoding = encoding;
                    if (resEncoding == null) {
                        resEncoding = descriptor.getDeclaredCharset();
                    }
                    if (resEncoding == null) {
                        resEncoding = "UTF-8";
                    }
                    return new InputStreamReader(descriptor.getInputStream(), resEncoding);
                } catch (Exception ex) {
                    throw new net.sf.saxon.trans.XPathException(ex.getMessage() + " [" + ex.getClass().getName() + "]");
                }
            }
        });

        
        // The collection finder is set on the configuration, not on the evaluator, so it applies
        // to every query using that configuration.
        evaluator.getUnderlyingQueryContext().getConfiguration().setCollectionFinder(this);
        evaluator.setErrorListener(this);

        PipelineConfiguration pipe = new PipelineConfiguration(evaluator.getUnderlyingQueryContext().getConfiguration());

        theResults = null;
        // The buffer must exist before the run starts, because the error listener callbacks append
        // to it while the query is running.
        theErrorMessages = new StringBuilder();

        ExtendedRawDestination destination = new ExtendedRawDestination();
        try {
            XdmItem contextItem = null;
            // With no input documents, the context item stays null and the default collection
            // stays empty.
            if (documents.size() != 0) {
                XdmValue converted[] = Saxon12_3Core.convertToSaxon(theCache, documents, pipe, processor, evaluator.getSchemaValidationMode().name(), true);
                // The first item of the first converted document becomes the context item, and all
                // converted documents together form the default collection.
                contextItem = converted[0].itemAt(0);
                theDefaultCollection = Saxon12_3Core.makeSaxonValue(converted);
            }     
            // convert parameters
            java.util.Map<net.sf.saxon.s9api.QName, XdmValue> paras = Saxon12_3Core.convertParameters(theCache, parameters, false, pipe, processor);

            for (net.sf.saxon.s9api.QName name : paras.keySet()) {
                evaluator.setExternalVariable(name, paras.get(name));
            }
            evaluator.setContextItem(Saxon12_3Core.rebase(contextItem, 0));
            evaluator.run(destination);

            // The base URI and serialization properties come from the destination, so the produced
            // documents take on what the query's output declared.
            theResults = Saxon12_3Core.makeXProcDocuments(destination, true, new XS_AnyURI(destination.getDestinationBaseURI()),
                    destination.getSerializationProperties(), context.getNodeModel(), processor);

        } catch (SaxonApiException | TransformerException apiException) {
            // A Saxon exception without a message adds nothing, leaving only whatever the error
            // listener already recorded.
            if (apiException.getMessage() != null) {
                if (theErrorMessages.length() != 0) {
                    theErrorMessages.append("\n");
                }
                theErrorMessages.append(apiException.getMessage());
            }
            return false;
        } catch (com.dalrovio.morganaxquery.XPathException xpe) {
            if (theErrorMessages.length() != 0) {
                theErrorMessages.append("\n");
            }
            theErrorMessages.append(xpe.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public List<XProcDocument> getResults() {
        return theResults;
    }

    /**
     * Only the exact default-collection URI is served from the converted inputs; every other href
     * goes to a new StandardCollectionFinder.
     */
    @Override
    public ResourceCollection findCollection(XPathContext context, String href) throws net.sf.saxon.trans.XPathException {
        if ("http://www.xml-project/morgana/default-collection".equals(href)) {
            return new SaxonResourceCollection(theDefaultCollection);
        }
        return new StandardCollectionFinder().findCollection(context, href);
    }

    /**
     * Returns the messages collected during the most recent evaluate run.
     */
    @Override
    public String getErrorMessages() {
        return theErrorMessages.toString();
    }

    /**
     * Warnings are ignored and never reach the message buffer.
     */
    @Override
    public void warning(TransformerException exception) throws TransformerException {
    }

    /**
     * Errors reported by Saxon during the run are appended with their location, on a new line
     * after any earlier message.
     */
    @Override
    public void error(TransformerException exception) throws TransformerException {
        if (theErrorMessages.length() != 0) {
            theErrorMessages.append("\n");
        }
        theErrorMessages.append(exception.getMessageAndLocation());
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        if (theErrorMessages.length() != 0) {
            theErrorMessages.append("\n");
        }
        theErrorMessages.append(exception.getMessageAndLocation());
    }

    /**
     * Raw destination that also records the serialization properties Saxon supplies when it
     * requests a receiver, so that evaluate can pass them on when building the result documents.
     */
    class ExtendedRawDestination extends RawDestination {

        /**
         * Starts as an empty property set and is replaced only when getReceiver is called.
         */
        private SerializationProperties serProps = new SerializationProperties();

        public ExtendedRawDestination() {
            super();
        }

        @Override
        public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties params) {
            serProps = params;
            return super.getReceiver(pipe, params);
        }

        public SerializationProperties getSerializationProperties() {
            return serProps;
        }
    }
}
