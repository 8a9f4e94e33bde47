/*
 * Converts values between the Saxon s9api data model and the XProc engine's own XDM and node
 * model, in both directions, so XSLT and XQuery steps can run on pipeline documents. Inbound, the
 * convertToSaxon overloads replay model nodes as Saxon receiver events through treeWalk, rebuild
 * atomic values from type name and lexical form, and remember built nodes in a caller-supplied
 * cache keyed by the original model node. Outbound, makeXProcDocuments and the convert overloads
 * turn Saxon results into XML, text or JSON documents, with feed replaying Saxon nodes into a
 * model receiver. Serialization properties become a typed property map for the produced documents.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.UnparsedEntity;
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
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeBreadCrump;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.LargeAttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SmallAttributeMap;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.tree.wrapper.RebasedDocument;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.Untyped;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Saxon12_3Core {
	/**
	 * Created lazily by getItemTypeFactory from the first processor passed in; later calls return
	 * this same instance.
	 */
	private static ItemTypeFactory theItemTypeFactory = null;
	
	static final String DefaultCollectionURI = "http://www.xml-project/morgana/default-collection";

	/**
	 * No-namespace QName key for the omit-xml-declaration serialization entry.
	 */
	static final XS_QName OmitXMLDeclaration = new XS_QName(new QName("omit-xml-declaration"));
	/**
	 * No-namespace key for the serialization method; it equals the key makeSerializationMap builds
	 * for "method", so lookups and replacements in makeJSONDocument find that entry.
	 */
	static final XS_QName MethodKey = new XS_QName("", "method");

	static final String[] KnownProperties = new String[] { "Edition", "MaintenanceDays", "Evaluation", "Company",
			"Signature", "Serial", "Issued", "Email", "UpgradeDays", "Licensor", "Licensee", "Series", "SAV", "User",
			"SAT", "Expiration", "SAQ" };

	/**
	 * The factory is built on the first call only; the processor argument of later calls is not
	 * looked at.
	 */
	static ItemTypeFactory getItemTypeFactory(Processor processor) {
		if (theItemTypeFactory == null)
			theItemTypeFactory = new ItemTypeFactory(processor);
		return theItemTypeFactory;
	}

	/**
	 * Splits the version on dots and accepts exactly two parts with a major of "12" and a minor
	 * not less than "3" by string comparison; for example "12.3" and "12.4" pass, while "11.6" and
	 * "12.3.1" throw.
	 */
	public static void checkSaxonVersion(String productVersion) throws XSLTException {
		String[] split = productVersion.split("\\.");
		if (split.length != 2 || !split[0].equals("12") || split[1].compareTo("3") < 0)
			throw new XSLTException("Found Saxon version '" + productVersion
					+ "' is not compatible with this XSLT/XQueryConnector.");
	}

	/**
	 * Keeps the name's own prefix when it is non-empty and only otherwise applies the supplied
	 * prefix, so a prefixed Saxon name is never renamed.
	 */
	public static javax.xml.namespace.QName makeQName(net.sf.saxon.s9api.QName name, String prefix) {
		if (name.getPrefix() != null && !name.getPrefix().equals(""))
			return makeQName(name);
		else
			return new javax.xml.namespace.QName(name.getNamespace(), name.getLocalName(), prefix);
	}

	public static QName makeQName(net.sf.saxon.s9api.QName name) {
		return new QName(name.getNamespace(), name.getLocalName(), name.getPrefix());
	}

	public static net.sf.saxon.s9api.QName makeSaxonQName(javax.xml.namespace.QName name) {
		return new net.sf.saxon.s9api.QName(name);
	}

	/**
	 * Converts item by item and concatenates: atomic values map to XDM atomics, arrays and maps
	 * recurse with no base URI, and each node is written into a fresh XProcDestination whose first
	 * result is appended. Items of any other kind add nothing to the result.
	 */
	public static XdmSequence convert(XdmValue value, NodeModel nodeModel, Processor processor) throws XPathException, SaxonApiException, TransformerException {
		XdmSequence res = EmptySequence.EmptySequence;
		for (XdmItem item : value) {
			if (item instanceof XdmAtomicValue) {
				res = res.concat(convert((XdmAtomicValue) item));
			} else if (item instanceof XdmArray) {
				res = res.concat(convert((XdmArray) item, nodeModel, null, processor));
			} else if (item instanceof XdmMap) {
				res = res.concat(convert((XdmMap) item, nodeModel, null, processor));
			} else if (item instanceof XdmNode) {
				XProcDestination tree = new XProcDestination(nodeModel, null);
				processor.writeXdmValue(item, tree);
				res = res.concat((XdmSequence) tree.getResult().get(0));
			}
		}
		return res;
	}

	/**
	 * Builds the Saxon parameter map from an XDM map whose keys are QNames or strings; a string
	 * key becomes a QName with that text as local name and no namespace. Keys of any other type,
	 * and keys in the namespace tested below, are skipped.
	 */
	public static Map<net.sf.saxon.s9api.QName, XdmValue> convertParameters(Map<ModelNode, XdmNode> cache, com.dalrovio.morganaxdm.Map parameter,
			boolean makeToString, PipelineConfiguration config, Processor processor) throws XPathException, net.sf.saxon.trans.XPathException, SaxonApiException {
		Map<net.sf.saxon.s9api.QName, XdmValue> result = new HashMap<>();
		XdmItemIterator keyIterator = parameter.keys().iterator();
		while (keyIterator.hasNext()) {
			com.dalrovio.morganaxdm.XdmItem k = keyIterator.next();
			XS_QName key = null;
			if (k instanceof XS_QName) {
				key = (XS_QName) k;
			} else if (k instanceof XS_String) {
				key = new XS_QName(null, k.getStringValue());			
			}
			if (key != null && ! "http://www.xml-project.com/morganaxproc".equals(key.getValue().getNamespaceURI())) {
				// The lookup uses the original key item, not the QName derived from it, so string
				// keys are found under their string form.
				XdmSequence value = parameter.get((XS_AnyAtomicType) k);
				XdmValue convertedValue = null;
				// With makeToString the whole value sequence collapses to its string value as one
				// atomic value; otherwise it is converted item by item.
				if (makeToString) {
					convertedValue = new XdmAtomicValue(value.getStringValue());
				} else {
					convertedValue = convertToSaxon(cache, value, config, processor);
				}
				result.put(makeSaxonQName(key.getValue()), convertedValue);
			}
		}
		return result;
	}

	/**
	 * Trims and upper-cases the mode, so " lax " selects LAX; null or any unrecognised text
	 * returns 0, which is then passed unchanged as the validation mode.
	 */
	private static int getValidationMode(String mode) {
		if (mode == null) {
			return 0;
		}
		mode = mode.trim().toUpperCase();
		if ("LAX".equals(mode)) {
			return Validation.LAX;
		} else if ("STRICT".equals(mode)) {
			return Validation.STRICT;
		} else if ("STRIP".equals(mode)) {
			return Validation.STRIP;
		} else if ("PRESERVE".equals(mode)) {
			return Validation.PRESERVE;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns one Saxon value per source, at the same index. XML sources go through schema
	 * validation only when the processor is schema aware and validateSources is set; otherwise XML
	 * and text sources are replayed through the tree walker, and JSON sources are converted item
	 * by item. Any other document type throws.
	 */
	public static XdmValue[] convertToSaxon(final Map<ModelNode, XdmNode> cache, List<XProcDocument> sources,
			PipelineConfiguration config, Processor processor, String validationMode, boolean validateSources) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
		XdmValue[] result = new XdmValue[sources.size()];
		for (int i = 0; i < sources.size(); i++) {
			XProcDocument source = sources.get(i);
			if (source instanceof XMLDocument) {
				if (processor.isSchemaAware() && validateSources) {
					// The class-wide lock makes the cache check, the build and the cache insert
					// one step, so two threads cannot build the same source twice.
					synchronized (Saxon12_3Core.class) {
						// Only the first item of the representation is used and serves as the
						// cache key.
						ModelNode orgNode = (ModelNode) source.getRepresentation().first();
						if (cache.containsKey(orgNode)) {
							result[i] = cache.get(orgNode);
						} else {
							DocumentBuilder builder = processor.newDocumentBuilder();
							
							SAXSource s = orgNode.asSource();
							AugmentedSource augSource = new AugmentedSource(s, new ParseOptions());
							augSource.setSchemaValidationMode(getValidationMode(validationMode));
							// The empty reporter discards validation messages instead of passing
							// them on to Saxon's default reporting.
							augSource.setErrorReporter(new ErrorReporter() {
								@Override
								public void report(XmlProcessingError arg0) {
								}								
							});							
							
							XdmNode node = null;
							try {
								node = builder.build(augSource);
							} catch (NullPointerException ex) {
								// Retry with the plain source, without validation
								node = builder.build(s);
							}
							result[i] = node;
							cache.put(orgNode, node);
						}						
					}

				} else {
					result[i] = convertToSaxon(cache, (ModelNode) source.getRepresentation().first(), config);
				}
			} else if (source instanceof TextDocument) {
				result[i] = convertToSaxon(cache, (ModelNode) source.getRepresentation().first(), config);
			} else if (source instanceof JSONDocument) {
				XdmSequence json = ((JSONDocument) source).getRepresentation();
				if (!json.isEmpty()) {
					// Each pass overwrites result[i], so after the loop it holds the conversion of
					// the last item of the JSON representation.
					for (XdmItemIterator iter = json.iterator(); iter.hasNext();) {
						result[i] = convertToSaxon(cache, iter.next(), config, processor);
					}
				} else 
					result[i] = XdmEmptySequence.getInstance();
			} else {
				throw new net.sf.saxon.trans.XPathException("Document of type '" + source.getContentType()
						+ "' not supported on port 'source'");
			}
		}
		return result;
	}	
	
	/**
	 * Dispatches on each item's kind and appends the converted result, so the output keeps the
	 * input order and length.
	 */
	public static XdmValue convertToSaxon(Map<ModelNode, XdmNode> cache, XdmSequence item, PipelineConfiguration config, Processor processor) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
		XdmValue result = XdmEmptySequence.getInstance();
		XdmItemIterator iter = item.iterator();
		while (iter.hasNext()) {
			com.dalrovio.morganaxdm.XdmItem anItem = iter.next();
			if (anItem instanceof ModelNode) {
				result = result.append(convertToSaxon(cache, (ModelNode) anItem, config));
			} else if (anItem instanceof XS_AnyAtomicType) {
				result = result.append(convertToSaxon((XS_AnyAtomicType) anItem, processor));
			} else if (anItem instanceof com.dalrovio.morganaxdm.Map) {
				result = result.append(convertToSaxon(cache, (com.dalrovio.morganaxdm.Map) anItem, config, processor));
			} else if (anItem instanceof Array) {
				result = result.append(convertToSaxon(cache, (Array) anItem, config, processor));			
			} else {
				result = result.append(new XdmAtomicValue("NOT_IMPLEMENTED_YET"));
			}
		}
		return result;
	}	

	/**
	 * XDM array entries are numbered from 1, hence the loop runs from 1 to length inclusive; each
	 * entry is itself a sequence and becomes one array member.
	 */
	public static XdmArray convertToSaxon(Map<ModelNode, XdmNode> cache, Array array, PipelineConfiguration config, Processor processor) throws net.sf.saxon.trans.XPathException, XPathException, SaxonApiException {
		XdmArray result = new XdmArray();
		for (int i = 1; i <= array.length(); i++) {
			result = result.addMember(convertToSaxon(cache, (XdmSequence) array.getEntry(i), config, processor));
		}
		return result;
	}	

	/**
	 * Keys are converted as atomic values and values recursively as sequences; each put returns a
	 * new map, so the result must be reassigned.
	 */
	public static XdmMap convertToSaxon(Map<ModelNode, XdmNode> cache, com.dalrovio.morganaxdm.Map map, PipelineConfiguration config, Processor processor) throws XPathException, net.sf.saxon.trans.XPathException, SaxonApiException {
		XdmMap result = new XdmMap();	
		for (XdmItemIterator iter = map.keys().iterator(); iter.hasNext(); ) {
			XS_AnyAtomicType key = (XS_AnyAtomicType) iter.next();
			XdmSequence value = map.get(key);
			result =result.put(convertToSaxon(key, processor), convertToSaxon(cache, value, config, processor));
		}
		return result;
	}

	/**
	 * QNames are built directly from their Java QName; every other atomic is rebuilt from its type
	 * name and lexical form, e.g. an xs:integer holding 42 becomes Saxon's xs:integer type with
	 * lexical "42".
	 */
	public static XdmAtomicValue convertToSaxon(XS_AnyAtomicType value, Processor processor) throws SaxonApiException {		
		if (value instanceof XS_QName) {
			return new XdmAtomicValue(makeSaxonQName((javax.xml.namespace.QName) value.getValue()));
		} else {
			net.sf.saxon.s9api.QName typeName = makeSaxonQName(value.getTypeName());
			String lexical = value.getStringValue();
			
			ItemType itemType = getItemTypeFactory(processor).getAtomicType(typeName);
			return new XdmAtomicValue(lexical, itemType);
		}
	}

	/**
	 * Returns the cached Saxon node when present; otherwise serializes the whole containing
	 * document into a RawDestination and, for a non-document node, walks back down to the matching
	 * node. The located node, not the document, is cached under the original node.
	 */
	public static XdmNode convertToSaxon(Map<ModelNode, XdmNode> cache, ModelNode node, PipelineConfiguration config)
			throws net.sf.saxon.trans.XPathException, XPathException {
		if (cache != null && cache.containsKey(node)) {
			return cache.get(node);
		} else {
			RawDestination destination = new RawDestination();
			// Line numbering is switched on in the shared configuration so the line and column
			// numbers passed with each element are kept on the built tree.
			config.getConfiguration().setLineNumbering(true);
			Receiver receiver = destination.getReceiver(config, new SerializationProperties());
			receiver.setPipelineConfiguration(config);

			String baseURI = null;
			if (node.getDocumentBaseURI() != null) {
				baseURI = node.getDocumentBaseURI().getAsURI().toASCIIString();
			}

			if (baseURI != null) {
				try {
					// A base URI that does not parse as a URI leaves the destination base unset,
					// but the system ID below is still set from the same string.
					destination.setDestinationBaseURI(new URI(baseURI));
				} catch (URISyntaxException e) {
				}
				receiver.setSystemId(baseURI);
			}

			receiver.open();

			/*
			 * We walk through the tree starting at the root. If there is a BreadCrump for
			 * the node in question, we store it for later.
			 */
			ModelNode walkNode = node;
			NodeBreadCrump breadCrump = null;
			// The breadcrumb records the path from the document root to the node, so the same node
			// can be found again in the Saxon copy built from the whole document.
			if (walkNode.getNodeKind() != ModelNode.NodeKinds.DOCUMENT_NODE) {
				breadCrump = NodeBreadCrump.makeNodeBreadCrump(walkNode);
				if (walkNode.getDocumentNode() != null) {
					walkNode = walkNode.getDocumentNode();
				}
			}

			treeWalk(new NamespaceStack(), walkNode, receiver, new SimpleLocation(baseURI));

			receiver.close();

			XdmValue result = destination.getXdmValue();

			// Only a single node result is accepted; anything else from the destination is
			// reported as an internal error naming its class.
			if (result instanceof XdmNode) {
				XdmNode saxonNode = (XdmNode) result;
				if (breadCrump != null) {
					saxonNode = locateNode(breadCrump, saxonNode);
				}

				if (cache != null) {
					cache.put(node, saxonNode);
				}

				return saxonNode;
			} else {
				throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
						"Unable to process '" + result.getClass().getSimpleName() + "' as input to XSLT/XQuery.");
			}
		}
	}

	/**
	 * Immutable Location carrying a system ID and an optional line and column; -1 marks an unknown
	 * line or column.
	 */
	static class SimpleLocation implements Location {
		final String theBaseURI;
		final int theLine;
		final int theColumn;

		public SimpleLocation(String baseURI) {
			theBaseURI = baseURI;
			theLine = -1;
			theColumn = -1;
		}

		/**
		 * Copies only the system ID of the given location and takes line and column from the
		 * arguments.
		 */
		public SimpleLocation(Location loc, int line, int column) {
			theBaseURI = loc.getSystemId();
			theLine = line;
			theColumn = column;
		}

		@Override
		public int getColumnNumber() {
			return theColumn;
		}

		@Override
		public int getLineNumber() {
			return theLine;
		}

		@Override
		public String getPublicId() {
			return "";
		}

		@Override
		public String getSystemId() {
			return theBaseURI;
		}

		/**
		 * All fields are final, so the instance itself can stand as the saved copy.
		 */
		@Override
		public Location saveLocation() {
			return this;
		}
	}

	/**
	 * Non-nodes pass through unchanged. For a node, the whole tree is wrapped in a RebasedDocument
	 * that keeps each base URI as is but rewrites the system ID with the query number, and the
	 * wrapped counterpart of the original node is returned.
	 */
	static XdmItem rebase(XdmItem original, int queryID) {
		if (!(original instanceof XdmNode))
			return original;

		XdmNode orgNode = (XdmNode) original;
		
		RebasedDocument rb = new RebasedDocument(orgNode.getUnderlyingNode().getTreeInfo(), new BaseURIRemapper(),
				new SystemURIRemapper(queryID));
		NodeInfo info = rb.wrap(orgNode.getUnderlyingNode());
		return new XdmNode(info);
	}

	/**
	 * Takes the first item of each source and rebases it with IDs 1, 2, 3 and so on in source
	 * order, so documents with the same system ID stay distinguishable. A null array gives the
	 * empty sequence.
	 */
	static XdmValue makeSaxonValue(XdmValue[] source) {
		XdmValue result = XdmEmptySequence.getInstance();
		if (source != null) {
			for (int i = 0; i < source.length; i++) {
				result = result.append(rebase(source[i].itemAt(0), i + 1));
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Returns each node's base URI unchanged, so rebasing leaves base URIs as they were.
	 */
	static class BaseURIRemapper implements Function<NodeInfo, String> {
		@Override
		public String apply(NodeInfo t) {
			return t.getBaseURI();
		}
	}

	/**
	 * Rewrites a system ID so its query starts with the unique-ID parameter for this query number,
	 * keeping other query parameters and the fragment. A null system ID stays null.
	 */
	static class SystemURIRemapper implements Function<NodeInfo, String> {
		static final String UNIQUE_QUERY = "xproc_uniqueid=";
		private final int query;

		public SystemURIRemapper(int q) {
			query = q;
		}

		/**
		 * Example with query 2: "file:/a.xml?x=1&xproc_uniqueid=7#f" splits into fragment "f" and
		 * query "x=1&xproc_uniqueid=7", the old unique-ID parameter is dropped, and the result is
		 * "file:/a.xml?xproc_uniqueid=2&x=1#f".
		 */
		public String apply(NodeInfo t) {
			String s = t.getSystemId();
			if (s == null) {
				return null;
			}

			String oldQuery = "";
			String fragment = "";

			// The fragment is cut off first so a "?" inside the fragment is not taken as the start
			// of the query.
			int pos = s.indexOf("#");
			if (pos != -1) {
				fragment = s.substring(pos + 1);
				s = s.substring(0, pos);
			}

			pos = s.indexOf("?");
			if (pos != -1) {
				oldQuery = removeUniqueQuery(s.substring(pos + 1));
				s = s.substring(0, pos);
			}
			s = s + "?" + UNIQUE_QUERY + query;
			if (oldQuery.length() != 0) {
				s = s + "&" + oldQuery;
			}

			if (fragment.length() != 0) {
				s = s + "#" + fragment;
			}

			return s;
		}

		/**
		 * Removes every "&"-separated parameter that starts with the unique-ID prefix and rejoins
		 * the rest with "&", so rebasing again replaces the marker instead of stacking it.
		 */
		private String removeUniqueQuery(String source) {
			StringBuilder result = new StringBuilder();
			String[] pars = source.split("\\&");
			for (int i = 0; i < pars.length; i++) {
				if (!pars[i].startsWith(UNIQUE_QUERY)) {
					if (result.length() != 0) {
						result = result.append("&" + pars[i]);
					} else {
						result = result.append(pars[i]);
					}
				}
			}

			return result.toString();
		}

	}

	/**
	 * Follows the breadcrumb steps from the root. An attribute step returns that attribute at
	 * once, since nothing can follow an attribute; a child step picks the child at the 1-based
	 * position, counting every child node including text and comments, e.g. position 3 selects the
	 * third child. A missing attribute or child raises an internal error.
	 */
	private static XdmNode locateNode(NodeBreadCrump breadCrump, XdmNode rootNode) throws XPathException {
		XdmNode walker = rootNode;

		for (NodeBreadCrump.CrumpStep s : breadCrump.getSteps()) {
			if (s.isAttribute()) {
				XdmSequenceIterator<XdmNode> atts = walker.axisIterator(Axis.ATTRIBUTE,
						makeSaxonQName(s.getAttributeName()));
				if (atts.hasNext()) {
					return atts.next();
				} else {
					throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
							"Unable to find attribute '" + s.getAttributeName().toString() + "' on '"
									+ walker.toString() + "'");
				}
			} else {
				XdmSequenceIterator<XdmNode> children = walker.axisIterator(Axis.CHILD);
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
					throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
							"Unable to find child #" + s.getChildPosition() + " on '" + walker.toString());
				} else {
					walker = found;
				}
			}
		}

		return walker;
	}

	/**
	 * Replays a model node and its descendants as Saxon receiver events. Document nodes emit their
	 * unparsed entities before their children; elements push a namespace scope before their
	 * declarations are added and pop it after endElement, so the stack depth follows the element
	 * depth. Attribute and namespace nodes are emitted as part of their element, so other kinds
	 * fall through to the default case.
	 */
	public static void treeWalk(NamespaceStack namespaceStack, ModelNode node, Receiver receiver, SimpleLocation location)
			throws net.sf.saxon.trans.XPathException, XPathException {
		switch (node.getNodeKind()) {
		case DOCUMENT_NODE:
			receiver.startDocument(0);

			for (com.dalrovio.morganaxdm.XdmItem item : node.getUnparsedEntities()) {
				UnparsedEntity en = (UnparsedEntity) item;
				receiver.setUnparsedEntity(en.getName(), en.getSystemId(), en.getSystemId());
			}

			for (XdmItemIterator iter = node.getAxis(ModelNode.NodeAxis.CHILD).iterator(); iter.hasNext();) {
				treeWalk(namespaceStack, (ModelNode) iter.next(), receiver, location);
			}

			receiver.endDocument();

			break;

		case ELEMENT:
		case SCHEMA_ELEMENT:

			// Attributes are collected first because Saxon's startElement takes the complete
			// attribute map in one call.
			List<AttributeInfo> attributeList = new LinkedList<AttributeInfo>();

			for (XdmItemIterator iter = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator(); iter.hasNext();) {
				ModelNode att = (ModelNode) iter.next();
				javax.xml.namespace.QName nodeName = att.getNodeName().getValue();
				// Every attribute is reported with the simple-type annotation and the shared
				// document location, not its own position.
				attributeList.add(new AttributeInfo(
						new FingerprintedQName(nodeName.getPrefix(),
								NamespaceUri.of(nodeName.getNamespaceURI()), nodeName.getLocalPart()),
						AnySimpleType.getInstance(), att.getStringValue(), location, 0));
			}

			// The scope has to exist before addDeclaration, which writes into the top scope.
			namespaceStack.newScope();

			for (ModelNode nspace : node.getNamespaceNodes()) {
				String prefix = nspace.getNodeName().getValue().getLocalPart();
				String uri = nspace.getStringValue();

				namespaceStack.addDeclaration(prefix, uri);
			}

			javax.xml.namespace.QName nodeName = node.getNodeName().getValue();

			// The namespace map passed here holds every in-scope binding, not just the ones
			// declared on this element.
			receiver.startElement(
					new FingerprintedQName(nodeName.getPrefix(),
							NamespaceUri.of(nodeName.getNamespaceURI()), nodeName.getLocalPart()),
					Untyped.getInstance(), makeAttributeMap(attributeList),
					new NamespaceMap(namespaceStack.getAllDeclaredNamespaces(nodeName)),
					new SimpleLocation(location, node.getLineNumber(), node.getColumnNumber()), 0);

			// Children are walked with the document-level location; only elements get their own
			// line and column.
			for (XdmItemIterator iter = node.getAxis(ModelNode.NodeAxis.CHILD).iterator(); iter.hasNext();) {
				treeWalk(namespaceStack, (ModelNode) iter.next(), receiver, location);
			}
			receiver.endElement();
			namespaceStack.endScope();
			break;

		case PROCESSING_INSTRUCTION:
			receiver.processingInstruction(node.getNodeName().getValue().getLocalPart(),
					StringView.wrap(node.getStringValue()), location, 0);
			break;
		case COMMENT:
			receiver.comment(StringView.wrap(node.getStringValue()), location, 0);
			break;
		case TEXT:
			receiver.characters(StringView.wrap(node.getStringValue()), location, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Lists of up to SmallAttributeMap.LIMIT attributes use SmallAttributeMap, and longer lists use
	 * LargeAttributeMap.
	 */
	private static AttributeMap makeAttributeMap(List<AttributeInfo> attributeList) {
		if (attributeList.size() <= SmallAttributeMap.LIMIT) {
			return new SmallAttributeMap(attributeList);
		} else {
			return new LargeAttributeMap(attributeList);
		}
	}

	/**
	 * Stack of prefix-to-URI maps, one per open element; newScope and endScope must be called in
	 * matching pairs around each element.
	 */
	static class NamespaceStack {
		private Stack<HashMap<String, String>> theStack = new Stack<>();

		public void newScope() {
			theStack.push(new HashMap<String, String>());
		}

		public void endScope() {
			theStack.pop();
		}

		public void addDeclaration(String prefix, String namespaceURI) {
			theStack.peek().put(prefix, namespaceURI);
		}

		/**
		 * Copies bindings from outer scopes into the top scope only where its prefix is absent,
		 * walking from the nearest outer scope outward, so nearer declarations win. The default
		 * binding is left out when the element has no namespace. Example: outer {"": A, p: B},
		 * inner {p: C}, element in no namespace gives only p to C.
		 */
		public List<NamespaceBinding> getAllDeclaredNamespaces(javax.xml.namespace.QName nodeName) {
			List<NamespaceBinding> result = new ArrayList<NamespaceBinding>();
			// This is the live top map, so the merge below also leaves the inherited bindings
			// stored in the current scope until endScope pops it.
			HashMap<String, String> content = theStack.peek();
			for (int runner = theStack.size() - 2; runner >= 0; runner--) {
				for (String prefix : theStack.get(runner).keySet()) {
					if (!content.containsKey(prefix)) {
						content.put(prefix, theStack.get(runner).get(prefix));
					}
				}
			}

			for (String prefix : content.keySet()) {
				if ("".equals(prefix) && nodeName.getNamespaceURI().length() == 0) {
					continue;
				}
				result.add(new NamespaceBinding(prefix, NamespaceUri.of(content.get(prefix))));
			}

			return result;
		}

	}

	/**
	 * A destination that is not an XProcDestination is read as a RawDestination: each node item
	 * becomes its own XML or text document, and each other item becomes its own JSON document. An
	 * XProcDestination yields at most one document, or an empty application/xml document when it
	 * produced nothing and returnEmptyDoc is set.
	 */
	public static List<XProcDocument> makeXProcDocuments(Destination destination, boolean returnEmptyDoc,
			XS_AnyURI uri, SerializationProperties props, NodeModel nodeModel, Processor processor)
			throws XPathException, SaxonApiException, TransformerException, XProcRuntimeException {
		List<XProcDocument> documents = new ArrayList<>();
		if (!(destination instanceof XProcDestination)) {
			XdmValue result = ((RawDestination) destination).getXdmValue();
			for (int i = 0; i < result.size(); i++) {
				XdmItem item = result.itemAt(i);
				if (item instanceof XdmNode) {
					XProcDestination tree = new XProcDestination(nodeModel, uri);
					processor.writeXdmValue(item, tree);
					documents.add(makeXProcDocument(tree, uri, props, processor));
				} else {
					// Items that are neither atomic, array nor map keep the empty sequence and
					// still produce a JSON document.
					com.dalrovio.morganaxdm.XdmValue res = EmptySequence.EmptySequence;
					if (item instanceof XdmAtomicValue)
						res = convert((XdmAtomicValue) item);
					else if (item instanceof XdmArray)
						res = convert((XdmArray) item, nodeModel, uri, processor);
					else if (item instanceof XdmMap)
						res = convert((XdmMap) item, nodeModel, uri, processor);
					documents.add(makeJSONDocument((XdmSequence) res, uri, props, nodeModel, processor));
				}
			}
			return documents;
		} else {
			XProcDocument dest = makeXProcDocument((XProcDestination) destination, uri, props, processor);
			if (dest != null) {
				documents.add(dest);
			} else {
				if (returnEmptyDoc) {
					documents.add(
							new XMLDocument("application/xml", 
					                com.dalrovio.morganaxdm.Map.EmptyMap, nodeModel.makeDocument(null, uri)));
				}
			}
		}
		return documents;
	}

	public static javax.xml.namespace.QName makeJavaQName(net.sf.saxon.s9api.QName name) {
		return new javax.xml.namespace.QName(name.getNamespace(), name.getLocalName(), name.getPrefix());
	}
	
    /**
     * QName, string and untypedAtomic values are built directly; every other primitive type goes
     * to ValueFactory with its type name and lexical form.
     */
    private static com.dalrovio.morganaxdm.XdmSequence convert(XdmAtomicValue value) throws XPathException {
		net.sf.saxon.s9api.QName atomicType = value.getPrimitiveTypeName();
		if ("QName".equals(atomicType.getLocalName())) {
			return new XS_QName(makeJavaQName((net.sf.saxon.s9api.QName)value.getValue()));
		} else if ("string".equals(atomicType.getLocalName())) {
			return new XS_String(value.getStringValue());
		} else if ("untypedAtomic".equals(atomicType.getLocalName())) {
			return new XS_UntypedAtomic(value.getStringValue());
		} else {
			return ValueFactory.makeValue(new QName(atomicType.getNamespace(), atomicType.getLocalName()), value.getStringValue());
		}
	}

	/**
	 * Replays a Saxon node as SAX-style events on the model receiver. For elements, namespace
	 * nodes are sent as prefix mappings before startElement so the receiver knows them when the
	 * element opens; attributes get an empty qualified name when unprefixed and an empty type.
	 * Each axis iterator is closed after use.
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
		case ELEMENT:
			QName elementName = makeQName(node.getNodeName());
			XdmSequenceIterator<XdmNode> namespaces = node.axisIterator(Axis.NAMESPACE);
			while (namespaces.hasNext()) {
				feed(namespaces.next(), receiver);
			}
			namespaces.close();
			AttributesImpl atts = new AttributesImpl();
			XdmSequenceIterator<XdmNode> attributes = node.axisIterator(Axis.ATTRIBUTE);
			while (attributes.hasNext()) {
				XdmNode a = attributes.next();
				net.sf.saxon.s9api.QName aName = a.getNodeName();
				String qName = "";
				if (! "".equals(aName.getPrefix())) {
					qName = aName.getPrefix() + ":" + aName.getLocalName();
				}
				atts.addAttribute(aName.getNamespace(), aName.getLocalName(), qName, "", a.getStringValue());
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
			String prefix = "";
			// A namespace node with no name is the default namespace and maps the empty prefix.
			if (node.getNodeName() != null)
				prefix = node.getNodeName().toString();
			receiver.startPrefixMapping(prefix, node.getStringValue());
			break;
		default:
			break;
		}
	}

    /**
     * Builds an XDM array member by member. Each node member is parsed through its own fresh
     * receiver and the first result kept; nested arrays and maps recurse; members that are not a
     * single item of these kinds go through the general value conversion. A SAXException is
     * rethrown as a TransformerException carrying its message.
     */
    public static com.dalrovio.morganaxdm.XdmSequence convert(XdmArray array, NodeModel nodeModel, XS_AnyURI uri, Processor processor) throws SaxonApiException, XPathException, TransformerException {
    	List<XdmSequence> content = new ArrayList<XdmSequence>();
    	
    	for (XdmValue value : array.asList()) {
    		if (value instanceof XdmNode) {
    			ModelNodeReceiver receiver = nodeModel.newReceiver(uri, false, 
    					new String[] { "http://www.w3.org/XML/1998/namespace"}, false);
    			try {
					feed((XdmNode)value, receiver);
					content.add((XdmSequence) receiver.getResult().get(0));
				} catch (SAXException ex) {
					throw new TransformerException(ex.getMessage());
				}    		
    		} else if (value instanceof XdmArray) {
    			content.add(convert((XdmArray)value, nodeModel, uri, processor));
    		} else if (value instanceof XdmMap) {
    			content.add(convert((XdmMap)value, nodeModel, uri, processor));
    		} else if (value instanceof XdmAtomicValue) {
    			content.add(convert((XdmAtomicValue)value));
    		} else {
    			content.add(convert(value, nodeModel, processor));
    		}
    	}
    	return new Array(content);
	}
    
    /**
     * Converts each entry's key as an atomic value and its value item by item, concatenating the
     * results into one sequence; items of other kinds are dropped. Each put returns a new map, so
     * the result is reassigned every time.
     */
    public static com.dalrovio.morganaxdm.XdmSequence convert(XdmMap map, NodeModel nodeModel, XS_AnyURI uri, Processor processor) throws SaxonApiException, XPathException, TransformerException {
    	com.dalrovio.morganaxdm.Map result = com.dalrovio.morganaxdm.Map.EmptyMap;
    	Map<XdmAtomicValue, XdmValue> entries = map.asMap();
    	
    	for (XdmAtomicValue k : entries.keySet()) {
    		com.dalrovio.morganaxdm.XdmSequence key = convert(k);
    		XdmValue v = entries.get(k);
    		com.dalrovio.morganaxdm.XdmValue sequence = EmptySequence.EmptySequence;
    		for (XdmItem i : v) {
    			
    			if (i instanceof XdmNode) {
    				ModelNodeReceiver receiver = nodeModel.newReceiver(uri, false, 
    						new String[] { "http://www.w3.org/XML/1998/namespace"}, false);
    				try {
    					feed((XdmNode)i, receiver);
						sequence = sequence.concat((XdmSequence) receiver.getResult().get(0));
					} catch (SAXException ex) {
						throw new TransformerException(ex.getMessage());
					}        			
    			} else if (i instanceof XdmArray) {
    				sequence = sequence.concat(convert((XdmArray)i, nodeModel, uri, processor));
    			} else if (i instanceof XdmMap) {
    				sequence = sequence.concat(convert((XdmMap)i, nodeModel, uri, processor));
    			} else if (i instanceof XdmAtomicValue) {
    				sequence = sequence.concat(convert((XdmAtomicValue)i));
    			}
    		}
    		// The converted key is a sequence, so its first item is taken as the map key.
    		result = (com.dalrovio.morganaxdm.Map) result.put((XS_AnyAtomicType) key.get(1L), (XdmSequence) sequence);
    	}
    	
		return result;
    }    

	/**
	 * The content type is always application/json. The base URI is added only when non-empty, and
	 * a serialization method of "xml" is replaced by "json" before the serialization map is
	 * stored.
	 */
	private static XProcDocument makeJSONDocument(com.dalrovio.morganaxdm.XdmSequence sequence, XS_AnyURI uri,
			SerializationProperties props, NodeModel nodeModel, Processor processor) throws XPathException {
		String contentType = "application/json";
		com.dalrovio.morganaxdm.Map properties = com.dalrovio.morganaxdm.Map.EmptyMap;

		if (uri != null) {
			if (uri.getStringValue().length() != 0) {
				properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.BaseURIKey, new XS_AnyURI(uri));
			}
		}

		com.dalrovio.morganaxdm.Map serializationMap = makeSerializationMap(props, processor);
		
		if (serializationMap.length() != 0) {
			com.dalrovio.morganaxdm.XdmSequence method = serializationMap.get(MethodKey);
			if (method.getStringValue().equals("xml")) {
				serializationMap = (com.dalrovio.morganaxdm.Map) serializationMap.put(MethodKey, new XS_String("json")).first();
			}			
			properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.SerializationKey,
					serializationMap);
		}
		return JSONDocument.makeJSONDocument(contentType, properties, nodeModel, sequence);
	}
	
	/**
	 * Returns null when the destination produced no nodes; otherwise uses the last node. A single
	 * text node gives text/plain; else method html gives text/html, xhtml gives
	 * application/xhtml+xml, and anything else application/xml.
	 */
	public static XProcDocument makeXProcDocument(XProcDestination destination, XS_AnyURI uri,
			SerializationProperties props, Processor processor)
			throws TransformerException, XProcRuntimeException, XPathException {
		List<ModelNode> result = destination.getResult();
		if (result.size() == 0) {
			return null;
		}
		ModelNode doc = result.get(result.size() - 1);

		String contentType = "application/xml";

		if (XProcDocument.isSingleTextNode(doc)) {
			contentType = "text/plain";
		} else {
			String serMethod = props.getProperty("method");
			if ("html".equals(serMethod)) {
				contentType = "text/html";
			} else if ("xhtml".equals(serMethod)) {
				contentType = "application/xhtml+xml";
			}
		}
		com.dalrovio.morganaxdm.Map properties = com.dalrovio.morganaxdm.Map.EmptyMap;
		
		if (uri != null) {
			// Unlike the JSON path, the base URI is stored whenever a URI object is given, even if
			// its string is empty.
			properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.BaseURIKey, new XS_AnyURI(uri));
		}		

		com.dalrovio.morganaxdm.Map serializationMap = makeSerializationMap(props, processor);
		if (serializationMap.length() != 0) {
			properties = new com.dalrovio.morganaxdm.Map(properties, XProcCompiler.SerializationKey, serializationMap);
		}

		return XProcDocument.makeXProcDocument(contentType, properties, doc, null, null);
	}

	/**
	 * Turns each serialization property into a typed XDM value under a no-namespace QName key:
	 * flags become booleans via isTrue, name lists become QName sequences, and character maps
	 * become maps. Keys not listed here, and an html-version that is not a decimal number, are
	 * left out of the result.
	 */
	public static com.dalrovio.morganaxdm.Map makeSerializationMap(SerializationProperties ser, Processor processor)
			throws XPathException {
		com.dalrovio.morganaxdm.Map result = com.dalrovio.morganaxdm.Map.EmptyMap;
		for (String key : ser.getProperties().stringPropertyNames()) {
			String value = ser.getProperty(key);
			com.dalrovio.morganaxdm.XdmSequence converted = null;
			if ("method".equals(key)) {
				converted = new XS_String(value);
			} else if ("allow-duplicate-names".equals(key)) {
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
				converted = convertStandalone(XS_NMTOKEN.makeXS_Token(value));
			} else if ("suppress-indentation".equals(key)) {
				converted = makeEQNames(value);
			} else if ("undeclare-prefixes".equals(key)) {
				converted = XS_Boolean.makeXS_Boolean(isTrue(value));
			} else if ("use-character-maps".equals(key)) {
				// The property holds space-separated Clark names; the entries of every named map
				// are merged into one map, so a character in a later map replaces the same
				// character from an earlier one.
				com.dalrovio.morganaxdm.Map theMap = com.dalrovio.morganaxdm.Map.EmptyMap;
				for (String s : value.trim().split(" ")) {
					StructuredQName mapName = StructuredQName.fromClarkName(s);
					if (ser.getCharacterMapIndex() != null) {
						CharacterMap charMap = ser.getCharacterMapIndex().getCharacterMap(mapName);
						theMap = convertCharacterMap(theMap, charMap, processor);
					}
				}
				converted = theMap;
			} else if ("version".equals(key)) {
				converted = XS_NMTOKEN.makeXS_Token(value);
			}

			if (converted != null) {
				result = new com.dalrovio.morganaxdm.Map(result, new XS_QName(new QName(key)), converted);
			}
		}
		return result;

	}

	/**
	 * Maps "yes" and "1" to true and "no" and "0" to false; any other token, such as "omit", is
	 * returned as the token itself.
	 */
	private static com.dalrovio.morganaxdm.XdmSequence convertStandalone(XS_Token token) {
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
	 * Element and attribute names read from the exported character map document in
	 * convertCharacterMap.
	 */
	private static final net.sf.saxon.s9api.QName CharMapName = new net.sf.saxon.s9api.QName("charMap");
	private static final net.sf.saxon.s9api.QName M_Name = new net.sf.saxon.s9api.QName("m");
	private static final net.sf.saxon.s9api.QName C_Name = new net.sf.saxon.s9api.QName("c");
	private static final net.sf.saxon.s9api.QName S_Name = new net.sf.saxon.s9api.QName("s");

	/**
	 * Exports the character map as XML through an ExpressionPresenter into memory, parses it again
	 * and adds one string-to-string entry per m element under charMap. The c attribute is read as
	 * a decimal code point, e.g. c="65" gives key "A", and s is the replacement. A parse failure
	 * returns the original map unchanged.
	 */
	private static com.dalrovio.morganaxdm.Map convertCharacterMap(com.dalrovio.morganaxdm.Map orgMap, CharacterMap charMap,
			Processor processor) {
		com.dalrovio.morganaxdm.Map result = orgMap;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ExpressionPresenter pres = new ExpressionPresenter(new Configuration(), new StreamResult(bos));
		charMap.export(pres);
		pres.close();

		try {
			DocumentBuilder builder = processor.newDocumentBuilder();
			XdmNode doc = builder.build(new StreamSource(new ByteArrayInputStream(bos.toByteArray())));
			XdmSequenceIterator<XdmNode> iter = doc.axisIterator(Axis.CHILD, CharMapName);
			if (iter.hasNext()) {
				XdmSequenceIterator<XdmNode> ms = iter.next().axisIterator(Axis.CHILD, M_Name);
				while (ms.hasNext()) {
					XdmNode m = ms.next();
					String character = new String(Character.toChars(Integer.parseInt(m.getAttributeValue(C_Name))));
					String string = m.getAttributeValue(S_Name);

					result = new com.dalrovio.morganaxdm.Map(result, new XS_String(character), new XS_String(string));
				}
			}
			return result;
		} catch (SaxonApiException ex) {
			return orgMap;
		}
	}

	/**
	 * Case-sensitive: only the exact strings "1", "yes" and "true" count, so "Yes" or "TRUE" give
	 * false, as does null.
	 */
	public static boolean isTrue(String tester) {
		if ("1".equals(tester) || "yes".equals(tester) || "true".equals(tester)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Splits on single spaces and skips the empty tokens that repeated spaces leave, e.g. "a
	 * Q{u}b" yields the QNames a and Q{u}b.
	 */
	public static com.dalrovio.morganaxdm.XdmSequence makeEQNames(String s) throws XPathException {
		com.dalrovio.morganaxdm.XdmSequence sequence = EmptySequence.EmptySequence;
		for (String token : s.split("\\ ")) {
			if (!"".equals(token)) {
				XS_QName qname = makeQName(token);
				sequence = sequence.concat(qname);
			}
		}
		return sequence;
	}

	/**
	 * Only the Q{uri}local form is parsed; any other token becomes the whole local name with no
	 * namespace, so "p:x" keeps "p:x" as its local part.
	 */
	public static XS_QName makeQName(String token) {
		if (token.startsWith("Q{")) {
			int pos = token.indexOf("}");
			String namespace = token.substring(2, pos);
			String localName = token.substring(pos + 1);
			return new XS_QName(new QName(namespace, localName));
		} else {
			return new XS_QName(new QName(token));
		}
	}

}
