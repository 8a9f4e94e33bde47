/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

/**
 * An immutable sequence of items. Positions are 1-based.
 */
public interface XdmSequence extends XdmValue {
    XdmItemIterator iterator();

    boolean isEmpty();

    XdmItem first();

    XdmItem get(long position);

    /**
     * The items' string values joined by one space.
     */
    String getStringValue();

    @Override
    default XdmSequence concat(XdmSequence other) {
        java.util.List<XdmItem> items = new java.util.ArrayList<>();
        for (XdmSequence part : new XdmSequence[]{this, other}) {
            for (XdmItemIterator iter = part.iterator(); iter.hasNext();) {
                items.add(iter.next());
            }
        }
        return new Sequence(items);
    }
}
