/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A compiled stylesheet.
 */
public abstract class XSLTStylesheet {
    /**
     * The parameter that names the validation mode for the sources.
     */
    public static final XS_QName SourceValidationKey = new XS_QName("http://www.xml-project.com/morganaxproc", "source-validation");

    public abstract List<FunctionDescriptor> getFunctionDescriptors();

    public abstract XSLTResult applyTemplates(List<XProcDocument> sources, XdmItem globalContextItem, boolean populateDefaultCollection,
            XSLTConnector.KnownXSLTVersion version, Map parameters, XS_AnyURI outputBaseURI, XS_QName initialMode,
            XS_QName initialTemplateName, DynamicXProcContext context, boolean validateSources);

    public abstract XdmSequence callFunction(QName functionName, List<XdmSequence> parameters, NodeModel nodeModel) throws XPathException;

    /**
     * What a run gives: the primary result, the secondary results, or an error.
     */
    public static class XSLTResult {
        private List<XProcDocument> thePrimaryResult = new ArrayList<>();
        private final List<XProcDocument> theSecondaryResults = new ArrayList<>();
        private XSLTException theError = null;
        private boolean theUnknownMode = false;

        public XSLTResult(XSLTStylesheet stylesheet) {
        }

        public void setPrimaryResult(List<XProcDocument> documents) {
            thePrimaryResult = documents;
        }

        public void addSecondaryResult(List<XProcDocument> documents) {
            theSecondaryResults.addAll(documents);
        }

        public void setError(XSLTException error) {
            theError = error;
        }

        public void setUnknownModeError() {
            theUnknownMode = true;
        }

        public List<XProcDocument> getPrimaryResult() {
            return thePrimaryResult;
        }

        public List<XProcDocument> getSecondaryResults() {
            return theSecondaryResults;
        }

        public XSLTException getError() {
            return theError;
        }

        public boolean isUnknownModeError() {
            return theUnknownMode;
        }
    }
}
