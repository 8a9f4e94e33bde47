/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Builds trees of ModelNodes from SAX events and from XML text.
 */
public class NodeModel {

    /**
     * A receiver whose documents get the given base URI. Prefix mappings to the ignored namespaces
     * make no namespace nodes. The two booleans are not used by this stand-in.
     */
    public ModelNodeReceiver newReceiver(XS_AnyURI baseURI, boolean unused, String[] ignoredNamespaces, boolean unusedToo) {
        return new Builder(baseURI, ignoredNamespaces);
    }

    /**
     * Parses XML text into a document node whose base URI is the source's system id. The
     * arguments other than the source are not used by this stand-in.
     */
    public ModelNode build(Object unused, InputSource source, Object unused2, Object unused3, Object unused4, boolean unused5, Map unused6) throws SAXException, IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            Builder builder = new Builder(source.getSystemId() == null ? null : new XS_AnyURI(URI.create(source.getSystemId())), new String[0]);
            reader.setContentHandler(builder);
            reader.setDTDHandler(builder);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
            reader.parse(source);
            return builder.getResult().get(0);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    public ModelNode makeDocument(Object unused, XS_AnyURI baseURI) {
        ModelNode doc = new ModelNode(ModelNode.NodeKinds.DOCUMENT_NODE, null, null);
        doc.theBaseURI = baseURI == null || baseURI.getAsURI() == null ? null : baseURI;
        return doc;
    }

    class Builder extends ModelNodeReceiver implements DTDHandler {
        private final XS_AnyURI theBaseURI;
        private final List<String> theIgnoredNamespaces;
        private final List<ModelNode> theResult = new ArrayList<>();
        private final Deque<ModelNode> theOpenNodes = new ArrayDeque<>();
        private List<ModelNode> thePendingNamespaces = new ArrayList<>();
        private Locator theLocator = null;

        Builder(XS_AnyURI baseURI, String[] ignoredNamespaces) {
            theBaseURI = baseURI;
            theIgnoredNamespaces = Arrays.asList(ignoredNamespaces);
        }

        @Override
        public void reset() {
            theResult.clear();
            theOpenNodes.clear();
            thePendingNamespaces = new ArrayList<>();
        }

        @Override
        public List<ModelNode> getResult() {
            return new ArrayList<>(theResult);
        }

        @Override
        public NodeModel getNodeModel() {
            return NodeModel.this;
        }

        private void open(ModelNode node) {
            if (!theOpenNodes.isEmpty()) {
                theOpenNodes.peek().addChild(node);
            }
            theOpenNodes.push(node);
        }

        private void close() {
            ModelNode node = theOpenNodes.pop();
            if (theOpenNodes.isEmpty()) {
                theResult.add(node);
            }
        }

        private void add(ModelNode node) {
            if (theOpenNodes.isEmpty()) {
                theResult.add(node);
            } else {
                theOpenNodes.peek().addChild(node);
            }
        }

        private QName name(String uri, String localName, String qName) {
            int colon = qName == null ? -1 : qName.indexOf(':');
            return new QName(uri == null ? "" : uri, localName, colon == -1 ? "" : qName.substring(0, colon));
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            theLocator = locator;
        }

        @Override
        public void startDocument() {
            open(makeDocument(null, theBaseURI));
        }

        @Override
        public void endDocument() {
            close();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            if (!theIgnoredNamespaces.contains(uri)) {
                thePendingNamespaces.add(new ModelNode(ModelNode.NodeKinds.NAMESPACE, new XS_QName("", prefix), uri));
            }
        }

        @Override
        public void endPrefixMapping(String prefix) {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            ModelNode element = new ModelNode(ModelNode.NodeKinds.ELEMENT, new XS_QName(name(uri, localName, qName)), null);
            for (int i = 0; i < atts.getLength(); i++) {
                String attName = atts.getQName(i);
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(atts.getURI(i)) && !"xmlns".equals(attName) && !attName.startsWith("xmlns:")) {
                    ModelNode att = new ModelNode(ModelNode.NodeKinds.ATTRIBUTE, new XS_QName(name(atts.getURI(i), atts.getLocalName(i), attName)), atts.getValue(i));
                    att.theParent = element;
                    element.theAttributes.add(att);
                }
            }
            for (ModelNode namespace : thePendingNamespaces) {
                namespace.theParent = element;
            }
            element.theNamespaces = thePendingNamespaces;
            thePendingNamespaces = new ArrayList<>();
            if (theLocator != null) {
                element.theLine = theLocator.getLineNumber();
                element.theColumn = theLocator.getColumnNumber();
            }
            open(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            close();
        }

        /**
         * Adjacent text makes one text node; empty text makes none.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            if (length == 0) {
                return;
            }
            ModelNode parent = theOpenNodes.peek();
            if (parent != null && !parent.theChildren.isEmpty() && parent.theChildren.get(parent.theChildren.size() - 1).getNodeKind() == ModelNode.NodeKinds.TEXT) {
                parent.theChildren.get(parent.theChildren.size() - 1).theValue += new String(ch, start, length);
            } else {
                add(new ModelNode(ModelNode.NodeKinds.TEXT, null, new String(ch, start, length)));
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            characters(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) {
            add(new ModelNode(ModelNode.NodeKinds.PROCESSING_INSTRUCTION, new XS_QName("", target), data));
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            add(new ModelNode(ModelNode.NodeKinds.COMMENT, null, new String(ch, start, length)));
        }

        @Override
        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
            theOpenNodes.getLast().theEntities.add(new UnparsedEntity(name, systemId));
        }

        @Override
        public void notationDecl(String name, String publicId, String systemId) {
        }

        @Override
        public void skippedEntity(String name) {
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) {
        }

        @Override
        public void endDTD() {
        }

        @Override
        public void startEntity(String name) {
        }

        @Override
        public void endEntity(String name) {
        }

        @Override
        public void startCDATA() {
        }

        @Override
        public void endCDATA() {
        }
    }
}
