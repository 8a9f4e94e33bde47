/*
 * Exercises Saxon99XQueryConnector through the host-facing interface. Each test first compiles a
 * query through the helper, which builds a fresh connector each time. It then either evaluates the
 * query and reads getResults or getErrorMessages, or calls a declared function directly. One
 * TestHost per test instance supplies the dynamic context, the node model and the input documents
 * that the connector works against.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import static com.dalrovio.example.ExampleHost.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.example.TestHost;
import com.dalrovio.morganaxdm.EmptySequence;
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
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class Saxon99XQueryConnectorTest {
    private final TestHost host = new TestHost();

    /**
     * Every query gets the same base URI, file:/t/query.xq, and the caller's version string;
     * compile failures surface as XQueryException.
     */
    private XQueryExpression compile(String query, String version) throws XQueryException {
        return new Saxon99XQueryConnector().compile(query, URI.create("file:/t/query.xq"), version, host.context);
    }

    @Test
    void evaluatesWithDocumentsAndExternalVariables() throws Exception {
        // The expected output shows how inputs map: the first document becomes the context item
        // (ctx='a') and both documents form the default collection (n='2').
        XQueryExpression query = compile("declare variable $p external; (<r p='{$p}' ctx='{name(/*)}' n='{count(collection())}'/>, map{'k': 1})", "3.1");
        // The external variable is bound by a no-namespace QName matching the undeclared
        // prefix-free $p.
        assertTrue(query.evaluate(List.of(host.document("file:/t/a.xml", "<a/>"), host.document("file:/t/b.xml", "<b/>")),
                Map.EmptyMap.put(new XS_QName(null, "p"), new XS_String("P")), host.context));
        List<XProcDocument> results = query.getResults();
        assertEquals("<r p=\"P\" ctx=\"a\" n=\"2\"/>", xml((ModelNode) results.get(0).getRepresentation()));
        // The map item is not merged into the XML result; it comes back as its own JSONDocument,
        // so the two result items give two documents in order.
        assertInstanceOf(JSONDocument.class, results.get(1));
        assertEquals("1", ((Map) results.get(1).getRepresentation()).get(new XS_String("k")).getStringValue());
    }

    @Test
    void failuresAreReported() throws Exception {
        XQueryExpression query = compile("1 div count(/*)", "3.1");
        assertFalse(query.evaluate(List.of(), Map.EmptyMap, host.context));
        assertTrue(query.getErrorMessages().contains("context item"), query.getErrorMessages());
        // A document whose content type is image/png and whose representation is empty, used to
        // check that such inputs are rejected with a "not supported" message.
        XProcDocument binary = new XProcDocument("image/png", Map.EmptyMap) {
            public XdmSequence getRepresentation() {
                return EmptySequence.EmptySequence;
            }
        };
        assertFalse(query.evaluate(List.of(binary), Map.EmptyMap, host.context));
        assertTrue(query.getErrorMessages().contains("not supported"), query.getErrorMessages());
        // An unclosed parenthesis fails at compile time, and that error is thrown rather than
        // collected.
        assertTrue(assertThrows(XQueryException.class, () -> compile("for $x in (1, 2", "3.1")).getMessage().startsWith("Fatal error: "));
    }

    @Test
    void declaredFunctionsAreListedAndCalled() throws Exception {
        // The %private function must be left out of the descriptors, which is why exactly one is
        // expected.
        XQueryExpression query = compile("declare namespace f = 'urn:f'; declare function f:two($s) { <a>{$s}</a>, <b/> };"
                + " declare %private function f:hidden() { 1 }; 1", "3.1");
        List<FunctionDescriptor> functions = query.getFunctionDescriptors();
        assertEquals(1, functions.size());
        assertEquals(new QName("urn:f", "two"), functions.get(0).getName());
        XdmSequence result = query.callFunction(new QName("urn:f", "two"), List.of(new XS_String("x")), host.model);
        // Result sequences are indexed from 1, so items 1 and 2 are the a and b elements.
        assertEquals("<a>x</a><b/>", xml((ModelNode) result.get(1L)) + xml((ModelNode) result.get(2L)));
        // No zero-argument f:two exists, so the call fails with XPTY0004 and a message ending "not
        // declared."
        XPathException error = assertThrows(XPathException.class, () -> query.callFunction(new QName("urn:f", "two"), List.of(), host.model));
        assertEquals(XPathException.ExceptionCode.XPTY0004, error.getCode());
        assertTrue(error.getMessage().endsWith("not declared."));
    }

    @Test
    void connectorInformationNamesSaxon() throws Exception {
        assertTrue(new Saxon99XQueryConnector().getConnectorInfo().startsWith("Using Saxon-HE 9.9.1.8."));
    }
}
