/*
 * Builds one menu item from the attributes of an XML element. A failed number parse stops the
 * remaining assignments, so the later fields keep their default values, including approved as
 * false.
 */
package com.zenvinix.dpdroidcore.lib;

import org.xml.sax.Attributes;

public class CUIMenuItem {
	public int itemId, groupId, ordinal;
	public String keyInCode, displayText, toolTip, tag;
	public boolean approved;

	public CUIMenuItem(Attributes attr){
		try{
			itemId = Integer.parseInt(attr.getValue("pkItemId"));
			groupId = Integer.parseInt(attr.getValue("fkGroupId"));
			keyInCode = attr.getValue("KeyInCode");
			displayText = attr.getValue("DisplayText");
			ordinal = Integer.parseInt(attr.getValue("Ordinal"));
			toolTip = attr.getValue("ToolTip");
			tag = attr.getValue("Tag");

			approved = true;								//approve by default
			// With a non-empty tag and third-party prompting on, only tags starting with "{uri}"
			// are approved.
			if(tag.length()>0 && Useful.promptForThirdPartySite){
				approved = tag.startsWith("{uri}");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
