/*
 * A drawer group heading of type 0 built only through create; isEnabled returns false so it is
 * marked as not selectable, and selectItem never uses it to retitle the activity.
 */
package com.zenvinix.dpdroidcore.lib.navdrawer;

/**
 * A group heading in the drawer; it cannot be selected.
 */
public class NavMenuSection implements NavDrawerItem {
    public static final int SECTION_TYPE = 0;

    private int id;
    private String label;

    private NavMenuSection() { }

    public static NavMenuSection create(int id, String label) {
        NavMenuSection section = new NavMenuSection();
        section.id = id;
        section.label = label;
        return section;
    }

    @Override public int getId() { return id; }
    @Override public String getLabel() { return label; }
    @Override public int getType() { return SECTION_TYPE; }
    @Override public boolean isEnabled() { return false; }
}
