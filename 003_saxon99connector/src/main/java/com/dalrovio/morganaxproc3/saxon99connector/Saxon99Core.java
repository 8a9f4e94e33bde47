/*
 * Converts data both ways between the pipeline's own data model and the Saxon s9api model. Going
 * to Saxon, the convertToSaxon overloads turn documents, sequences, maps, arrays, atomic values
 * and nodes into Saxon values. Node trees are replayed as events into a Saxon Receiver through
 * treeWalk, and the result is cached per source node. Coming back, makeXProcDocuments and the
 * convert overloads turn Saxon results into pipeline documents or values, streaming nodes through
 * feed or an XProcDestination. One lazily created Processor and ItemTypeFactory are shared
 * statically by every call, so setConfiguration only takes effect if it runs before the first
 * getProcessor call.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_NMTOKEN;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Token;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeBreadCrump;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.Untyped;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Saxon99Core {

    /**
     * Shared Processor. It stays null until getProcessor succeeds and remains null while loading
     * the configuration file keeps failing.
     */
    private static Processor processor;
    private static ItemTypeFactory theItemTypeFactory;
    /**
     * File URI of a Saxon configuration file. It is read only when the shared Processor is first
     * built successfully, so changing it afterwards has no effect.
     */
    private static URI theConfiguration = null;
    /**
     * Set after the first failed configuration load so the failure message is written once, even
     * though each later getProcessor call tries the load again.
     */
    private static boolean errorRaised = false;

    /**
     * Builds the shared Processor on first use, either from the configuration file or with default
     * settings, and returns it. It returns null when the configuration file cannot be loaded,
     * which getConnectorInfo checks for.
     */
    static Processor getProcessor() {
        if (processor == null) {
            if (theConfiguration != null) {
                try {
                    // File(URI) needs an absolute file-scheme URI. Any other scheme, or a bad or
                    // unreadable file, ends in the catch below instead of escaping to the caller.
                    processor = new Processor(new StreamSource(new File(theConfiguration)));
                } catch (Exception ex) {
                    if (!errorRaised) {
                        XProcEngine.writeMessage("Unable to initialize Saxon with config from '" + theConfiguration.toString() + "': " + ex.getMessage() + " [" + ex.getClass().getName() + "]");
                        errorRaised = true;
                    }
                }
            } else {
                // The true argument asks Saxon for its licensed-edition configuration, used when
                // no configuration file was set.
                processor = new Processor(true);
            }
        }
        return processor;
    }
    /**
     * Licence feature names queried by getLicenseInformation. Only names in this list can appear
     * in its result.
     */
    final static String[] KnownProperties = new String[]{
        "Edition",
        "MaintenanceDays",
        "Evaluation",
        "Company",
        "Signature",
        "Serial",
        "Issued",
        "Email",
        "UpgradeDays",
        "Licensor",
        "Licensee",
        "Series",
        "SAV",
        "User",
        "SAT",
        "Expiration",
        "SAQ"
    };

    /**
     * Asks the processor's Configuration for each name in KnownProperties and keeps only the
     * features that return a non-null value. The result is empty when no feature is present.
     */
    static Properties getLicenseInformation() {
        Properties result = new Properties();

        Configuration config = getProcessor().getUnderlyingConfiguration();
        for (String key : KnownProperties) {
            String value = config.getLicenseFeature(key);
            if (value != null) {
                result.setProperty(key, value);
            }
        }
        return result;
    }

    /**
     * Lazily creates the factory bound to the shared Processor. convertToSaxon uses it to resolve
     * atomic type names into Saxon ItemTypes.
     */
    static ItemTypeFactory getItemTypeFactory() {
        if (theItemTypeFactory == null) {
            theItemTypeFactory = new ItemTypeFactory(Saxon99Core.getProcessor());
        }
        return theItemTypeFactory;
    }

    /**
     * Must be called before the first getProcessor call, because the Processor is cached once
     * built.
     */
    public static void setConfiguration(URI uri) {
        theConfiguration = uri;
    }

    /**
     * Returns a one-line description of the Saxon edition and version, or an error text when the
     * Processor could not be created.
     */
    public static String getConnectorInfo() {
        Processor proc = getProcessor();
        if (proc != null) {
            return "Using Saxon-" + proc.getSaxonEdition() + " " + proc.getSaxonProductVersion() + ". XSLT and XQuery processor developed by Saxonica Limited";
        } else {
            return "Configuration error with Saxon";
        }
    }
    final static String DefaultCollectionURI = "http://collections.example/default-collection";
    final static XS_QName OmitXMLDeclaration = new XS_QName(new QName("omit-xml-declaration"));

    /**
     * Keeps the Saxon name's own prefix when it has a non-empty one. Otherwise it applies the
     * given prefix to the same namespace and local name, e.g. {ns}a with no prefix and "p" gives
     * p:a.
     */
    public static QName makeQName(net.sf.saxon.s9api.QName name, String prefix) {
        if ((name.getPrefix() != null) && !name.getPrefix().equals("")) {
            return makeQName(name);
        } else {
            return new QName(name.getNamespaceURI(), name.getLocalName(), prefix);
        }
    }

    public static QName makeQName(net.sf.saxon.s9api.QName name) {
        return new QName(name.getNamespaceURI(), name.getLocalName(), name.getPrefix());
    }

    public static net.sf.saxon.s9api.QName makeSaxonQName(QName name) {
        return new net.sf.saxon.s9api.QName(name);
    }

    /**
     * Turns a pipeline map of QName keys into the Saxon parameter map. A key that is not an
     * XS_QName fails the cast. With makeToString each value becomes a single xs:string holding the
     * value's string form; otherwise the whole value is converted, sharing the node cache with
     * other conversions.
     */
    public static Map<net.sf.saxon.s9api.QName, XdmValue> convertParameters(Map<ModelNode, XdmNode> cache, com.dalrovio.morganaxdm.Map parameter, boolean makeToString, PipelineConfiguration config) throws XPathException, net.sf.saxon.trans.XPathException, SaxonApiException {
        Map<net.sf.saxon.s9api.QName, XdmValue> result = new HashMap<>();
        XdmItemIterator keyIterator = parameter.keys().iterator();
        while (keyIterator.hasNext()) {
            XS_QName key = (XS_QName) keyIterator.next();
            XdmSequence value = parameter.get(key);
            XdmValue convertedValue = null;
            if (makeToString) {
                convertedValue = new XdmAtomicValue(value.getStringValue());
            } else {
                convertedValue = convertToSaxon(cache, value, config);
            }
            result.put(makeSaxonQName(key.getValue()), convertedValue);
        }
        return result;
    }

    /**
     * Concatenates all input documents into one Saxon sequence, in list order. XML and text
     * documents add their root node, and JSON documents add each of their items.
     */
    public static XdmValue convertToSaxon(Map<ModelNode, XdmNode> cache, List<XProcDocument> sources, PipelineConfiguration config) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
        XdmValue result = XdmEmptySequence.getInstance();

        for (int i = 0; i < sources.size(); i++) {
            XProcDocument source = sources.get(i);
            // Only the first item of an XML or text document's representation is converted, and it
            // must be a ModelNode.
            if ((source instanceof XMLDocument) || (source instanceof TextDocument)) {
                result = result.append(convertToSaxon(cache, (ModelNode) source.getRepresentation().first(), config));
            } else if (source instanceof JSONDocument) {
                // A JSON document may hold several items, e.g. a sequence of two maps, and each
                // item becomes its own entry in the result.
                XdmSequence json = ((JSONDocument) source).getRepresentation();
                if (!json.isEmpty()) {
                    XdmItemIterator iter = json.iterator();
                    while (iter.hasNext()) {
                        result = result.append(convertToSaxon(cache, iter.next(), config));
                    }
                } else {
                    // Appending the empty sequence adds nothing, so an empty JSON document
                    // contributes no item.
                    result = result.append(XdmEmptySequence.getInstance());
                }
            } else {
                // Any other document kind stops the whole conversion, naming its content type in
                // the message.
                throw new net.sf.saxon.trans.XPathException("Document of type '" + source.getContentType() + "' not supported on port 'source'");
            }
        }
        return result;
    }

    /**
     * Converts item by item and appends each result in order. Nodes go through the cache, and maps
     * and arrays recurse into their contents.
     */
    public static XdmValue convertToSaxon(Map<ModelNode, XdmNode> cache, XdmSequence item, PipelineConfiguration config) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
        XdmValue result = XdmEmptySequence.getInstance();
        XdmItemIterator iter = item.iterator();
        while (iter.hasNext()) {
            XdmItem anItem = iter.next();
            if (anItem instanceof ModelNode) {
                result = result.append(convertToSaxon(cache, (ModelNode) anItem, config));
            } else if (anItem instanceof XS_AnyAtomicType) {
                result = result.append(convertToSaxon((XS_AnyAtomicType) anItem));
            } else if (anItem instanceof com.dalrovio.morganaxdm.Map) {
                result = result.append(convertToSaxon(cache, (com.dalrovio.morganaxdm.Map) anItem, config));
            } else if (anItem instanceof Array) {
                result = result.append(convertToSaxon(cache, (Array) anItem, config));
            } else {
                result = result.append(new XdmAtomicValue("NOT_IMPLEMENTED_YET"));
            }
        }
        return result;
    }

    /**
     * Pipeline arrays are 1-based, so members 1 to length are read. Each member is converted as a
     * whole sequence and added as one Saxon array member, which keeps multi-item members intact.
     */
    public static XdmArray convertToSaxon(Map<ModelNode, XdmNode> cache, Array array, PipelineConfiguration config) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
        XdmArray result = new XdmArray();
        for (int i = 1; i <= array.length(); i++) {
            result = result.addMember(convertToSaxon(cache, (XdmSequence) array.getEntry(i), config));
        }
        return result;
    }

    /**
     * Rebuilds the map entry by entry. Keys become Saxon atomic values and values are converted as
     * full sequences, and each put yields a new immutable map.
     */
    public static XdmMap convertToSaxon(Map<ModelNode, XdmNode> cache, com.dalrovio.morganaxdm.Map map, PipelineConfiguration config) throws XPathException, net.sf.saxon.trans.XPathException, SaxonApiException {
        XdmMap result = new XdmMap();
        XdmItemIterator iter = map.keys().iterator();
        while (iter.hasNext()) {
            // Map keys are assumed to be atomic. The cast fails on any other key.
            XS_AnyAtomicType key = (XS_AnyAtomicType) iter.next();
            XdmSequence value = map.get(key);
            result = result.put(convertToSaxon(key), convertToSaxon(cache, value, config));
        }
        return result;
    }

    /**
     * Builds the Saxon atomic value from the pipeline value's type name and lexical form.
     */
    public static XdmAtomicValue convertToSaxon(XS_AnyAtomicType value) throws SaxonApiException {
        // A QName is built from its QName object rather than from its lexical form, because the
        // string form carries at most a prefix and not the namespace URI.
        if (value instanceof XS_QName) {
            return new XdmAtomicValue(makeSaxonQName((QName) value.getValue()));
        } else {
            net.sf.saxon.s9api.QName typeName = makeSaxonQName(value.getTypeName());
            String lexical = value.getStringValue();
            // The type name is looked up as a Saxon atomic type. An unknown type name makes this
            // call throw SaxonApiException.
            ItemType itemType = Saxon99Core.getItemTypeFactory().getAtomicType(typeName);
            return new XdmAtomicValue(lexical, itemType);
        }
    }

    /**
     * Converts a pipeline node into a Saxon node. It replays the node's whole document as Receiver
     * events into a RawDestination and, for non-document nodes, walks back down to the matching
     * node. A non-null cache is checked first and filled afterwards, so converting the same node
     * twice gives the same Saxon node.
     */
    public static XdmNode convertToSaxon(Map<ModelNode, XdmNode> cache, ModelNode node, PipelineConfiguration config) throws net.sf.saxon.trans.XPathException, XPathException {

        if ((cache != null) && cache.containsKey(node)) {
            return cache.get(node);
        }

        // RawDestination keeps the built tree as an XdmValue instead of serializing it, which lets
        // getXdmValue below return the tree.
        RawDestination destination = new RawDestination();
        Receiver receiver = destination.getReceiver(config, new SerializationProperties());
        receiver.setPipelineConfiguration(config);
        String baseURI = null;
        if (node.getDocumentBaseURI() != null) {
            baseURI = node.getDocumentBaseURI().getStringValue();
        }
        // The document's base URI becomes the system id of the new Saxon tree. It is null when the
        // document has none.
        receiver.setSystemId(baseURI);
        receiver.open();
        ModelNode walkNode = node;
        NodeBreadCrump breadCrump = null;

        // Non-document nodes: convert the whole document, then locate the node again via its path
        if (walkNode.getNodeKind() != ModelNode.NodeKinds.DOCUMENT_NODE) {
            // The breadcrumb records the node's path from its document root before walkNode is
            // replaced by that root. Saxon receives the whole document so that ancestors and base
            // URI stay available, and the path is followed again afterwards.
            breadCrump = NodeBreadCrump.makeNodeBreadCrump(walkNode);
            walkNode = walkNode.getDocumentNode();
        }

        // A single SimpleLocation carrying only the base URI is given to every event.
        treeWalk(walkNode, receiver, new SimpleLocation(baseURI));
        receiver.close();
        XdmValue result = destination.getXdmValue();
        // A document replay is expected to yield one XdmNode. Anything else is reported as an
        // internal error below.
        if (result instanceof XdmNode) {
            XdmNode saxonNode = (XdmNode) result;
            if (breadCrump != null) {
                // The cache stores the located node under the original node, not under its
                // document.
                saxonNode = locateNode(breadCrump, saxonNode);
            }
            if (cache != null) {
                cache.put(node, saxonNode);
            }
            return saxonNode;
        } else {
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Unable to process '" + result.getClass().getSimpleName() + "' as input to XSLT/XQuery.");
        }

    }

    /**
     * Follows breadcrumb steps down from the Saxon document node and returns the node reached.
     * Child steps use 1-based positions among all children, and an attribute step ends the walk at
     * once, since attributes have no children.
     */
    private static XdmNode locateNode(NodeBreadCrump breadCrump, XdmNode rootNode) throws XPathException {
        XdmNode walker = rootNode;
        for (NodeBreadCrump.CrumpStep s : breadCrump.getSteps()) {
            // The attribute is found by its exact QName. A missing attribute is an internal error,
            // because the tree was just built from the same document.
            if (s.isAttribute()) {
                XdmSequenceIterator<XdmNode> atts = walker.axisIterator(net.sf.saxon.s9api.Axis.ATTRIBUTE, makeSaxonQName(s.getAttributeName()));
                if (atts.hasNext()) {
                    return atts.next();
                } else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Unable to find attribute '" + s.getAttributeName().toString() + "' on '" + walker.toString() + "'");
                }
            } else {
                // Children are counted from 1 across all node kinds. For position 3 the first two
                // children are skipped and the third is taken. Fewer children than the position
                // leaves found null and raises the error below.
                XdmSequenceIterator<XdmNode> children = walker.axisIterator(net.sf.saxon.s9api.Axis.CHILD);
                int i = 0;
                XdmNode found = null;
                while (children.hasNext()) {
                    i++;
                    if (i == s.getChildPosition()) {
                        found = children.next();
                        break;
                    } else {
                        children.next();
                    }
                }
                if (found == null) {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Unable to find child #" + s.getChildPosition() + " on '" + walker.toString());
                } else {
                    walker = found;
                }
            }
        }
        return walker;
    }

    /**
     * Replays one pipeline node and its subtree as Saxon Receiver events, recursing through
     * children. The receiver must already be open, and the caller closes it after the top-level
     * call.
     */
    public static void treeWalk(ModelNode node, Receiver receiver, SimpleLocation location) throws net.sf.saxon.trans.XPathException, XPathException {
        ModelNode.NodeKinds nodeKind = node.getNodeKind();
        switch (nodeKind) {
            case DOCUMENT_NODE:
                // Document content follows in child order, and endDocument closes the document
                // after the last child.
                receiver.startDocument(0);
                XdmItemIterator iter = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                while (iter.hasNext()) {
                    treeWalk((ModelNode) iter.next(), receiver, location);
                }
                receiver.endDocument();
                break;

            case ELEMENT:
            case SCHEMA_ELEMENT:
                QName nodeName = node.getNodeName().getValue();
                // Elements are emitted as untyped, so schema-typed nodes lose their type
                // annotation in the Saxon copy.
                receiver.startElement(new FingerprintedQName(nodeName.getPrefix(), nodeName.getNamespaceURI(), nodeName.getLocalPart()), Untyped.getInstance(), location, 0);
                iter = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
                while (iter.hasNext()) {
                    treeWalk((ModelNode) iter.next(), receiver, location);
                }

                // Attributes and namespace bindings must both be sent before startContent. Sending
                // them after it would break the Receiver event order.
                for (ModelNode namespace : node.getNamespaceNodes()) {
                    treeWalk(namespace, receiver, location);
                }

                receiver.startContent();

                iter = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                while (iter.hasNext()) {
                    treeWalk((ModelNode) iter.next(), receiver, location);
                }
                receiver.endElement();
                break;

            case ATTRIBUTE:
            case SCHEMA_ATTRIBUTE:
                nodeName = node.getNodeName().getValue();
                // Attribute values are sent as their string value with the generic simple type.
                receiver.attribute(new FingerprintedQName(nodeName.getPrefix(), nodeName.getNamespaceURI(), nodeName.getLocalPart()), AnySimpleType.getInstance(), node.getStringValue(), location, 0);
                break;

            case PROCESSING_INSTRUCTION:
                receiver.processingInstruction(node.getNodeName().getValue().getLocalPart(), node.getStringValue(), location, 0);
                break;
            case COMMENT:
                receiver.comment(node.getStringValue(), location, 0);
                break;
            case TEXT:
                receiver.characters(node.getStringValue(), location, 0);
                break;
            case NAMESPACE:
                // For a namespace node the local part of its name is the prefix and its string
                // value is the URI.
                String prefix = node.getNodeName().getValue().getLocalPart();
                String uri = node.getStringValue();
                receiver.namespace(new NamespaceBinding(prefix, uri), 0);
                break;
            // Any other node kind produces no event and is dropped from the copy.
            default:
                break;
        }
    }

    /**
     * Turns a Saxon result into pipeline documents. If the destination is not an XProcDestination
     * it must be a RawDestination, and each item becomes its own document: nodes become XML-type
     * documents and all other items become JSON documents. An XProcDestination yields at most one
     * document, and none when it produced no tree.
     */
    public static List<XProcDocument> makeXProcDocuments(Destination destination, XS_AnyURI uri, SerializationProperties props, NodeModel nodeModel) throws XPathException, SaxonApiException, TransformerException, XProcRuntimeException {
        List<XProcDocument> documents = new ArrayList<>();
        // Any destination that is not an XProcDestination is cast to RawDestination. Another
        // destination type would fail the cast.
        if (!(destination instanceof XProcDestination)) {
            XdmValue result = ((RawDestination) destination).getXdmValue();
            for (int i = 0; i < result.size(); i++) {
                net.sf.saxon.s9api.XdmItem item = result.itemAt(i);
                if (item instanceof XdmNode) {
                    // Each node gets its own XProcDestination, so two result nodes become two
                    // separate documents.
                    XProcDestination tree = new XProcDestination(nodeModel, uri);
                    getProcessor().writeXdmValue(item, tree);
                    documents.add(makeXProcDocument(tree, uri, props));
                } else {
                    // Items that are not atomic, array or map keep the empty sequence and still
                    // produce a JSON document.
                    XdmSequence converted = EmptySequence.EmptySequence;
                    if (item instanceof XdmAtomicValue) {
                        converted = convert((XdmAtomicValue) item);
                    } else if (item instanceof XdmArray) {
                        converted = convert((XdmArray) item, nodeModel, uri);
                    } else if (item instanceof XdmMap) {
                        converted = convert((XdmMap) item, nodeModel, uri);
                    }
                    documents.add(makeJSONDocument(converted, uri, props, nodeModel));
                }
            }
            return documents;
        } else {
            // A null document means the destination produced no tree, and the list is then
            // returned empty.
            XProcDocument dest = makeXProcDocument((XProcDestination) destination, uri, props);
            if (dest != null) {
                documents.add(dest);
            }
            return documents;
        }
    }

    /**
     * Copies namespace URI, local name and prefix from a Saxon QName into a Java QName.
     */
    public static QName makeJavaQName(net.sf.saxon.s9api.QName name) {
        return new QName(name.getNamespaceURI(), name.getLocalName(), name.getPrefix());
    }

    /**
     * Converts a Saxon value item by item into one concatenated pipeline sequence, with no base
     * URI. Items that are not atomic, array, map or node are skipped.
     */
    public static XdmSequence convert(XdmValue value, NodeModel nodeModel) throws XPathException, SaxonApiException, TransformerException {
        XdmSequence sequence = EmptySequence.EmptySequence;
        Iterator<net.sf.saxon.s9api.XdmItem> iter = value.iterator();
        while (iter.hasNext()) {
            net.sf.saxon.s9api.XdmItem item = iter.next();
            if (item instanceof XdmAtomicValue) {
                sequence = sequence.concat(convert((XdmAtomicValue) item));
            } else if (item instanceof XdmArray) {
                sequence = sequence.concat(convert((XdmArray) item, nodeModel, null));
            } else if (item instanceof XdmMap) {
                sequence = sequence.concat(convert((XdmMap) item, nodeModel, null));
            } else if (item instanceof XdmNode) {
                XProcDestination tree = new XProcDestination(nodeModel, null);
                getProcessor().writeXdmValue(item, tree);
                // Each node is written into a fresh XProcDestination and only its first result
                // node is kept.
                sequence = sequence.concat((XdmSequence) tree.getResult().get(0));
            }
        }
        return sequence;
    }

    /**
     * Chooses the pipeline type from the value's primitive type name. QName, string and
     * untypedAtomic are built directly, and every other type goes through ValueFactory with the
     * type QName and the lexical form.
     */
    private static XdmSequence convert(XdmAtomicValue value) throws XPathException {
        net.sf.saxon.s9api.QName atomicType = value.getPrimitiveTypeName();
        if ("QName".equals(atomicType.getLocalName())) {
            return new XS_QName(makeJavaQName((net.sf.saxon.s9api.QName) value.getValue()));
        } else if ("string".equals(atomicType.getLocalName())) {
            return new XS_String(value.getStringValue());
        } else if ("untypedAtomic".equals(atomicType.getLocalName())) {
            return new XS_UntypedAtomic(value.getStringValue());
        } else {
            // Because the primitive type name is used, a value of a derived type is rebuilt under
            // its primitive type rather than its exact type.
            return ValueFactory.makeValue(new QName(atomicType.getNamespaceURI(), atomicType.getLocalName()), value.getStringValue());
        }

    }


    /**
     * Streams a Saxon node into a ModelNodeReceiver as SAX-style calls, recursing into children,
     * and closes each iterator it opens. Kinds with no case, such as attributes reached directly,
     * produce no call.
     */
    private static void feed(XdmNode node, ModelNodeReceiver receiver) throws SAXException {
        XdmNodeKind nodeKind = node.getNodeKind();

        switch (nodeKind) {
            case DOCUMENT:
                receiver.startDocument();
                XdmSequenceIterator<XdmNode> children = node.axisIterator(Axis.CHILD);
                while (children.hasNext()) {
                    feed(children.next(), receiver);
                }
                receiver.endDocument();
                children.close();
                break;
            case TEXT:
                receiver.characters(node.getStringValue());
                break;
            case COMMENT:
                String comment = node.getStringValue();
                receiver.comment(comment.toCharArray(), 0, comment.length());
                break;
            case PROCESSING_INSTRUCTION:
                receiver.processingInstruction(node.getNodeName().toString(), node.getStringValue());
                break;
            case NAMESPACE:
                // A namespace node without a name binds the default namespace, so its prefix is
                // the empty string.
                String prefix = "";
                if (node.getNodeName() != null) {
                    prefix = node.getNodeName().toString();
                }
                receiver.startPrefixMapping(prefix, node.getStringValue());
                break;
            case ELEMENT:
                QName elementName = makeQName(node.getNodeName());
                // Prefix mappings are sent before startElement, as SAX expects a mapping to
                // precede the element it applies to.
                XdmSequenceIterator<XdmNode> namespaces = node.axisIterator(Axis.NAMESPACE);
                while (namespaces.hasNext()) {
                    feed(namespaces.next(), receiver);
                }
                namespaces.close();
                AttributesImpl atts = new AttributesImpl();
                XdmSequenceIterator<XdmNode> attributes = node.axisIterator(Axis.ATTRIBUTE);
                while (attributes.hasNext()) {
                    XdmNode attribute = attributes.next();
                    net.sf.saxon.s9api.QName aName = attribute.getNodeName();
                    // The qualified name is left empty for unprefixed attributes. Otherwise it is
                    // prefix:local, e.g. xml:lang.
                    String qName = "";
                    if (!"".equals(aName.getPrefix())) {
                        qName = aName.getPrefix() + ":" + aName.getLocalName();
                    }
                    // Attribute type is passed as an empty string, so no type information reaches
                    // the receiver.
                    atts.addAttribute(aName.getNamespaceURI(), aName.getLocalName(), qName, "", attribute.getStringValue());
                }
                attributes.close();
                receiver.startElement(elementName, atts);

                children = node.axisIterator(Axis.CHILD);
                while (children.hasNext()) {
                    feed(children.next(), receiver);
                }
                children.close();
                receiver.endElement(elementName);
                break;
            default:
                break;
        }
    }

    /**
     * Converts each Saxon array member into one pipeline sequence and builds a pipeline Array from
     * them in order. A single node is fed into a fresh receiver, and multi-item members go through
     * the sequence-level convert.
     */
    public static XdmSequence convert(XdmArray array, NodeModel nodeModel, XS_AnyURI uri) throws SaxonApiException, XPathException, TransformerException {
        List<XdmSequence> content = new ArrayList<>();
        for (XdmValue value : array.asList()) {
            if (value instanceof XdmNode) {
                // Each node member gets its own receiver, so every node becomes a separate tree
                // keyed to the given URI. The XML namespace is passed in the receiver's namespace
                // list.
                ModelNodeReceiver receiver = nodeModel.newReceiver(uri, false, new String[]{"http://www.w3.org/XML/1998/namespace"}, false);
                try {
                    feed((XdmNode) value, receiver);
                    content.add((XdmSequence) receiver.getResult().get(0));
                } catch (org.xml.sax.SAXException ex) {
                    // A SAX failure is rethrown as a TransformerException carrying only its
                    // message, so the original exception and its stack are not chained.
                    throw new TransformerException(ex.getMessage());
                }
            } else if (value instanceof XdmArray) {
                content.add(convert((XdmArray) value, nodeModel, uri));
            } else if (value instanceof XdmMap) {
                content.add(convert((XdmMap) value, nodeModel, uri));
            } else if (value instanceof XdmAtomicValue) {
                content.add(convert((XdmAtomicValue) value));
            } else {
                content.add(convert(value, nodeModel));
            }
        }
        return new Array(content);
    }

    /**
     * Builds a pipeline map with one entry per Saxon key. Each value sequence is rebuilt item by
     * item, in the same way as array members.
     */
    public static XdmSequence convert(XdmMap map, NodeModel nodeModel, XS_AnyURI uri) throws SaxonApiException, XPathException, TransformerException {
        com.dalrovio.morganaxdm.Map result = com.dalrovio.morganaxdm.Map.EmptyMap;
        Map<XdmAtomicValue, XdmValue> entries = map.asMap();
        for (XdmAtomicValue k : entries.keySet()) {
            XdmSequence key = convert(k);
            XdmValue v = entries.get(k);
            XdmSequence sequence = EmptySequence.EmptySequence;
            // Items in the value that are not node, array, map or atomic are left out of the
            // entry's sequence.
            for (net.sf.saxon.s9api.XdmItem i : v) {
                if (i instanceof XdmNode) {
                    ModelNodeReceiver receiver = nodeModel.newReceiver(uri, false, new String[]{"http://www.w3.org/XML/1998/namespace"}, false);
                    try {
                        feed((XdmNode) i, receiver);
                        sequence = sequence.concat((XdmSequence) receiver.getResult().get(0));
                    } catch (org.xml.sax.SAXException ex) {
                        throw new TransformerException(ex.getMessage());
                    }
                } else if (i instanceof XdmArray) {
                    sequence = sequence.concat(convert((XdmArray) i, nodeModel, uri));
                } else if (i instanceof XdmMap) {
                    sequence = sequence.concat(convert((XdmMap) i, nodeModel, uri));
                } else if (i instanceof XdmAtomicValue) {
                    sequence = sequence.concat(convert((XdmAtomicValue) i));
                }

            }
            // The converted key is a one-item sequence and get(1L) takes its first item with
            // 1-based indexing. put returns a new map, which replaces result.
            result = (com.dalrovio.morganaxdm.Map) result.put((XS_AnyAtomicType) key.get(1L), sequence);
        }
        return result;
    }

    /**
     * Wraps a converted value as an application/json document. A base-uri property is added only
     * when a URI is given, and serialization settings only when any of them converted.
     */
    private static XProcDocument makeJSONDocument(XdmSequence sequence, XS_AnyURI uri, SerializationProperties props, NodeModel nodeModel) throws XPathException {
        String contentType = "application/json";
        com.dalrovio.morganaxdm.Map properties = com.dalrovio.morganaxdm.Map.EmptyMap;
        if (uri != null) {
            properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.BaseURIKey, new XS_AnyURI(uri));
        }
        com.dalrovio.morganaxdm.Map serializationMap = makeSerializationMap(props);
        if (serializationMap.length() != 0) {
            properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.SerializationKey, serializationMap);
        }
        return JSONDocument.makeJSONDocument(contentType, properties, nodeModel, sequence);
    }

    /**
     * Builds one document from the destination's first result node. It returns null when there is
     * none, and any further nodes are ignored.
     */
    public static XProcDocument makeXProcDocument(XProcDestination destination, XS_AnyURI uri, SerializationProperties props) throws TransformerException, XProcRuntimeException, XPathException {

        List<ModelNode> result = destination.getResult();
        if (result.size() == 0) {
            return null;
        }
        ModelNode doc = result.get(0);

        String contentType = "application/xml";
        // A tree made of a single text node is typed text/plain, whatever the serialization method
        // says.
        if (XProcDocument.isSingleTextNode(doc)) {
            contentType = "text/plain";
        } else {
            // props must not be null here. Method html gives text/html, xhtml gives
            // application/xhtml+xml, and any other method or no method keeps application/xml.
            String serMethod = props.getProperty("method");
            if ((serMethod != null) && "html".equals(serMethod)) {
                contentType = "text/html";
            } else if ((serMethod != null) && "xhtml".equals(serMethod)) {
                contentType = "application/xhtml+xml";
            }
        }

        com.dalrovio.morganaxdm.Map properties = com.dalrovio.morganaxdm.Map.EmptyMap;
        if (uri != null) {
            properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.BaseURIKey, new XS_AnyURI(uri));
        }

        com.dalrovio.morganaxdm.Map serializationMap = makeSerializationMap(props);
        if (serializationMap.length() != 0) {
            properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.SerializationKey, serializationMap);
        }

        return XProcDocument.makeXProcDocument(contentType, properties, doc, null, null);


    }

    /**
     * Translates Saxon serialization properties into a map keyed by unprefixed QNames, giving each
     * known property its typed value. Properties with no branch here, or whose value fails to
     * convert, are left out. The result is empty when nothing converts.
     */
    public static com.dalrovio.morganaxdm.Map makeSerializationMap(SerializationProperties props) throws XPathException {
        com.dalrovio.morganaxdm.Map result = com.dalrovio.morganaxdm.Map.EmptyMap;

        for (String key : props.getProperties().stringPropertyNames()) {
            String value = props.getProperty(key);
            XdmSequence converted = null;
            if ("method".equals(key)) {
                converted = new XS_String(value);
            } else if ("allow-duplicate-names".equals(key)) {
                // Boolean properties go through isTrue, so only 1, yes and true become true.
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("build-tree".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("byte-order-mark".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("cdata-section-elements".equals(key)) {
                converted = makeEQNames(value);
            } else if ("doctype-public".equals(key)) {
                converted = new XS_String(value);
            } else if ("doctype-system".equals(key)) {
                converted = new XS_String(value);
            } else if ("encoding".equals(key)) {
                converted = new XS_String(value);
            } else if ("escape-uri-attributes".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("html-version".equals(key)) {
                // html-version must be a decimal number. A value such as 5.0 becomes xs:decimal
                // 5.0, and an unparsable value drops the property.
                try {
                    converted = new XS_Decimal(new BigDecimal(value));
                } catch (NumberFormatException ex) {
                    converted = null;
                }
            } else if ("include-content-type".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("indent".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("item-separator".equals(key)) {
                converted = new XS_String(value);
            } else if ("json-node-output-method".equals(key)) {
                // A Q{uri}local value keeps its namespace, and a plain name gets none.
                converted = makeQName(value);
            } else if ("media-type".equals(key)) {
                converted = new XS_String(value);
            } else if ("normalization-form".equals(key)) {
                converted = XS_NMTOKEN.makeXS_Token(value);
            } else if ("omit-xml-declaration".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("parameter-document".equals(key)) {
                converted = XS_AnyURI.makeXS_AnyURI(value);
            } else if ("standalone".equals(key)) {
                // standalone may be yes, no, 1, 0 or another token. convertStandalone maps the
                // first four to booleans.
                converted = convertStandalone(XS_NMTOKEN.makeXS_Token(value));
            } else if ("suppress-indentation".equals(key)) {
                converted = makeEQNames(value);
            } else if ("undeclare-prefixes".equals(key)) {
                converted = XS_Boolean.makeXS_Boolean(isTrue(value));
            } else if ("use-character-maps".equals(key)) {
                com.dalrovio.morganaxdm.Map theMap = com.dalrovio.morganaxdm.Map.EmptyMap;
                // The property lists character map names in Clark notation separated by spaces.
                // The mappings of all the maps are merged into one string-to-string map.
                for (String s : value.trim().split(" ")) {
                    StructuredQName mapName = StructuredQName.fromClarkName(s);

                    if (props.getCharacterMapIndex() != null) {
                        CharacterMap charMap = props.getCharacterMapIndex().getCharacterMap(mapName);
                        theMap = convertCharacterMap(theMap, charMap);
                    }

                }
                converted = theMap;
            } else if ("version".equals(key)) {
                converted = XS_NMTOKEN.makeXS_Token(value);
            }
            if (converted != null) {
                // Each accepted property is added as an entry whose key is a QName with no
                // namespace, named after the property.
                result = new com.dalrovio.morganaxdm.Map(result, new XS_QName(new QName(key)), converted);
            }
        }
        return result;
    }

    /**
     * yes and 1 give true and no and 0 give false. Any other token, e.g. omit, is returned
     * unchanged.
     */
    private static XdmSequence convertStandalone(XS_Token token) {
        if ("yes".equals(token.getStringValue())) {
            return XS_Boolean.TRUE;
        } else if ("no".equals(token.getStringValue())) {
            return XS_Boolean.FALSE;
        } else if ("1".equals(token.getStringValue())) {
            return XS_Boolean.TRUE;
        } else if ("0".equals(token.getStringValue())) {
            return XS_Boolean.FALSE;
        } else {
            return token;
        }
    }
    /**
     * Element and attribute names read from the exported character map: charMap is the root, each
     * m element is one mapping, c holds the code point and s the replacement string.
     */
    private final static net.sf.saxon.s9api.QName CharMapName = new net.sf.saxon.s9api.QName("charMap");
    private final static net.sf.saxon.s9api.QName M_Name = new net.sf.saxon.s9api.QName("m");
    private final static net.sf.saxon.s9api.QName C_Name = new net.sf.saxon.s9api.QName("c");
    private final static net.sf.saxon.s9api.QName S_Name = new net.sf.saxon.s9api.QName("s");

    /**
     * Adds each mapping of a Saxon CharacterMap to orgMap, keyed by the mapped character as a
     * string.
     */
    private static com.dalrovio.morganaxdm.Map convertCharacterMap(com.dalrovio.morganaxdm.Map orgMap, CharacterMap charMap) {
        com.dalrovio.morganaxdm.Map result = orgMap;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The map is exported as XML into a byte buffer through an ExpressionPresenter built on a
        // fresh Configuration, then parsed back below.
        ExpressionPresenter pres = new ExpressionPresenter(new Configuration(), new StreamResult(bos));
        charMap.export(pres);
        pres.close();
        try {
            DocumentBuilder builder = Saxon99Core.getProcessor().newDocumentBuilder();
            // If the exported XML fails to parse, the catch below returns orgMap unchanged.
            XdmNode doc = builder.build(new StreamSource(new ByteArrayInputStream(bos.toByteArray())));
            XdmSequenceIterator<XdmNode> iter = doc.axisIterator(net.sf.saxon.s9api.Axis.CHILD, CharMapName);
            if (iter.hasNext()) {
                XdmSequenceIterator<XdmNode> ms = iter.next().axisIterator(net.sf.saxon.s9api.Axis.CHILD, M_Name);
                while (ms.hasNext()) {
                    XdmNode m = ms.next();
                    // c holds a decimal code point: for c="160" the key is the one-character
                    // string for U+00A0. Code points above U+FFFF become two-char strings.
                    String character = new StringBuilder().appendCodePoint(Integer.parseInt(m.getAttributeValue(C_Name))).toString();
                    String string = m.getAttributeValue(S_Name);
                    result = new com.dalrovio.morganaxdm.Map(result, new XS_String(character), new XS_String(string));
                }
                return result;
            } else {
                return result;
            }

        } catch (SaxonApiException ex) {
            // Mappings added before the failure are discarded, since orgMap is returned rather
            // than result.
            return orgMap;
        }

    }

    /**
     * Matching is exact and case-sensitive: TRUE or " yes" give false, like any other value,
     * including null.
     */
    public static boolean isTrue(String tester) {
        if ("1".equals(tester) || "yes".equals(tester) || "true".equals(tester)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits on single spaces and skips empty tokens, so "a  Q{ns}b" yields two QNames, a and
     * Q{ns}b. An all-space value gives the empty sequence.
     */
    public static XdmSequence makeEQNames(String value) throws XPathException {
        XdmSequence sequence = EmptySequence.EmptySequence;
        for (String token : value.split("\\ ")) {
            if (!"".equals(token)) {
                XS_QName qname = makeQName(token);
                sequence = sequence.concat(qname);
            }
        }
        return sequence;
    }

    /**
     * Accepts either Q{uri}local or a plain token. A plain token, even one containing a colon,
     * becomes the local name with no namespace.
     */
    public static XS_QName makeQName(String token) {
        if (token.startsWith("Q{")) {
            // For "Q{ns}p", pos is 4, the namespace is "ns" and the local name is "p". A value
            // starting with Q{ but missing the closing brace makes substring throw.
            int pos = token.indexOf("}");
            String namespace = token.substring(2, pos);
            String localName = token.substring(pos + 1);
            return new XS_QName(new QName(namespace, localName));
        } else {
            return new XS_QName(new QName(token));
        }
    }

    /**
     * Minimal Location given to Receiver events: it reports only the base URI as its system id, an
     * empty public id and line and column 0.
     */
    static class SimpleLocation implements Location {

        final String theBaseURI;

        public SimpleLocation(String baseURI) {
            theBaseURI = baseURI;
        }

        @Override
        public int getColumnNumber() {
            return 0;
        }

        @Override
        public int getLineNumber() {
            return 0;
        }

        @Override
        public String getPublicId() {
            return "";
        }

        @Override
        public String getSystemId() {
            return theBaseURI;
        }

        @Override
        public Location saveLocation() {
            // The fields never change after construction, so the same instance can be returned as
            // its own saved copy.
            return this;
        }
    }
}
