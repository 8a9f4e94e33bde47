/*
 * The example host: a short program that does the host XProc processor's part (the host is not in
 * this repository). It creates a connector by class name, as the host does, feeds it files and
 * prints what comes back. Usage:
 *   ixml <connector> <grammar file, or - for none> <input file> [fail]
 *   xslt <connector> <stylesheet> [input ...] [name=value ...] [--static=name=value ...] [--mode=NAME] [--template=NAME] [--version=1|2|3] [--output=URI]
 *   xquery <connector> <query> [input ...] [name=value ...]
 *   function <connector> <stylesheet or query> <name> [argument ...]
 *   info <connector>
 * Names are a local name or {uri}local. It exits with 1 when the job reports an error.
 */
package com.dalrovio.example;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLConnector;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class ExampleHost {
    private static final NodeModel model = new NodeModel();
    private static final DynamicXProcContext context = new DynamicXProcContext(model);

    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[1]);
        Object connector = XSLTConnector.class.isAssignableFrom(type)
                ? type.getConstructor(String[].class, URI.class).newInstance(null, null)
                : type.getConstructor().newInstance();
        List<XProcDocument> inputs = new ArrayList<>();
        Map parameters = Map.EmptyMap;
        Map staticParameters = Map.EmptyMap;
        String mode = null, template = null, output = null, version = "3";
        for (int i = 3; i < args.length && !"function".equals(args[0]); i++) {
            if (args[i].startsWith("--static=")) {
                staticParameters = parameter(staticParameters, args[i].substring(9));
            } else if (args[i].startsWith("--")) {
                String value = args[i].substring(args[i].indexOf('=') + 1);
                mode = args[i].startsWith("--mode=") ? value : mode;
                template = args[i].startsWith("--template=") ? value : template;
                version = args[i].startsWith("--version=") ? value : version;
                output = args[i].startsWith("--output=") ? value : output;
            } else if (args[i].contains("=")) {
                parameters = parameter(parameters, args[i]);
            } else if (!"ixml".equals(args[0])) {
                inputs.add(read(args[i]));
            }
        }
        boolean ok = true;
        switch (args[0]) {
            case "ixml":
                try {
                    String grammar = "-".equals(args[2]) ? null : Files.readString(new File(args[2]).toPath());
                    ModelNode result = ((InvisibleXMLConnector) connector).parse(grammar, Files.readString(new File(args[3]).toPath()),
                            Map.EmptyMap, model, args.length > 4 && "fail".equals(args[4]));
                    System.out.println(result == null ? "(no result)" : xml(result));
                } catch (InvisibleXMLException ex) {
                    System.out.println("error: code " + ex.getCode() + ": " + ex.getMessage());
                    ok = false;
                }
                break;
            case "xslt":
                XSLTConnector.KnownXSLTVersion xsltVersion = XSLTConnector.KnownXSLTVersion.valueOf("XSLT_" + version);
                try {
                    XMLDocument stylesheetDocument = (XMLDocument) read(args[2]);
                    // Without --output, the output base URI is the first input's base URI, else the stylesheet's.
                    XS_AnyURI outputBase = output != null ? XS_AnyURI.makeXS_AnyURI(output)
                            : (XS_AnyURI) (inputs.isEmpty() ? stylesheetDocument : inputs.get(0)).getProperties().get(XProcCompiler.BaseURIKey);
                    XSLTStylesheet stylesheet = ((XSLTConnector) connector).compile(stylesheetDocument, xsltVersion, staticParameters, context,
                            warning -> System.out.println("warning: " + warning));
                    XSLTStylesheet.XSLTResult result = stylesheet.applyTemplates(inputs, inputs.isEmpty() ? null : (ModelNode) inputs.get(0).getRepresentation(),
                            true, xsltVersion, parameters, outputBase,
                            mode == null ? null : new XS_QName(QName.valueOf(mode)), template == null ? null : new XS_QName(QName.valueOf(template)), context, false);
                    ok = result.getError() == null && !result.isUnknownModeError();
                    if (result.isUnknownModeError()) {
                        System.out.println("error: unknown mode " + mode);
                    } else if (!ok) {
                        XSLTException error = result.getError();
                        System.out.println("error: code " + error.getCode() + ", user-terminated " + error.isUserTerminated() + ": " + error.getMessage());
                    }
                    print("result", result.getPrimaryResult());
                    print("secondary result", result.getSecondaryResults());
                } catch (XSLTException ex) {
                    System.out.println("error: code " + ex.getCode() + ": " + ex.getMessage());
                    ok = false;
                }
                break;
            case "xquery":
                try {
                    File query = new File(args[2]);
                    XQueryExpression expression = ((XQueryConnector) connector).compile(Files.readString(query.toPath()), query.toURI(), "3.1", context);
                    ok = expression.evaluate(inputs, parameters, context);
                    if (ok) {
                        print("result", expression.getResults());
                    } else {
                        System.out.println("error: " + expression.getErrorMessages());
                    }
                } catch (XQueryException ex) {
                    System.out.println("error: " + ex.getMessage());
                    ok = false;
                }
                break;
            case "function":
                try {
                    File code = new File(args[2]);
                    List<FunctionDescriptor> functions;
                    XSLTStylesheet stylesheet = null;
                    XQueryExpression expression = null;
                    if (connector instanceof XSLTConnector) {
                        stylesheet = ((XSLTConnector) connector).compile((XMLDocument) read(args[2]), XSLTConnector.KnownXSLTVersion.XSLT_3, Map.EmptyMap, context, null);
                        functions = stylesheet.getFunctionDescriptors();
                    } else {
                        expression = ((XQueryConnector) connector).compile(Files.readString(code.toPath()), code.toURI(), "3.1", context);
                        functions = expression.getFunctionDescriptors();
                    }
                    for (FunctionDescriptor function : functions) {
                        System.out.println("function " + function.getName() + "#" + function.getArity());
                    }
                    List<XdmSequence> arguments = new ArrayList<>();
                    for (int i = 4; i < args.length; i++) {
                        arguments.add(new XS_String(args[i]));
                    }
                    XdmSequence result = stylesheet != null ? stylesheet.callFunction(QName.valueOf(args[3]), arguments, model)
                            : expression.callFunction(QName.valueOf(args[3]), arguments, model);
                    for (XdmItemIterator iter = result.iterator(); iter.hasNext();) {
                        System.out.println(json(iter.next()));
                    }
                } catch (XPathException ex) {
                    System.out.println("error: " + ex.getCode() + ": " + ex.getMessage());
                    ok = false;
                } catch (XQueryException | XSLTException ex) {
                    System.out.println("error: " + ex.getMessage());
                    ok = false;
                }
                break;
            case "info":
                if (connector instanceof XSLTConnector) {
                    System.out.println(((XSLTConnector) connector).getConnectorInfo());
                    System.out.println("licence information: " + ((XSLTConnector) connector).getLicenseInformation());
                } else if (connector instanceof XQueryConnector) {
                    System.out.println(((XQueryConnector) connector).getConnectorInfo());
                } else {
                    System.out.println(((InvisibleXMLConnector) connector).getConnectorInfo());
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + args[0]);
        }
        System.exit(ok ? 0 : 1);
    }

    /**
     * The map plus name=value, keyed by the QName, the value an xs:string.
     */
    private static Map parameter(Map parameters, String nameValue) {
        int pos = nameValue.indexOf('=');
        return parameters.put(new XS_QName(QName.valueOf(nameValue.substring(0, pos))), new XS_String(nameValue.substring(pos + 1)));
    }

    /**
     * An XML document, or a text document for a .txt file.
     */
    private static XProcDocument read(String path) throws Exception {
        URI uri = new File(path).toURI();
        Map properties = new Map(Map.EmptyMap, XProcCompiler.BaseURIKey, new XS_AnyURI(uri));
        if (!path.endsWith(".txt")) {
            return new XMLDocument("application/xml", properties, model.build(null, new InputSource(uri.toString()), null, null, null, false, Map.EmptyMap));
        }
        ModelNodeReceiver receiver = model.newReceiver(new XS_AnyURI(uri), false, new String[0], false);
        receiver.startDocument();
        receiver.characters(Files.readString(new File(path).toPath()));
        receiver.endDocument();
        return XProcDocument.makeXProcDocument("text/plain", properties, receiver.getResult().get(0), null, null);
    }

    private static void print(String label, List<XProcDocument> documents) throws Exception {
        for (XProcDocument document : documents) {
            System.out.println("== " + label + " " + document.getContentType() + " base-uri " + document.getProperties().get(XProcCompiler.BaseURIKey).getStringValue());
            XdmSequence value = document.getRepresentation();
            System.out.println(document instanceof JSONDocument ? json(value)
                    : document instanceof XMLDocument ? xml((ModelNode) value) : value.getStringValue());
        }
    }

    public static String xml(ModelNode node) throws Exception {
        Transformer identity = TransformerFactory.newInstance().newTransformer();
        identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        identity.transform(node.asSource(), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Maps as objects, arrays as arrays, nodes as XML strings, numbers and booleans as they are.
     */
    private static String json(XdmSequence value) throws Exception {
        StringJoiner joiner;
        if (value instanceof Map) {
            joiner = new StringJoiner(", ", "{", "}");
            for (XdmItemIterator keys = ((Map) value).keys().iterator(); keys.hasNext();) {
                XS_AnyAtomicType key = (XS_AnyAtomicType) keys.next();
                joiner.add(quote(key.getStringValue()) + ": " + json(((Map) value).get(key)));
            }
        } else if (value instanceof Array) {
            joiner = new StringJoiner(", ", "[", "]");
            for (long i = 1; i <= ((Array) value).length(); i++) {
                joiner.add(json(((Array) value).getEntry(i)));
            }
        } else if (value instanceof ModelNode) {
            return quote(xml((ModelNode) value));
        } else if (value instanceof XS_AnyAtomicType) {
            String type = ((XS_AnyAtomicType) value).getTypeName().getLocalPart();
            return type.matches("boolean|decimal|double|float|integer") ? value.getStringValue() : quote(value.getStringValue());
        } else if (value.isEmpty()) {
            return "null";
        } else if (value.get(2L) != null) {
            joiner = new StringJoiner(", ", "[", "]");
            for (XdmItemIterator iter = value.iterator(); iter.hasNext();) {
                joiner.add(json(iter.next()));
            }
        } else {
            return json(value.first());
        }
        return joiner.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
