/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.Sequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * One node of a tree. Nodes are compared by identity.
 */
public class ModelNode implements XdmItem {
    public enum NodeKinds {
        DOCUMENT_NODE, ELEMENT, SCHEMA_ELEMENT, ATTRIBUTE, SCHEMA_ATTRIBUTE, TEXT, COMMENT, PROCESSING_INSTRUCTION, NAMESPACE
    }

    public enum NodeAxis {
        CHILD, ATTRIBUTE
    }

    private final NodeKinds theKind;
    private final XS_QName theName;
    /** Text, attribute value, comment, processing instruction data or namespace URI. */
    String theValue;
    ModelNode theParent = null;
    final List<ModelNode> theChildren = new ArrayList<>();
    final List<ModelNode> theAttributes = new ArrayList<>();
    List<ModelNode> theNamespaces = new ArrayList<>();
    /** Documents only. */
    XS_AnyURI theBaseURI = null;
    final List<XdmItem> theEntities = new ArrayList<>();
    int theLine = -1;
    int theColumn = -1;

    ModelNode(NodeKinds kind, XS_QName name, String value) {
        theKind = kind;
        theName = name;
        theValue = value;
    }

    void addChild(ModelNode child) {
        child.theParent = this;
        theChildren.add(child);
    }

    public NodeKinds getNodeKind() {
        return theKind;
    }

    public XS_QName getNodeName() {
        return theName;
    }

    @Override
    public String getStringValue() {
        if (theKind != NodeKinds.DOCUMENT_NODE && theKind != NodeKinds.ELEMENT) {
            return theValue;
        }
        StringBuilder text = new StringBuilder();
        for (ModelNode child : theChildren) {
            if (child.theKind == NodeKinds.TEXT || child.theKind == NodeKinds.ELEMENT) {
                text.append(child.getStringValue());
            }
        }
        return text.toString();
    }

    public XdmSequence getAxis(NodeAxis axis) {
        return new Sequence(new ArrayList<>(axis == NodeAxis.CHILD ? theChildren : theAttributes));
    }

    /**
     * The namespaces declared on this element.
     */
    public List<ModelNode> getNamespaceNodes() {
        return theNamespaces;
    }

    /**
     * The root when it is a document node, else null.
     */
    public ModelNode getDocumentNode() {
        ModelNode root = this;
        while (root.theParent != null) {
            root = root.theParent;
        }
        return root.theKind == NodeKinds.DOCUMENT_NODE ? root : null;
    }

    public XS_AnyURI getDocumentBaseURI() {
        ModelNode doc = getDocumentNode();
        return doc == null ? null : doc.theBaseURI;
    }

    public int getLineNumber() {
        return theLine;
    }

    public int getColumnNumber() {
        return theColumn;
    }

    public List<XdmItem> getUnparsedEntities() {
        return theEntities;
    }

    /**
     * This node's tree as a SAX source: its reader replays the tree as SAX events.
     */
    public SAXSource asSource() {
        XS_AnyURI base = getDocumentBaseURI();
        InputSource input = new InputSource(base == null ? null : base.getStringValue());
        return new SAXSource(new XMLFilterImpl() {
            private LexicalHandler theLexicalHandler = null;

            // The given input source is ignored and no parent reader is consulted, unlike
            // XMLFilterImpl, which hands parsing to its parent; here startDocument and endDocument
            // wrap a replay of this node's tree.
            @Override
            public void parse(InputSource source) throws SAXException {
                getContentHandler().startDocument();
                replay(ModelNode.this);
                getContentHandler().endDocument();
            }

            // Every feature is accepted and ignored in this stub, unlike XMLFilterImpl, which
            // passes it to its parent reader and throws SAXNotRecognizedException when it has
            // none.
            @Override
            public void setFeature(String name, boolean value) {
            }

            // Only a LexicalHandler under a name ending in "/lexical-handler" is kept; any other
            // property is silently ignored, unlike XMLFilterImpl, which forwards it to its parent
            // or throws SAXNotRecognizedException when it has none.
            @Override
            public void setProperty(String name, Object value) {
                if (value instanceof LexicalHandler && name.endsWith("/lexical-handler")) {
                    theLexicalHandler = (LexicalHandler) value;
                }
            }

            private void replay(ModelNode node) throws SAXException {
                switch (node.theKind) {
                    case DOCUMENT_NODE:
                        for (ModelNode child : node.theChildren) {
                            replay(child);
                        }
                        break;
                    case ELEMENT:
                    case SCHEMA_ELEMENT:
                        for (ModelNode ns : node.theNamespaces) {
                            getContentHandler().startPrefixMapping(ns.theName.getValue().getLocalPart(), ns.theValue);
                        }
                        AttributesImpl atts = new AttributesImpl();
                        for (ModelNode att : node.theAttributes) {
                            QName name = att.theName.getValue();
                            atts.addAttribute(name.getNamespaceURI(), name.getLocalPart(), att.theName.getStringValue(), "CDATA", att.theValue);
                        }
                        QName name = node.theName.getValue();
                        getContentHandler().startElement(name.getNamespaceURI(), name.getLocalPart(), node.theName.getStringValue(), atts);
                        for (ModelNode child : node.theChildren) {
                            replay(child);
                        }
                        getContentHandler().endElement(name.getNamespaceURI(), name.getLocalPart(), node.theName.getStringValue());
                        for (ModelNode ns : node.theNamespaces) {
                            getContentHandler().endPrefixMapping(ns.theName.getValue().getLocalPart());
                        }
                        break;
                    case TEXT:
                        getContentHandler().characters(node.theValue.toCharArray(), 0, node.theValue.length());
                        break;
                    case COMMENT:
                        if (theLexicalHandler != null) {
                            theLexicalHandler.comment(node.theValue.toCharArray(), 0, node.theValue.length());
                        }
                        break;
                    case PROCESSING_INSTRUCTION:
                        getContentHandler().processingInstruction(node.theName.getValue().getLocalPart(), node.theValue);
                        break;
                    default:
                        break;
                }
            }
        }, input);
    }
}
