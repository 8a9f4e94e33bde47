/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A compiled query.
 */
public interface XQueryExpression {
    XS_QName SourceValidationKey = XSLTStylesheet.SourceValidationKey;

    List<FunctionDescriptor> getFunctionDescriptors();

    XdmSequence callFunction(QName functionName, List<XdmSequence> parameters, NodeModel nodeModel) throws XPathException;

    boolean evaluate(List<XProcDocument> documents, Map parameters, DynamicXProcContext context) throws XProcRuntimeException;

    List<XProcDocument> getResults();

    String getErrorMessages();
}
