/*
 * Parses text with an invisible XML grammar through Markup Blitz and turns the XML result into a
 * node of the given node model. parse builds the option array, generates a parser from the given
 * grammar, runs it on the source, and passes the resulting XML string to nodeModel.build. Grammar
 * errors become code 1, parse errors code 3, and a build failure yields null.
 */
package com.dalrovio.morganaxproc3.markupblitzConnector;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLConnector;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLException;

import de.bottlecaps.markup.Blitz;
import de.bottlecaps.markup.BlitzException;
import de.bottlecaps.markup.BlitzParseException;
import de.bottlecaps.markup.blitz.Parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * A connector class for invisible XML which uses blitz for the parsing
 *
 */
public class MarkupBlitzConnector implements InvisibleXMLConnector {

    /**
     * The array holds FAIL_ON_ERROR only when failOnError is true and is empty otherwise; the same
     * array is used for both parser generation and parsing.
     */
    private Blitz.Option[] getBlitzOptions(com.dalrovio.morganaxdm.Map options, boolean failOnError) {
        List<Blitz.Option> blitz = new ArrayList<>();
        if (failOnError) {
            blitz.add(Blitz.Option.FAIL_ON_ERROR);
        }
        return blitz.toArray(new Blitz.Option[0]);
    }

    @Override
    public ModelNode parse(String grammar, String source, com.dalrovio.morganaxdm.Map options, NodeModel nodeModel, boolean failOnError) throws InvisibleXMLException {
        Blitz.Option[] blitzOpt = getBlitzOptions(options, failOnError);
        Parser parser = null;
        try {
            // With no grammar, the ixml grammar itself is used, so the source is read as ixml
            // grammar text.
            if (grammar == null) {
                parser = Blitz.generate(Blitz.ixmlGrammar(), blitzOpt);
            } else {
                parser = Blitz.generate(grammar, blitzOpt);
            }
        } catch (BlitzException ex) {
            throw new InvisibleXMLException(1, "Grammar not valid: " + ex.getMessage());
        }
        String res = null;
        try {
            // The parser returns XML as a string, which is read again below through a SAX
            // InputSource.
            res = parser.parse(source, blitzOpt);
        } catch (BlitzParseException ex) {
            throw new InvisibleXMLException(3, "Parsing failed: " + ex.getMessage());
        }
        InputSource is = new InputSource(new StringReader(res));
        try {
            // Any exception from build is caught, so callers must expect a null result.
            return nodeModel.build(null, is, null, null, null, false, com.dalrovio.morganaxdm.Map.EmptyMap);
        } catch (Exception ex) {
            // a result that cannot be built yields no node
        }
        return null;
    }

    @Override
    public String getConnectorInfo() {
        return "Using Markup Blitz (c) 2023 by Jane Doe.";
    }
}
