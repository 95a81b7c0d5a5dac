/*
 * Holds one setting read from the SettingName, SettingValue and Description attributes of a SAX
 * element; an absent attribute leaves its field null.
 */
package com.zenvinix.dpdroidcore.lib;

import org.xml.sax.Attributes;

public class Setting {
    public String settingName;
    public String settingValue;
    public String description;

    public Setting(Attributes attributes)
    {
        try {
            settingName = attributes.getValue("SettingName");
            settingValue = attributes.getValue("SettingValue");
            description = attributes.getValue("Description");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
