package com.zenvinix.dpdroidcore.lib.navdrawer;

/**
 * One row of the navigation drawer. getType() is 1 for a menu item, 0 for a section and 2 for the
 * header, as NavDrawerAdapter expects.
 */
public interface NavDrawerItem {
    int getId();
    String getLabel();
    int getType();
    boolean isEnabled();
}
