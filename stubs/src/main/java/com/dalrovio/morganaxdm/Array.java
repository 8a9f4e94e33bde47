/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of sequences. Positions are 1-based.
 */
public class Array implements XdmItem {
    private final List<XdmSequence> theMembers;

    public Array(List<XdmSequence> members) {
        theMembers = new ArrayList<>(members);
    }

    public long length() {
        return theMembers.size();
    }

    public XdmSequence getEntry(long position) {
        return theMembers.get((int) position - 1);
    }

    @Override
    public String getStringValue() {
        throw new UnsupportedOperationException("An array has no string value.");
    }
}
