/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3;

public class XProcEngine {
    public static void writeMessage(String message) {
        System.err.println(message);
    }
}
