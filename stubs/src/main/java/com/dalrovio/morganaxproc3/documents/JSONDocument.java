/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;

/**
 * A document holding maps, arrays and atomic values.
 */
public class JSONDocument extends XProcDocument {
    private final XdmSequence theValue;

    private JSONDocument(String contentType, Map properties, XdmSequence value) {
        super(contentType, properties);
        theValue = value;
    }

    public static JSONDocument makeJSONDocument(String contentType, Map properties, NodeModel nodeModel, XdmSequence value) {
        return new JSONDocument(contentType, properties, value);
    }

    @Override
    public XdmSequence getRepresentation() {
        return theValue;
    }
}
