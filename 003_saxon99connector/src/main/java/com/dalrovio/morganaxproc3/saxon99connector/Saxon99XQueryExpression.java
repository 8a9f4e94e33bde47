/*
 * Runs a compiled Saxon XQuery against XProc documents and exposes its public functions for direct
 * calls. evaluate loads a fresh evaluator and converts the input documents into Saxon nodes, which
 * serve as the default collection and, through the first one, as the context item. It then binds
 * the external variables, runs the query into a raw destination and turns the captured result into
 * XProc documents. The object is also the collection finder and error listener of that run, so
 * theDefaultCollection and theErrorMessages are per-run state read back by findCollection and
 * getErrorMessages. callFunction works only on functions recorded by an earlier
 * getFunctionDescriptors call.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.SerializationProperties;

/**
 * A {@code Saxon99XQueryExpression } takes care of the operation of an {@code XQueryEvaluator} from the
 * Saxon Library.
 *
 */
public class Saxon99XQueryExpression implements XQueryExpression, CollectionFinder, ErrorListener {
    /**
     * Compiled query shared by every evaluate; each run loads its own evaluator from it.
     */
    private final XQueryExecutable theExecutable;
    /**
     * Maps model nodes to their Saxon counterparts; it lives as long as this object, so
     * conversions in later evaluate calls share it.
     */
    private final Map<ModelNode, XdmNode> theCache = new HashMap<>();
    /**
     * Items served for the fixed default-collection URI; reset to the empty sequence at the start
     * of each evaluate.
     */
    private XdmValue theDefaultCollection = null;
    /**
     * Stays null until a run completes, so after a failed evaluate getResults returns null.
     */
    private List<XProcDocument> theResults = null;
    /**
     * Collects messages from the error listener callbacks and from caught exceptions, one per
     * line; recreated by each evaluate.
     */
    private StringBuilder theErrorMessages = null;
    /**
     * Keys are the Clark name plus '#' and the arity, values the compiled functions; null until
     * getFunctionDescriptors runs.
     */
    private Map<String, UserFunction> theDeclaredFunctions = null;
    
    public Saxon99XQueryExpression(final XQueryExecutable executable) {
        theExecutable = executable;        
    }
    
    @Override
    public boolean evaluate(final List<XProcDocument> documents, final com.dalrovio.morganaxdm.Map parameters, final DynamicXProcContext context) throws XProcRuntimeException {
        
        final XQueryEvaluator evaluator = theExecutable.load();
        theDefaultCollection = XdmEmptySequence.getInstance();
        // Points the configuration's default collection at the fixed URI and registers this object
        // as finder, so fn:collection() without an argument reaches findCollection and gets
        // theDefaultCollection.
        evaluator.getUnderlyingQueryContext().getConfiguration().setDefaultCollection("http://www.xml-project/morgana/default-collection");
        evaluator.getUnderlyingQueryContext().getConfiguration().setCollectionFinder(this);
        // Errors reported during the run land in theErrorMessages through error and fatalError.
        evaluator.setErrorListener(this);
        final PipelineConfiguration pipe = new PipelineConfiguration(evaluator.getUnderlyingQueryContext().getConfiguration());
        // Cleared before the run so a failure never exposes results from a previous call.
        theResults = null;
        theErrorMessages = new StringBuilder();
        final ExtendedRawDestination destination = new ExtendedRawDestination();
        try {
            XdmItem contextItem = null;
            // With no input documents the context item stays null and the default collection stays
            // empty; otherwise the first converted document becomes the context, e.g. three inputs
            // give a three-item collection whose item 0 is the context item.
            if (documents.size() != 0) {
                theDefaultCollection = Saxon99Core.convertToSaxon(theCache, documents, pipe);
                contextItem = theDefaultCollection.itemAt(0);
            }
            // Each converted parameter is bound as an external variable under its QName.
            Map<QName, XdmValue> paras = Saxon99Core.convertParameters(theCache, parameters, false, pipe);
            for (final QName name: paras.keySet()) {
                evaluator.setExternalVariable(name, paras.get(name));
            }
            evaluator.setContextItem(contextItem);
            
            
            evaluator.run(destination);

            // The serialization properties captured by the destination accompany the raw result,
            // together with the base URI the destination reports.
            theResults = Saxon99Core.makeXProcDocuments(destination, new XS_AnyURI(destination.getDestinationBaseURI()), destination.getSerializationProperties(), context.getNodeModel());
            return true;
            
        } catch (SaxonApiException | TransformerException ex) {
            // If the listener has already recorded messages, the exception's own message is not
            // added; it is used only when nothing was recorded.
            if (theErrorMessages.length() == 0) {
                theErrorMessages.append(ex.getMessage());
            }
            return false;
        } catch (XPathException ex) {
            // Conversion errors from the XDM side are always appended, newline-separated from any
            // earlier messages.
            if (theErrorMessages.length() != 0) {
                theErrorMessages.append("\n");
            }
            theErrorMessages.append(ex.getMessage());
            return false;
        }
    }
    
    @Override
    public List<XProcDocument> getResults() {
        return theResults;
    }
    
