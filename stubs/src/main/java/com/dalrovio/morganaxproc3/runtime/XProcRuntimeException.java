/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.runtime;

public class XProcRuntimeException extends Exception {
}
