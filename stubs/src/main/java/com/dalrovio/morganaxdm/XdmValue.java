/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

/**
 * Any XDM value.
 */
public interface XdmValue {
    XdmSequence concat(XdmSequence other);
}