    @Override
    public ResourceCollection findCollection(final XPathContext context, final String href) throws net.sf.saxon.trans.XPathException {
        // Only the fixed default-collection URI is answered; for any other href this finder
        // returns null.
        if ("http://www.xml-project/morgana/default-collection".equals(href)) {
            return new SaxonResourceCollection(theDefaultCollection);
        }
        return null;
    }
    
    @Override
    public String getErrorMessages() {
        return theErrorMessages.toString();
    }

    /**
     * Warnings are discarded.
     */
    @Override
    public void warning(final TransformerException exception) throws TransformerException {
    }

    @Override
    public void error(final TransformerException exception) throws TransformerException {
        // The separator goes in only between messages, so the text never starts with a newline.
        if (theErrorMessages.length() != 0) {
            theErrorMessages.append("\n");
        }
        theErrorMessages.append(exception.getMessageAndLocation());        
    }

    @Override
    public void fatalError(final TransformerException exception) throws TransformerException {
        if (theErrorMessages.length() != 0) {
            theErrorMessages.append("\n");
        }
        theErrorMessages.append(exception.getMessageAndLocation());              
    }
    
    /**
     * Remembers the serialization properties Saxon supplies when it asks for a receiver, so
     * evaluate can pass the query's output settings on; until that request it holds empty
     * properties.
     */
    class ExtendedRawDestination extends RawDestination {
        private SerializationProperties serProps = new SerializationProperties();
        
        public ExtendedRawDestination() {
            
        }

        @Override
        public Receiver getReceiver(final PipelineConfiguration pipe, final SerializationProperties params) {
            serProps = params;
            return super.getReceiver(pipe, params);
        }
        
        public SerializationProperties getSerializationProperties() {
            return serProps;
        }
    }

    @Override
    public List<FunctionDescriptor> getFunctionDescriptors() {
        final List<FunctionDescriptor> result = new ArrayList<>();
        // Recreated on each call, which replaces any previously recorded functions.
        theDeclaredFunctions = new HashMap<>();
        // Walks every library of the compiled query; only XQuery function libraries contribute,
        // and all other library kinds are skipped.
        for (FunctionLibrary lib : theExecutable.getUnderlyingCompiledQuery().getExecutable().getFunctionLibrary().getLibraryList()) {
            if (lib instanceof XQueryFunctionLibrary) {
                final XQueryFunctionLibrary xqueryLib = (XQueryFunctionLibrary) lib;
                final Iterator<XQueryFunction> functionIterator = xqueryLib.getFunctionDefinitions();
                while (functionIterator.hasNext()) {
                    final XQueryFunction func = functionIterator.next();
                    if (isPublic(func)) {
                        result.add(new FunctionDescriptor(func.getFunctionName().toJaxpQName(), func.getNumberOfArguments()));
                        // Key example: a function f in namespace N with two parameters is stored
                        // as '{N}f#2', the same form callFunction builds.
                        theDeclaredFunctions.put(func.getFunctionName().getClarkName() + "#" + func.getNumberOfArguments(), func.getUserFunction());
                    }
                }
            }
        }
        return result;
    }
    
    private final boolean isPublic(final XQueryFunction function) {
        for (final Annotation annotation : function.getAnnotations()) {
            // A %private annotation hides the function; any other annotation, or none, leaves it
            // public.
            if (Annotation.PRIVATE.equals(annotation.getAnnotationQName())) {
                return false;
            }
        }
        return true;        
    }

    @Override
    public XdmSequence callFunction(final javax.xml.namespace.QName functionName, final List<XdmSequence> parameter, final NodeModel nodeModel) throws XPathException {
        // Built from the namespace, the local name and the number of supplied arguments, so the
        // arity of the call selects the overload.
        final String label = "{" + functionName.getNamespaceURI() + "}" + functionName.getLocalPart() + "#" + parameter.size();
        if (theDeclaredFunctions != null && theDeclaredFunctions.containsKey(label)) {
            final UserFunction func = theDeclaredFunctions.get(label);
            final GroundedValue[] paras = new GroundedValue[parameter.size()];
            final PipelineConfiguration pipe = new PipelineConfiguration(theExecutable.getUnderlyingCompiledQuery().getConfiguration());
            // A fresh node cache per call keeps these conversions apart from theCache used by
            // evaluate.
            final Map<ModelNode, XdmNode> cache = new HashMap<>();
            try {            
                for (int i=0; i<parameter.size(); i++) {
                    paras[i] =  Saxon99Core.convertToSaxon(cache, parameter.get(i), pipe).getUnderlyingValue();
                }
                // Runs the function body directly under a new controller built from the query's
                // configuration, without loading an evaluator.
                final Sequence<?> result = func.call(paras, new Controller(theExecutable.getUnderlyingCompiledQuery().getConfiguration()));
                return Saxon99Core.convert(XdmValue.wrap(result), nodeModel);
                
            } catch (SaxonApiException ex) {
                // Every Saxon-side failure is reported as XPTY0004 carrying the original message.
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            } catch (net.sf.saxon.trans.XPathException ex) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            } catch (TransformerException ex) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, ex.getMessage());
            }
        } else {
            // Also reached when getFunctionDescriptors has not been called yet, since
            // theDeclaredFunctions is then null.
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Function '" + label + "' not declared.");
        }
    }
    
}
