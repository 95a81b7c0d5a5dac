package com.zenvinix.dpdroidcore.lib;

/**
 * The disclosure a browser page asks the member to accept. Bundles carry the ordinal;
 * getValue() is the type number the service's Disclosure.aspx takes.
 */
public enum DisclosureType {
    DISCLOSURETYPE_None(0),
    DISCLOSURETYPE_RDC(1),
    DISCLOSURETYPE_TOS(2);

    private final int value;

    DisclosureType(int value) { this.value = value; }

    public int getValue() { return value; }
}
