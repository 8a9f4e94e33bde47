/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;

public class XMLDocument extends XProcDocument {
    private final ModelNode theNode;

    public XMLDocument(String contentType, Map properties, ModelNode node) {
        super(contentType, properties);
        theNode = node;
    }

    @Override
    public ModelNode getRepresentation() {
        return theNode;
    }
}
