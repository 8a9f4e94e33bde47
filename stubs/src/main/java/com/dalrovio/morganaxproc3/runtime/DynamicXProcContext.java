/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The context a connector runs in: the node model, URI resolution and the message stream.
 */
public class DynamicXProcContext implements SaxSourceResolver, EntityResolver {
    private final NodeModel theNodeModel;

    public DynamicXProcContext(NodeModel nodeModel) {
        theNodeModel = nodeModel;
    }

    public NodeModel getNodeModel() {
        return theNodeModel;
    }

    /**
     * Resolves href against base (or the current directory when there is none).
     */
    private static URI resolve(String href, String base) {
        return (base == null ? new File("").toURI() : URI.create(base)).resolve(href);
    }

    @Override
    public Source resolveSource(String href, String base, MorganaPKG.UriSpaces space) throws IOException {
        URI uri = resolve(href, base);
        return new StreamSource(new XProcFilesystem.ResourceDescriptor(uri).getInputStream(), uri.toString());
    }

    public XProcFilesystem.ResourceDescriptor getResourceDescriptor(String href, Object unused, MorganaPKG.UriSpaces space) throws IOException {
        return new XProcFilesystem.ResourceDescriptor(resolve(href, null));
    }

    /**
     * The host's pipeline properties; here the Java system property of that name.
     */
    public Object getProperty(String name) {
        return System.getProperty(name);
    }

    public PrintStream getMessageStream() {
        return System.err;
    }

    public String getXSLTMessagePrefix() {
        return "[XSLT message] ";
    }

    /**
     * Null: the parser resolves entities itself.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return null;
    }
}
