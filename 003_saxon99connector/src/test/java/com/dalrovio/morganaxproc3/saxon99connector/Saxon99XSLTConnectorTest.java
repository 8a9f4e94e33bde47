/*
 * Exercises Saxon99XSLTConnector and one static helper of Saxon99Core. Most tests wrap a template
 * body in the shared xsl:stylesheet start tag, compile it, then call applyTemplates. They then
 * inspect the XSLTResult: primary and secondary documents, content types, properties, errors and
 * the unknown-mode flag. Other tests cover compile failures and the warning receiver, public
 * function listing and calls, connector information, and the conversion of Saxon serialization
 * properties into a map keyed by QName.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import static com.dalrovio.example.ExampleHost.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.example.TestHost;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector.KnownXSLTVersion;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.serialize.SerializationProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Saxon99XSLTConnectorTest {
    /**
     * Opening tag only; each test appends its body and the closing tag.
     * exclude-result-prefixes='#all' keeps the xsl, xs and f namespace declarations off literal
     * result elements, so serialized results compare as plain strings such as <r/>.
     */
    private static final String XSL = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:f='urn:f' exclude-result-prefixes='#all'>";

    private final TestHost host = new TestHost();

    /**
     * A null warnings list passes a null receiver; otherwise each warning is appended to the list
     * through warnings::add. The stylesheet's base URI is always file:/t/style.xsl.
     */
    private XSLTStylesheet compile(String body, KnownXSLTVersion version, Map staticParameters, List<String> warnings) throws Exception {
        return new Saxon99XSLTConnector(null, null).compile(host.document("file:/t/style.xsl", XSL + body + "</xsl:stylesheet>"),
                version, staticParameters, host.context, warnings == null ? null : warnings::add);
    }

    /**
     * Compiles without static parameters or warning receiver, then runs with the first source's
     * representation as global context item (null when no source is given), output base
     * file:/out/, and no initial mode or named template.
     */
    private XSLTStylesheet.XSLTResult run(String body, KnownXSLTVersion version, Map parameters, XMLDocument... sources) throws Exception {
        return compile(body, version, Map.EmptyMap, null).applyTemplates(List.of(sources), sources.length == 0 ? null : sources[0].getRepresentation(), true,
                version, parameters, XS_AnyURI.makeXS_AnyURI("file:/out/"), null, null, host.context, false);
    }

    /**
     * Builds a Map from alternating key and value arguments, e.g. map(k1, v1, k2, v2) puts at i =
     * 0 and i = 2. An odd argument count makes keysAndValues[i + 1] go out of bounds; keys must be
     * atomic values and values XdmSequences, or the casts fail.
     */
    private static Map map(Object... keysAndValues) {
        Map map = Map.EmptyMap;
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // put returns the map to keep, so the result is reassigned on each pass.
            map = map.put((com.dalrovio.morganaxdm.XS_AnyAtomicType) keysAndValues[i], (XdmSequence) keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void transformsSourcesIntoPrimaryAndSecondaryResults(@TempDir Path dir) throws Exception {
        // Real files in the temp directory let doc() and unparsed-text() read them by absolute
        // file URI.
        Files.writeString(dir.resolve("other.xml"), "<other/>");
        Files.writeString(dir.resolve("text.txt"), "some text");
        // $s is static, so its value "static" is fixed at compile time and overrides the select
        // default 'none'; $p and $q are supplied per run.
        XSLTStylesheet stylesheet = compile("<xsl:param name='s' static='yes' select=\"'none'\"/><xsl:param name='p'/><xsl:param name='q'/>"
                + "<xsl:template match='/a'><r s='{$s}' p='{$p}' q='{$q}' n='{count(collection())}' doc='{name(doc(\"" + dir.toUri() + "other.xml\")/*)}' text='{unparsed-text(\"" + dir.toUri() + "text.txt\")}'/>"
                + "<xsl:result-document href='side.xml'><side p='{$p}'/></xsl:result-document></xsl:template>"
                + "<xsl:template match='/b'><t/></xsl:template>", KnownXSLTVersion.XSLT_3, map(new XS_QName(null, "s"), new XS_String("static")), null);
        List<XProcDocument> sources = List.of(host.document(dir.resolve("a.xml").toUri().toString(), "<a/>"), host.document("file:/t/b.xml", "<b/>"));
        // The global context item is null here, yet both templates fire. The expected primary
        // result holds <r/> then <t/> in one document, so each source is matched in list order.
        // n='2' shows both sources make up the collection.
        XSLTStylesheet.XSLTResult result = stylesheet.applyTemplates(sources, null, true, KnownXSLTVersion.XSLT_3,
                map(new XS_QName(null, "p"), new XS_String("P"), new XS_QName(null, "q"), new XS_String("Q")), XS_AnyURI.makeXS_AnyURI("file:/out/"), null, null, host.context, false);

        assertNull(result.getError());
        XProcDocument primary = result.getPrimaryResult().get(0);
        assertEquals("application/xml", primary.getContentType());
        // The primary result's base URI is the output base URI passed in, and href='side.xml'
        // resolves against it to file:/out/side.xml.
        assertEquals("file:/out/", primary.getProperties().get(XProcCompiler.BaseURIKey).getStringValue());
        assertEquals("<r s=\"static\" p=\"P\" q=\"Q\" n=\"2\" doc=\"other\" text=\"some text\"/><t/>", xml((ModelNode) primary.getRepresentation()));
        XProcDocument secondary = result.getSecondaryResults().get(0);
        assertEquals("file:/out/side.xml", secondary.getProperties().get(XProcCompiler.BaseURIKey).getStringValue());
        assertEquals("<side p=\"P\"/>", xml((ModelNode) secondary.getRepresentation()));
        // A second run on the same compiled stylesheet must yield exactly one secondary result
        // carrying the new P2, so results from the first run are not carried over.
        List<XProcDocument> again = stylesheet.applyTemplates(sources, null, true, KnownXSLTVersion.XSLT_3, map(new XS_QName(null, "p"), new XS_String("P2")),
                XS_AnyURI.makeXS_AnyURI("file:/out/"), null, null, host.context, false).getSecondaryResults();
        assertEquals(1, again.size());
        assertEquals("<side p=\"P2\"/>", xml((ModelNode) again.get(0).getRepresentation()));
    }

    @Test
    void contentTypeFollowsTheResult() throws Exception {
        XMLDocument source = host.document("file:/t/a.xml", "<a>text</a>");
        // The content type follows what the transformation produced: a bare text node gives
        // text/plain, and method='html' gives text/html.
        assertEquals("text/plain", run("<xsl:template match='/'><xsl:value-of select='.'/></xsl:template>", KnownXSLTVersion.XSLT_3, Map.EmptyMap, source)
                .getPrimaryResult().get(0).getContentType());
        assertEquals("text/html", run("<xsl:output method='html'/><xsl:template match='/'><html/></xsl:template>", KnownXSLTVersion.XSLT_3, Map.EmptyMap, source)
                .getPrimaryResult().get(0).getContentType());
    }

    @Test
    void jsonOutputGivesJsonDocumentsUnlessATreeIsAskedFor() throws Exception {
        // The array covers each member shape: a single number, a single string, an empty sequence
        // and a two-item sequence.
        String body = "<xsl:template match='/'><xsl:sequence select=\"map{'a': [1, 'x', (), (2, 3)]}\"/></xsl:template>";
        XMLDocument source = host.document("file:/t/a.xml", "<a/>");
        XProcDocument json = run("<xsl:output method='json'/>" + body, KnownXSLTVersion.XSLT_3, Map.EmptyMap, source).getPrimaryResult().get(0);
        assertInstanceOf(JSONDocument.class, json);
        // The map's value for 'a' is a one-item sequence holding the array, hence first().
        Array array = (Array) ((Map) json.getRepresentation()).get(new XS_String("a")).first();
        // Entries are indexed from 1; concatenating entries 1 and 2 gives a two-item sequence
        // whose string value joins the items with a space, "1 x".
        assertEquals("1 x", array.getEntry(1).concat(array.getEntry(2)).getStringValue());
        assertTrue(array.getEntry(3).isEmpty());
        assertEquals("2 3", array.getEntry(4).getStringValue());
        // The output declaration is kept on the document as a serialization map keyed by QName,
        // here with method json.
        Map serialization = (Map) json.getProperties().get(XProcCompiler.SerializationKey);
        assertEquals("json", serialization.get(new XS_QName(null, "method")).getStringValue());
        // With build-tree='yes' the same kind of run yields an XMLDocument instead of a JSON one.
        XProcDocument tree = run("<xsl:output method='adaptive' build-tree='yes'/><xsl:template match='/'><a/></xsl:template>", KnownXSLTVersion.XSLT_3, Map.EmptyMap, source)
                .getPrimaryResult().get(0);
        assertInstanceOf(XMLDocument.class, tree);
    }

    @Test
    void terminatingMessageGivesAUserTerminatedError() throws Exception {
        XSLTStylesheet stylesheet = compile("<xsl:template match='/a'><xsl:message terminate='yes'>Stop now</xsl:message></xsl:template>"
                + "<xsl:template match='/b'><xsl:sequence select=\"error((), 'Broken')\"/></xsl:template>", KnownXSLTVersion.XSLT_3, Map.EmptyMap, null);
        // Run-time errors do not throw; they come back from getError on the result.
        XSLTException error = stylesheet.applyTemplates(List.of(host.document("file:/t/a.xml", "<a/>")), null, true, KnownXSLTVersion.XSLT_3, Map.EmptyMap,
                XS_AnyURI.makeXS_AnyURI("file:/out/"), null, null, host.context, false).getError();
        // xsl:message terminate='yes' is flagged as user-terminated, and the error message is the
        // message text itself.
        assertTrue(error.isUserTerminated());
        assertEquals("Stop now", error.getMessage());
        XSLTException later = stylesheet.applyTemplates(List.of(host.document("file:/t/b.xml", "<b/>")), null, true, KnownXSLTVersion.XSLT_3, Map.EmptyMap,
                XS_AnyURI.makeXS_AnyURI("file:/out/"), null, null, host.context, false).getError();
        // An error raised by fn:error is not user-terminated, but its description still appears in
        // the message.
        assertFalse(later.isUserTerminated());
        assertTrue(later.getMessage().contains("Broken"), later.getMessage());
    }

    @Test
    void compileErrorsCarryTheCollectedMessagesAndWarningsReachTheReceiver() throws Exception {
        // Unlike run-time errors, a compile error ("1 +" is incomplete) is thrown as
        // XSLTException.
        XSLTException error = assertThrows(XSLTException.class, () -> compile("<xsl:template match='/'><xsl:value-of select='1 +'/></xsl:template>",
                KnownXSLTVersion.XSLT_3, Map.EmptyMap, null));
        assertTrue(error.getMessage().startsWith("Fatal error: "), error.getMessage());
        List<String> warnings = new ArrayList<>();
        compile("<xsl:template match='/'><a/><xsl:variable name='v' select='1'/></xsl:template>", KnownXSLTVersion.XSLT_3, Map.EmptyMap, warnings);
        // The test expects this body to produce exactly one warning delivered to the receiver,
        // with no compile failure.
        assertEquals(1, warnings.size());
    }

    @Test
    void initialModeOrNamedTemplateChoosesWhereToStart() throws Exception {
        XSLTStylesheet stylesheet = compile("<xsl:template match='/' mode='m'><m/></xsl:template><xsl:template name='start'><started/></xsl:template>",
                KnownXSLTVersion.XSLT_3, Map.EmptyMap, null);
        List<XProcDocument> sources = List.of(host.document("file:/t/a.xml", "<a/>"));
        // The eighth argument selects the initial mode and the ninth the initial named template;
        // the output base URI is null in these calls.
        XSLTStylesheet.XSLTResult mode = stylesheet.applyTemplates(sources, null, true, KnownXSLTVersion.XSLT_3, Map.EmptyMap, null, new XS_QName(null, "m"), null, host.context, false);
        assertEquals("<m/>", xml((ModelNode) mode.getPrimaryResult().get(0).getRepresentation()));
        XSLTStylesheet.XSLTResult template = stylesheet.applyTemplates(sources, null, true, KnownXSLTVersion.XSLT_3, Map.EmptyMap, null, null, new XS_QName(null, "start"), host.context, false);
        assertEquals("<started/>", xml((ModelNode) template.getPrimaryResult().get(0).getRepresentation()));
        // An undeclared initial mode is reported through isUnknownModeError, not by throwing.
        assertTrue(stylesheet.applyTemplates(sources, null, true, KnownXSLTVersion.XSLT_3, Map.EmptyMap, null, new XS_QName(null, "other"), null, host.context, false)
                .isUnknownModeError());
    }

    @Test
    void xslt1ParametersArePassedAsStrings() throws Exception {
        // With XSLT_1 the decimal 1 must reach the stylesheet as an xs:string, so the instance-of
        // check writes true.
        XProcDocument result = run("<xsl:param name='p'/><xsl:template match='/'><r><xsl:value-of select='$p instance of xs:string'/></r></xsl:template>",
                KnownXSLTVersion.XSLT_1, map(new XS_QName(null, "p"), new XS_Decimal(BigDecimal.ONE)), host.document("file:/t/a.xml", "<a/>")).getPrimaryResult().get(0);
        assertEquals("<r>true</r>", xml((ModelNode) result.getRepresentation()));
    }

    @Test
    void nodeParameterKeepsItsAncestors() throws Exception {
        // inner is a child of outer in a parsed document; passing it as a parameter must keep that
        // tree, so $p/.. still finds outer.
        ModelNode outer = (ModelNode) host.document("file:/t/p.xml", "<outer><inner/></outer>").getRepresentation().getAxis(ModelNode.NodeAxis.CHILD).first();
        ModelNode inner = (ModelNode) outer.getAxis(ModelNode.NodeAxis.CHILD).first();
        XProcDocument result = run("<xsl:param name='p'/><xsl:template match='/'><r><xsl:value-of select='name($p/..)'/></r></xsl:template>",
                KnownXSLTVersion.XSLT_3, map(new XS_QName(null, "p"), inner), host.document("file:/t/a.xml", "<a/>")).getPrimaryResult().get(0);
        assertEquals("<r>outer</r>", xml((ModelNode) result.getRepresentation()));
    }

    @Test
    void publicFunctionsAreListedAndCalledWithEachNodeOnce() throws Exception {
        // This overload compiles from a StreamSource with a system ID and takes no warning
        // receiver.
        XSLTStylesheet stylesheet = new Saxon99XSLTConnector(null, null).compile(new StreamSource(new StringReader(XSL
                + "<xsl:function name='f:two' visibility='public'><xsl:param name='s'/><a><xsl:value-of select='$s'/></a><b/></xsl:function>"
                + "<xsl:function name='f:hidden' visibility='private'/></xsl:stylesheet>"), "file:/t/style.xsl"), KnownXSLTVersion.XSLT_3, Map.EmptyMap, host.context);
        List<FunctionDescriptor> functions = stylesheet.getFunctionDescriptors();
        // Only the function with visibility='public' is listed; f:hidden is private.
        assertEquals(1, functions.size());
        assertEquals(new QName("urn:f", "two"), functions.get(0).getName());
        XdmSequence result = stylesheet.callFunction(new QName("urn:f", "two"), List.of(new XS_String("x")), host.model);
        assertEquals("<a>x</a>", xml((ModelNode) result.get(1L)));
        assertEquals("<b/>", xml((ModelNode) result.get(2L)));
        // Past the last item, get gives null; this confirms the result holds the a and b elements
        // once each, with no extra items.
        assertNull(result.get(3L));
    }

    @Test
    void connectorInformationNamesSaxon() throws Exception {
        Saxon99XSLTConnector connector = new Saxon99XSLTConnector(null, null);
        assertTrue(connector.getConnectorInfo().startsWith("Using Saxon-HE 9.9.1.8."));
        // This connector reports no licence information, so the string is empty.
        assertTrue(connector.getLicenseInformation().isEmpty());
    }

    @Test
    void serializationPropertiesBecomeATypedMap() throws Exception {
        SerializationProperties props = new SerializationProperties();
        props.setProperty("indent", "yes");
        props.setProperty("standalone", "omit");
        // Mixed name forms: an EQName with a namespace and a plain local name, separated by two
        // spaces.
        props.setProperty("cdata-section-elements", "Q{urn:u}a  b");
        Map map = Saxon99Core.makeSerializationMap(props);
        // indent="yes" comes back as a boolean, whose string value is "true", while
        // standalone="omit" stays as the token.
        assertEquals("true", map.get(new XS_QName(null, "indent")).getStringValue());
        assertEquals("omit", map.get(new XS_QName(null, "standalone")).getStringValue());
        XdmSequence names = map.get(new XS_QName(null, "cdata-section-elements"));
        // The name list becomes a sequence of QNames in order, with exactly two entries, so the
        // double space adds no empty name.
        assertEquals(new QName("urn:u", "a"), ((XS_QName) names.get(1L)).getValue());
        assertEquals(new QName("b"), ((XS_QName) names.get(2L)).getValue());
        assertNull(names.get(3L));
    }
}
