/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

/**
 * An item, which is also the sequence of itself.
 */
public interface XdmItem extends XdmSequence {
    @Override
    default XdmItemIterator iterator() {
        return new Sequence(java.util.List.of(this)).iterator();
    }

    @Override
    default boolean isEmpty() {
        return false;
    }

    @Override
    default XdmItem first() {
        return this;
    }

    @Override
    default XdmItem get(long position) {
        return position == 1 ? this : null;
    }
}
