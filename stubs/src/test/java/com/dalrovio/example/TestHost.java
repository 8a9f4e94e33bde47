package com.dalrovio.example;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * What the connectors' tests need of the host: one node model, one context, documents from text.
 */
public class TestHost {
    public final NodeModel model = new NodeModel();
    public final DynamicXProcContext context = new DynamicXProcContext(model);

    public XMLDocument document(String systemId, String xml) throws Exception {
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId(systemId);
        return new XMLDocument("application/xml", Map.EmptyMap, model.build(null, source, null, null, null, false, Map.EmptyMap));
    }
}
