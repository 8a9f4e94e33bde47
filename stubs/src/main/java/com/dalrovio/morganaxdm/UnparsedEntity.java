/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxdm;

/**
 * An unparsed entity declared in a document's DTD.
 */
public class UnparsedEntity implements XdmItem {
    private final String theName;
    private final String theSystemId;

    public UnparsedEntity(String name, String systemId) {
        theName = name;
        theSystemId = systemId;
    }

    public String getName() {
        return theName;
    }

    public String getSystemId() {
        return theSystemId;
    }

    @Override
    public String getStringValue() {
        return theSystemId;
    }
}
