/*
 * Collects Saxon's result events as nodes of the host's NodeModel. getReceiver puts Saxon's
 * sequence normalizer in front of a ContentHandlerProxy, which turns Saxon events into SAX calls
 * on the result field. That field is an EnhancedReceiver that passes each call on to the receiver
 * the model made, dropping only the output-escaping processing instructions. getResult then hands
 * back the nodes built. One receiver is made in the constructor and shared by every getReceiver
 * call, so output from repeated calls builds into a single result.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.util.List;

import javax.xml.transform.TransformerException;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.AbstractDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.serialize.SerializationProperties;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A Destination, in Saxon's terms, is a target for results.
 * This implementation builds nodes of the given NodeModel
 * and consists of a ModelNodeReceiver that is encapsulated into a
 * ContentHandlerProxy.
 * 
 */
public class XProcDestination extends AbstractDestination {
    /**
     * Namespace mappings that are not passed on to the result nodes
     * (the XSLT namespace).
     */
    private static String[] MappingsToIgnore = {"http://www.w3.org/1999/XSL/Transform"};
    /**
     * The receiver that builds the result nodes.
     */
    private final ModelNodeReceiver result;

    public XProcDestination(final NodeModel model, final XS_AnyURI uri) {
        // The model's receiver gets the base URI and the XSLT namespace list to leave out. It is
        // wrapped before it is stored, so every event reaches it through the filtering in
        // EnhancedReceiver.
        result = new EnhancedReceiver(model.newReceiver(uri, false, MappingsToIgnore, false));
    }

    /**
     * Nothing is released here and result is left untouched, so getResult still returns the built
     * nodes after Saxon closes the destination.
     */
    @Override
    public void close() throws SaxonApiException {
    }

    @Override
    public Receiver getReceiver(final PipelineConfiguration pipe, final SerializationProperties ser) throws SaxonApiException {
        // Saxon events are turned into SAX calls on the result receiver. The normalizer shapes the
        // raw sequence as the serialization properties require before the proxy sees it.
        // Every receiver handed out feeds the same result receiver, so repeated calls add to one
        // result.
        final ContentHandlerProxy chp = new ContentHandlerProxy(result);
        // The proxy is a Saxon Receiver and is given the pipeline configuration of the current run
        // before the normalizer is built on top of it.
        chp.setPipelineConfiguration(pipe);
        return ser.makeSequenceNormalizer(chp); 
    }
    
    /**
     * Reads through the wrapper to the model receiver. The list holds the nodes built from every
     * receiver handed out so far.
     */
    public List<ModelNode> getResult() throws TransformerException {
        return result.getResult();
    }
    
    /**
     * Extends ModelNodeReceiver so it can fill the result field and serve as the proxy's SAX
     * handler. It keeps no state of its own, and each method forwards unchanged to theReceiver
     * except processingInstruction.
     */
    class EnhancedReceiver extends ModelNodeReceiver {
        final ModelNodeReceiver theReceiver;

        public EnhancedReceiver(ModelNodeReceiver receiver) {
            theReceiver = receiver;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            theReceiver.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            theReceiver.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            theReceiver.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            theReceiver.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            theReceiver.endPrefixMapping(prefix);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            theReceiver.startElement(uri, localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            theReceiver.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            theReceiver.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            theReceiver.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            // These two targets are the JAXP processing instructions,
            // Result.PI_DISABLE_OUTPUT_ESCAPING and PI_ENABLE_OUTPUT_ESCAPING, that a SAX
            // destination receives around text whose escaping is switched. Skipping them keeps
            // them out of the built nodes. The text between them still arrives as ordinary
            // characters, so the escaping request itself is not carried into the result.
            if (!"javax.xml.transform.disable-output-escaping".equals(target) && !"javax.xml.transform.enable-output-escaping".equals(target)) {
                theReceiver.processingInstruction(target, data);
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            theReceiver.skippedEntity(name);
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) throws SAXException {
            theReceiver.startDTD(name, publicId, systemId);
        }

        @Override
        public void endDTD() throws SAXException {
            theReceiver.endDTD();
        }

        @Override
        public void startEntity(String name) throws SAXException {
            theReceiver.startEntity(name);
        }

        @Override
        public void endEntity(String name) throws SAXException {
            theReceiver.endEntity(name);
        }

        @Override
        public void startCDATA() throws SAXException {
            theReceiver.startCDATA();
        }

        @Override
        public void endCDATA() throws SAXException {
            theReceiver.endCDATA();
        }

        @Override
        public void comment(char[] ch, int start, int length) throws SAXException {
            theReceiver.comment(ch, start, length);
        }

        @Override
        public void reset() {
            theReceiver.reset();
        }

        @Override
        public List<ModelNode> getResult() throws TransformerException {
            return theReceiver.getResult();
        }

        /**
         * Reports the model of the wrapped receiver, which is the NodeModel given to the
         * XProcDestination constructor.
         */
        @Override
        public NodeModel getNodeModel() {
            return theReceiver.getNodeModel();
        }
    }
}
