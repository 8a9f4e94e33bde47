/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxpath.nodes;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The path from the root of a tree down to one node.
 */
public class NodeBreadCrump {
    private final List<CrumpStep> theSteps = new LinkedList<>();

    public static NodeBreadCrump makeNodeBreadCrump(ModelNode node) {
        NodeBreadCrump crump = new NodeBreadCrump();
        for (ModelNode walker = node; walker.theParent != null; walker = walker.theParent) {
            boolean isAttribute = walker.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE;
            crump.theSteps.add(0, new CrumpStep(isAttribute, isAttribute ? walker.getNodeName().getValue() : null,
                    walker.theParent.theChildren.indexOf(walker) + 1));
        }
        return crump;
    }

    /**
     * From the root down to the node; an attribute step is always the last.
     */
    public List<CrumpStep> getSteps() {
        return theSteps;
    }

    public static class CrumpStep {
        private final boolean theAttribute;
        private final QName theAttributeName;
        private final int theChildPosition;

        CrumpStep(boolean attribute, QName attributeName, int childPosition) {
            theAttribute = attribute;
            theAttributeName = attributeName;
            theChildPosition = childPosition;
        }

        public boolean isAttribute() {
            return theAttribute;
        }

        public QName getAttributeName() {
            return theAttributeName;
        }

        /**
         * 1-based, counting every child node.
         */
        public int getChildPosition() {
            return theChildPosition;
        }
    }
}
