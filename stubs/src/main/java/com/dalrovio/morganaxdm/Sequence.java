/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A general sequence of items.
 */
public class Sequence implements XdmSequence {
    private final List<XdmItem> items;

    public Sequence(List<XdmItem> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public XdmItemIterator iterator() {
        Iterator<XdmItem> iter = items.iterator();
        return new XdmItemIterator() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public XdmItem next() {
                return iter.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public XdmItem first() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public XdmItem get(long position) {
        return position < 1 || position > items.size() ? null : items.get((int) position - 1);
    }

    @Override
    public String getStringValue() {
        return items.stream().map(XdmItem::getStringValue).collect(Collectors.joining(" "));
    }
}
