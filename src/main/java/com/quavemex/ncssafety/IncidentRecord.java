/*
 * Holds one incident as returned by the server, with public fields filled once by the constructor,
 * and maps its status code to a row background color. It implements Serializable so a whole record
 * can travel in an Intent extra from the list screen to the report screen.
 */
package com.quavemex.ncssafety;

import android.graphics.Color;

import java.io.Serializable;

public class IncidentRecord implements Serializable{

	public int id;
	public int location;
	public String created;
	public String description;
	public String incidentdate;
	public String locationaddress;
	public String locationgps;
	public int onduty;
	public String reportedby;
	public String reportedon;
	/**
	 * status drives getBGColor, while statusname is the display text shown next to it.
	 */
	public int status;
	public String statusname;
	public int type;
	public String typename;
	/**
	 * photo1 to photo6 keep the strings from the server keys of the same names.
	 */
	public String photo1;
	public String photo2;
	public String photo3;
	public String photo4;
	public String photo5;
	public String photo6;
	
	// Incident Record Class constructor
	public IncidentRecord(int id,int location,String created,String description,String incidentdate,
			String locationaddress, String locationgps,int onduty,String reportedby,String reportedon,
			int status,String statusname,int type,String typename,String photo1,String photo2,
			String photo3,String photo4,String photo5,String photo6) {
		this.id = id;
		this.location = location;
		this.created = created;
		this.description = description;
		this.incidentdate = incidentdate;
		this.locationaddress = locationaddress;
		this.locationgps = locationgps;
		this.onduty = onduty;
		this.reportedby = reportedby;
		this.reportedon = reportedon;
		this.status = status;
		this.statusname = statusname;
		this.type = type;
		this.typename = typename;
		this.photo1 = photo1;
		this.photo2 = photo2;
		this.photo3 = photo3;
		this.photo4 = photo4;
		this.photo5 = photo5;
		this.photo6 = photo6;
		

	}
	
	/**
	 * Returns a packed ARGB int ready for setBackgroundColor; statuses 2 and 3 share one red
	 * value. Example: status 4 gives the green, and status 0 keeps the white default.
	 */
	public int getBGColor() {
		int bgColor = Color.WHITE;
		
		// Set background color based on status
		// status = 2 or 3 -> red
		// status = 4 -> green
		// any other status -> white
		
		switch (this.status){
		case 2:
			bgColor = Color.parseColor("#f82319");
			break;
		case 3:
			bgColor = Color.parseColor("#f82319");
			break;
		case 4:
			bgColor = Color.parseColor("#5cbf03");
			break;
		}
		return bgColor;
	}

}
