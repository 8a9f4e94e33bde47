/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;

/**
 * A document: content type, properties and representation.
 */
public abstract class XProcDocument {
    private final String theContentType;
    private final Map theProperties;

    protected XProcDocument(String contentType, Map properties) {
        theContentType = contentType;
        theProperties = properties;
    }

    public String getContentType() {
        return theContentType;
    }

    public Map getProperties() {
        return theProperties;
    }

    public abstract XdmSequence getRepresentation();

    /**
     * True for a document whose only child is one text node.
     */
    public static boolean isSingleTextNode(ModelNode node) {
        XdmSequence children = node.getAxis(ModelNode.NodeAxis.CHILD);
        return node.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE && !children.isEmpty() && children.get(2L) == null
                && ((ModelNode) children.first()).getNodeKind() == ModelNode.NodeKinds.TEXT;
    }

    /**
     * A text document for text/plain, else an XML document. The last two arguments are not used by
     * this stand-in.
     */
    public static XProcDocument makeXProcDocument(String contentType, Map properties, ModelNode node, Object unused, Object unused2) {
        return "text/plain".equals(contentType) ? new TextDocument(contentType, properties, node) : new XMLDocument(contentType, properties, node);
    }
}
