/*
 * A drawer row of type 1 built only through create, which resolves the icon name to a drawable
 * resource id and records whether selecting it retitles the activity.
 */
package com.zenvinix.dpdroidcore.lib.navdrawer;

import android.content.Context;

/**
 * A selectable drawer entry; its icon is a drawable named by the server, or none.
 */
public class NavMenuItem implements NavDrawerItem {
    public static final int ITEM_TYPE = 1;

    private int id;
    private String label;
    private int icon;
    private boolean updateActionBarTitle;

    private NavMenuItem() { }

    public static NavMenuItem create(int id, String label, String icon, boolean updateActionBarTitle, Context context) {
        NavMenuItem item = new NavMenuItem();
        item.id = id;
        item.label = label;
        // getIdentifier returns 0 for a name with no matching drawable, so an unknown name such as
        // "missing_icon" ends with the same 0 as a null or empty one.
        item.icon = (icon == null || icon.isEmpty()) ? 0
                : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        item.updateActionBarTitle = updateActionBarTitle;
        return item;
    }

    @Override public int getId() { return id; }
    @Override public String getLabel() { return label; }
    @Override public int getType() { return ITEM_TYPE; }
    @Override public boolean isEnabled() { return true; }
    public int getIcon() { return icon; }
    public boolean updateActionBarTitle() { return updateActionBarTitle; }
}
