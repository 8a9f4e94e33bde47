/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;

public interface InvisibleXMLConnector {
    ModelNode parse(String grammar, String source, Map options, NodeModel nodeModel, boolean failOnError) throws InvisibleXMLException;

    String getConnectorInfo();
}
