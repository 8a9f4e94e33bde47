/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

import java.util.List;

/**
 * The empty sequence.
 */
public class EmptySequence extends Sequence {
    public static final EmptySequence EmptySequence = new EmptySequence();

    private EmptySequence() {
        super(List.of());
    }
}
