package com.dalrovio.morganaxproc3.saxon12_3connector;

import net.sf.saxon.lib.Resource;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;

/**
 * A {@code StandardResource} is a {@code Resource} implementation that
 * encapsulates a single {@code XdmItem}. This class, together with
 * {@code SaxonResourceCollection}, is used to make items available
 * to Saxon as the default collection.
 *
 */
public class StandardResource implements Resource {

    private final XdmItem singleValue;

    /**
     * @param value The {@code XdmItem } that is to be returned when the
     * {@code getItem} method is called.
     */
    public StandardResource(final XdmItem value) {
        singleValue = value;
    }

    @Override
    public String getContentType() {
        // No content type and no resource URI are known for a wrapped item, so both return null.
        return null;
    }

    @Override
    public Item getItem() throws XPathException {
        // Returns the wrapped Saxon item as it is, with no parsing.
        return singleValue.getUnderlyingValue();
    }

    @Override
    public String getResourceURI() {
        return null;
    }
}
