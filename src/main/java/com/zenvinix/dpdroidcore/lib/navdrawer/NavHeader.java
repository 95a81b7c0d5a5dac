/*
 * A drawer row of type 2 built only through create; isEnabled always returns false, so it is
 * marked as not selectable.
 */
package com.zenvinix.dpdroidcore.lib.navdrawer;

/**
 * The drawer's top row, showing the member's name; it cannot be selected.
 */
public class NavHeader implements NavDrawerItem {
    public static final int HEADER_TYPE = 2;

    private int id;
    private String label;

    /**
     * The private constructor leaves create as the only way to build one.
     */
    private NavHeader() { }

    public static NavHeader create(int id, String label) {
        NavHeader header = new NavHeader();
        header.id = id;
        header.label = label;
        return header;
    }

    @Override public int getId() { return id; }
    @Override public String getLabel() { return label; }
    @Override public int getType() { return HEADER_TYPE; }
    @Override public boolean isEnabled() { return false; }
}
