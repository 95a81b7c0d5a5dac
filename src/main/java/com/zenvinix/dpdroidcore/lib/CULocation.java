/*
 * Holds one map location read from XML attributes. A number that fails to parse stops the
 * constructor there, so later fields stay at their default values.
 */
package com.zenvinix.dpdroidcore.lib;

import org.xml.sax.Attributes;

public class CULocation {
	public int type;
	public double lat, lng;
	public String title, snippet, phone;

	public CULocation(Attributes attr){
		try{
			type = Integer.parseInt(attr.getValue("typeId"));
			lat = Double.parseDouble(attr.getValue("Lat"));
			lng = Double.parseDouble(attr.getValue("Lng"));
			title = attr.getValue("Name");
			snippet = attr.getValue("Street");
			phone = attr.getValue("PhoneNum");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
