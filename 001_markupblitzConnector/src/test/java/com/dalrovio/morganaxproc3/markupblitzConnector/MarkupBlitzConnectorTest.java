/*
 * Tests the Markup Blitz connector through the InvisibleXMLConnector interface. The checks cover
 * parsing text with a grammar, reading text as an ixml grammar when no grammar is given, and error
 * codes. They also cover how failOnError chooses between throwing and returning a failure
 * document, and the connector's description.
 */
package com.dalrovio.morganaxproc3.markupblitzConnector;

import static com.dalrovio.example.ExampleHost.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLConnector;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLException;

import org.junit.jupiter.api.Test;

class MarkupBlitzConnectorTest {
    /**
     * The "-" mark drops the space between day and month, and month accepts only "Jan" or "Feb".
     * So "12 Feb" becomes day 12 and month Feb with no text node for the space.
     */
    private static final String GRAMMAR = "date: day, -\" \", month.\nday: [\"0\"-\"9\"]+.\nmonth: \"Jan\"; \"Feb\".\n";

    private final InvisibleXMLConnector connector = new MarkupBlitzConnector();

    /**
     * Each call passes an empty options map and a fresh NodeModel, so no parse shares nodes with
     * another.
     */
    private ModelNode parse(String grammar, String source, boolean failOnError) throws InvisibleXMLException {
        return connector.parse(grammar, source, Map.EmptyMap, new NodeModel(), failOnError);
    }

    @Test
    void parsesTextWithTheGrammarIntoADocument() throws Exception {
        ModelNode result = parse(GRAMMAR, "12 Feb", true);
        assertEquals(ModelNode.NodeKinds.DOCUMENT_NODE, result.getNodeKind());
        assertEquals("<date><day>12</day><month>Feb</month></date>", xml(result));
    }

    @Test
    void withoutGrammarTheTextIsReadAsAnIxmlGrammar() throws Exception {
        // With a null grammar, GRAMMAR itself is the input, and the result is its ixml tree
        // starting with the rule named date.
        String result = xml(parse(null, GRAMMAR, true));
        assertTrue(result.startsWith("<ixml><rule name=\"date\">"), result);
    }

    @Test
    void failuresCarryTheirCodesOrComeBackAsTheFailureDocument() throws Exception {
        // "Foo" matches neither month alternative, so the input parse fails with code 3. The
        // grammar "date: \"x" has an unclosed string, so the grammar parse fails with code 1.
        assertEquals(3, assertThrows(InvisibleXMLException.class, () -> parse(GRAMMAR, "12 Foo", true)).getCode());
        assertEquals(1, assertThrows(InvisibleXMLException.class, () -> parse("date: \"x", "x", true)).getCode());
        // The same failing input with failOnError false returns a document marked
        // ixml:state="failed" instead of throwing.
        String failed = xml(parse(GRAMMAR, "12 Foo", false));
        assertTrue(failed.contains("ixml:state=\"failed\""), failed);
    }

    @Test
    void namesTheParser() {
        assertTrue(connector.getConnectorInfo().contains("Markup Blitz"));
    }
}
