/*
 * Collects every diagnostic Saxon reports while compiling into one newline-separated text,
 * returned by toString, and forwards warnings to an optional WarningReceiver.
 */
package com.dalrovio.morganaxproc3.saxon99connector;

import com.dalrovio.morganaxproc3.connectors.WarningReceiver;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * a {@code SaxonErrorListener} collects warnings, errors and fatal errors created in the 
 * Saxon system when compiling a stylesheet 
 * 
 * 
 */
public class SaxonErrorListener implements ErrorListener {
    private final StringBuilder errors = new StringBuilder();
    
    private final WarningReceiver theWarningReceiver;

    public SaxonErrorListener() {
        this(null);
    }
    
    public SaxonErrorListener(WarningReceiver warningReceiver) {
        theWarningReceiver = warningReceiver;
    }
    
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        // Warnings are recorded in the text and are also forwarded when a receiver is present.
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
     * Each entry reads as the type, a colon and the message with location, e.g. "Error: " followed
     * by the details; a newline goes only between entries, so an empty listener yields an empty
     * string.
     */
    private void append(final String type, final TransformerException ex) {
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
