/*
 * Holder for one hotspot link, filled by EditionDetail.parseEntries from "lnk".
 */
package app.api;

import android.graphics.Rect;

public class HotspotLink {
	
	public String linkId;
	public String type;
	
	public Rect bounds;
	
	public String[] parameters;
	
	public boolean isBordered;
	public String color;
	public int section;

}
