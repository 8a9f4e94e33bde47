package com.dalrovio.morganaxproc3.saxon12_3connector;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

/**
 * A {@code SaxonResourceCollection} encapsulates an XdmValue and makes the encapsulated
 * items available for the Saxon processor.
 *
 */
public class SaxonResourceCollection implements ResourceCollection {

    /**
     * Each item of this value becomes one resource, in sequence order.
     */
    private final XdmValue theCollection;

    /**
     *
     * @param collection The XdmValue that is to be used as the default collection.
     *
     */
    public SaxonResourceCollection(final XdmValue collection) {
        theCollection = collection;
    }

    @Override
    public String getCollectionURI() {
        // Must match the URI Saxon12_3XQueryExpression registers as default collection and checks in
        // findCollection.
        return "http://www.xml-project/morgana/default-collection";
    }

    @Override
    public Iterator<String> getResourceURIs(final XPathContext xpc) throws XPathException {
        // No resource URIs are reported; the items are reachable only through getResources.
        return new LinkedList<String>().iterator();
    }

    @Override
    public Iterator<? extends Resource> getResources(final XPathContext xpc) throws XPathException {
        // A new list is built on every call, wrapping each item in a StandardResource.
        final List<Resource> result = new LinkedList<>();
        for (final Iterator<XdmItem> iterator = theCollection.iterator();iterator.hasNext();) {
            result.add(new StandardResource(iterator.next()));
        }
        return result.iterator();
    }

    @Override
    public boolean isStable(final XPathContext xpc) {
        // Reported as stable because the wrapped value does not change after construction.
        return true;
    }
}
