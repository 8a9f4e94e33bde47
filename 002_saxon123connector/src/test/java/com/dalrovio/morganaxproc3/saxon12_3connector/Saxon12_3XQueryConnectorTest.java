/*
 * Tests Saxon12_3XQueryConnector from compilation through evaluation. The checks cover compiling
 * queries for a version string and evaluating them with documents as context and default
 * collection, plus external variables. They also cover reporting evaluation and compile errors,
 * listing and calling declared functions, and compiling library modules as callable code. One test
 * covers resolving imported modules and external entities through the contexts passed in. Every
 * test except the import test compiles through one helper that uses a fixed base URI and the
 * shared TestHost context.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import static com.dalrovio.example.ExampleHost.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.example.TestHost;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class Saxon12_3XQueryConnectorTest {
    /**
     * Supplies the context, node model and parsed documents used by every test.
     */
    private final TestHost host = new TestHost();

    /**
     * Compiles against the base URI file:/t/query.xq. The version string is passed through
     * unchanged, and "3.0" is rejected (see the failure test).
     */
    private XQueryExpression compile(String query, String version) throws XQueryException {
        return new Saxon12_3XQueryConnector().compile(query, URI.create("file:/t/query.xq"), version, host.context);
    }

    @Test
    void evaluatesWithDocumentsAndExternalVariables() throws Exception {
        // The query echoes the external $p, the name of the context root element, and the size of
        // the default collection, and it also returns a map.
        XQueryExpression query = compile("declare variable $p external; (<r p='{$p}' ctx='{name(/*)}' n='{count(collection())}'/>, map{'k': 1})", "3.1");
        // Two documents are given. The first becomes the context item (ctx="a") and both form the
        // collection (n="2"). The external variable is keyed by the XS_String "p".
        assertTrue(query.evaluate(List.of(host.document("file:/t/a.xml", "<a/>"), host.document("file:/t/b.xml", "<b/>")),
                Map.EmptyMap.put(new XS_String("p"), new XS_String("P")), host.context));
        List<XProcDocument> results = query.getResults();
        // The element result becomes an XML document, while the map result becomes a JSONDocument
        // whose key "k" holds 1.
        assertEquals("<r p=\"P\" ctx=\"a\" n=\"2\"/>", xml((ModelNode) results.get(0).getRepresentation()));
        assertInstanceOf(JSONDocument.class, results.get(1));
        assertEquals("1", ((Map) results.get(1).getRepresentation()).get(new XS_String("k")).getStringValue());
    }

    @Test
    void failuresAreReported() throws Exception {
        XQueryExpression query = compile("1 div count(/*)", "3.1");
        // With no documents there is no context item, so evaluate returns false instead of
        // throwing, and the messages mention "context item".
        assertFalse(query.evaluate(List.of(), Map.EmptyMap, host.context));
        assertTrue(query.getErrorMessages().contains("context item"), query.getErrorMessages());
        // A syntax error surfaces at compile time as an XQueryException whose message starts
        // "Fatal error: ".
        assertTrue(assertThrows(XQueryException.class, () -> compile("for $x in (1, 2", "3.1")).getMessage().startsWith("Fatal error: "));
        assertThrows(XQueryException.class, () -> compile("1", "3.0"));
    }

    @Test
    void declaredFunctionsAreListedAndCalled() throws Exception {
        // f:two is public and f:hidden is %private, so only one descriptor is listed.
        XQueryExpression query = compile("declare namespace f = 'urn:f'; declare function f:two($s) { <a>{$s}</a>, <b/> };"
                + " declare %private function f:hidden() { 1 }; 1", "3.1");
        List<FunctionDescriptor> functions = query.getFunctionDescriptors();
        assertEquals(1, functions.size());
        assertEquals(new QName("urn:f", "two"), functions.get(0).getName());
        // The result sequence is indexed from 1: position 1 holds <a>x</a> and position 2 holds
        // <b/>.
        XdmSequence result = query.callFunction(new QName("urn:f", "two"), List.of(new XS_String("x")), host.model);
        assertEquals("<a>x</a><b/>", xml((ModelNode) result.get(1L)) + xml((ModelNode) result.get(2L)));
        // Calling the one-argument function with no arguments finds no function of that arity. It
        // fails with XPTY0004 and a message ending "not declared.".
        XPathException error = assertThrows(XPathException.class, () -> query.callFunction(new QName("urn:f", "two"), List.of(), host.model));
        assertEquals(XPathException.ExceptionCode.XPTY0004, error.getCode());
        assertTrue(error.getMessage().endsWith("not declared."));
    }

    @Test
    void libraryModuleIsRewrittenToAMainModule() throws Exception {
        // A library module compiles on its own and its functions become listable and callable. The
        // check is repeated without a version declaration.
        XQueryExpression library = compile("xquery version '3.1'; module namespace m = 'urn:m'; declare function m:hello($who) { 'hello ' || $who };", "3.1");
        assertEquals(1, library.getFunctionDescriptors().size());
        assertEquals("hello you", library.callFunction(new QName("urn:m", "hello"), List.of(new XS_String("you")), host.model).getStringValue());
        XQueryExpression unversioned = compile("module namespace m = 'urn:m'; declare function m:hello($who) { 'hi ' || $who };", "3.1");
        assertEquals(1, unversioned.getFunctionDescriptors().size());
        assertEquals("hi you", unversioned.callFunction(new QName("urn:m", "hello"), List.of(new XS_String("you")), host.model).getStringValue());
    }

    @Test
    void importedModulesAndEntitiesAreResolvedThroughTheContext(@TempDir Path dir) throws Exception {
        // This compile passes a resolver lambda as its context. The lambda answers only for the
        // XQUERY URI space, serving lib.xq there and null otherwise, so the import is resolved
        // through it.
        XQueryExpression query = new Saxon12_3XQueryConnector().compile("import module namespace l = 'urn:l' at 'lib.xq'; l:hi(doc('" + dir.toUri() + "e.xml')/a)",
                URI.create("file:/t/query.xq"), "3.1", (href, base, space) -> space == MorganaPKG.UriSpaces.XQUERY
                        ? new StreamSource(new StringReader("module namespace l = 'urn:l'; declare function l:hi($s) { 'hi ' || $s };"), "file:/t/lib.xq") : null);
        // e.xml declares an external entity whose content must come from an entity resolver.
        Files.writeString(dir.resolve("e.xml"), "<!DOCTYPE a [<!ENTITY e SYSTEM 'urn:e'>]><a>&e;</a>");
        // The evaluation context resolves every entity to "you". So doc() expands &e; through this
        // context, and l:hi yields "hi you".
        DynamicXProcContext context = new DynamicXProcContext(host.model) {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader("you"));
            }
        };
        assertTrue(query.evaluate(List.of(), Map.EmptyMap, context), query.getErrorMessages());
        assertEquals("hi you", query.getResults().get(0).getRepresentation().getStringValue());
    }

    @Test
    void connectorInformationNamesSaxon() throws Exception {
        // The connector description names the Saxon edition and version it targets.
        assertTrue(new Saxon12_3XQueryConnector().getConnectorInfo().startsWith("Using Saxon-HE 12.3."));
    }
}
