/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

public interface XdmItemIterator {
    boolean hasNext();

    XdmItem next();
}
