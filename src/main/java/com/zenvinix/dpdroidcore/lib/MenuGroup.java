/*
 * Holds one menu group read from an XML element's attributes, with its id, order, key, label and
 * tooltip.
 */
package com.zenvinix.dpdroidcore.lib;

import org.xml.sax.Attributes;

public class MenuGroup {
	public int groupId;
	public int ordinal;
	public String keyInCode,displayText, toolTip;
    public MenuGroup(Attributes attributes) {

		try{
			// Parsing stops at the first missing or non-numeric number; fields set before it keep
			// their values and the rest stay null or 0.
			groupId = Integer.parseInt(attributes.getValue("pkGroupId"));
			keyInCode = attributes.getValue("KeyInCode");
			displayText = attributes.getValue("DisplayText");
			ordinal = Integer.parseInt(attributes.getValue("Ordinal"));
			toolTip =  attributes.getValue("ToolTip");
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
}
