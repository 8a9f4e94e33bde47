/*
 * Accumulates Saxon diagnostics as newline-separated "Type: message and location" lines that
 * toString returns, for example "Warning: ...". Warnings are also forwarded immediately to an
 * optional WarningReceiver, and errors and fatal errors are only recorded.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxproc3.connectors.WarningReceiver;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener for Saxon.
 *
 */
public class SaxonErrorListener implements ErrorListener {

    private final StringBuilder errors = new StringBuilder();
    /**
     * May be null, in which case warnings are only recorded.
     */
    private final WarningReceiver theWarningReceiver;
    
    public SaxonErrorListener() {
        this(null);
    }
    
    public SaxonErrorListener(WarningReceiver warningReceiver) {
        theWarningReceiver = warningReceiver;
    }
    
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        append("Warning", exception);
        if (theWarningReceiver != null) {
            theWarningReceiver.receiveWarning(exception.getMessageAndLocation());
        }
    }

    @Override
    public void error(TransformerException exception) throws TransformerException {
        append("Error", exception);
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        append("Fatal error", exception);
    }

    /**
     * Inserts a newline before every entry except the first, so the text has no leading or
     * trailing separator.
     */
    private void append(String type, TransformerException ex) {
        if (errors.length() != 0) {
            errors.append("\n");
        }
        errors.append(type + ": " + ex.getMessageAndLocation());
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
