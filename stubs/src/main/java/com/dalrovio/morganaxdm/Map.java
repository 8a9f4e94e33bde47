/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An immutable, insertion-ordered map from atomic keys to sequences.
 */
public class Map implements XdmItem {
    public static final Map EmptyMap = new Map();

    private final LinkedHashMap<XS_AnyAtomicType, XdmSequence> theEntries = new LinkedHashMap<>();

    private Map() {
    }

    /**
     * The base map plus one entry; an equal key is replaced.
     */
    public Map(Map base, XS_AnyAtomicType key, XdmSequence value) {
        theEntries.putAll(base.theEntries);
        theEntries.put(key, value);
    }

    public XdmSequence keys() {
        return new Sequence(new ArrayList<>(theEntries.keySet()));
    }

    /**
     * The empty sequence when the key is absent.
     */
    public XdmSequence get(XS_AnyAtomicType key) {
        return theEntries.getOrDefault(key, EmptySequence.EmptySequence);
    }

    public boolean contains(XS_AnyAtomicType key) {
        return theEntries.containsKey(key);
    }

    public Map put(XS_AnyAtomicType key, XdmSequence value) {
        return new Map(this, key, value);
    }

    public long length() {
        return theEntries.size();
    }

    @Override
    public String getStringValue() {
        throw new UnsupportedOperationException("A map has no string value.");
    }
}
