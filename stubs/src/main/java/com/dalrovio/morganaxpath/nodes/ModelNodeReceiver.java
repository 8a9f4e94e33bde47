/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxpath.nodes;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Receives SAX events and builds nodes of a NodeModel from them.
 */
public abstract class ModelNodeReceiver implements ContentHandler, LexicalHandler {

    public ModelNodeReceiver() {
    }

    public abstract void reset();

    /**
     * The finished top-level nodes, in order.
     */
    public abstract List<ModelNode> getResult() throws TransformerException;

    public abstract NodeModel getNodeModel();

    public void startElement(QName name, Attributes atts) throws SAXException {
        startElement(name.getNamespaceURI(), name.getLocalPart(), qualified(name), atts);
    }

    public void endElement(QName name) throws SAXException {
        endElement(name.getNamespaceURI(), name.getLocalPart(), qualified(name));
    }

    public void characters(String text) throws SAXException {
        characters(text.toCharArray(), 0, text.length());
    }

    private static String qualified(QName name) {
        return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart();
    }
}
