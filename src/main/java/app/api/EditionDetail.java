/*
 * Parses the "cdj" object of an edition payload into metadata fields plus two lists of PageEntry:
 * sections from "isj" and items built from "zej" entries followed by "pdj" pages. parseEntries
 * turns each JSON page into a PageEntry with hotspot links, ad widget rectangles and up to three
 * image resolutions, whose tiles are reordered into column order. It reads the baseUrl field to
 * build tile URLs, so baseUrl must be set first, as the constructor does. hasExtraItems records
 * that "zej" was non-empty, and skipFirstPending removes the first item once and clears the flag.
 */
package app.api;

import android.graphics.Rect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditionDetail extends BaseResponse {

	public String categoryCode;
	public String magazineCode, magazineName;
	public String contentId, contentName;
	public String date, endDate;
	public String version;
	public String bundleId;
	public String baseUrl, copyright, articleIndexUrl;
	/**
	 * True only when "rop" is the string "2"; "rop" is required.
	 */
	public boolean isRestricted;
	public boolean hasExtraItems = false;
	/**
	 * False only when "sinpg" is present and equals "1".
	 */
	public boolean paged = true;
	
	public ArrayList<PageEntry> items;
	public ArrayList<PageEntry> sections;
	
	/**
	 * Starts as a copy of date.
	 */
	public String displayDate;
	
	public class ImageResource {
		public String url, md5Hash, fileName;
		public int width, height;
	}
	
	/**
	 * level picks the resolution slot (0 low, 1 mid, 2 high); divisions is the tile count of a
	 * square grid.
	 */
	public class ImageVariant {
		public int level, divisions;
		public int width, height;
		public ArrayList<ImageResource> variants;
	}
	
	public class ImageSet {
		/**
		 * Each slot starts as an empty ImageVariant whose variants list is null until an "img"
		 * entry of that level fills it.
		 */
		public ImageVariant lowRes, midRes, highRes;
	}
	
	public class AdWidget {
		public String widgetId;
		public Rect bounds;
	}
	
	public class PageEntry {
		public String pageId, kindId;
		public String pageType, title;
		public boolean isPaid, isInteractive;
	
		public ArrayList<HotspotLink> links;
		public ArrayList<AdWidget> widgets;
		
		public ImageSet images;
	}

	//constructor
	public EditionDetail(String payload, String cipherKey, String cipherIv) throws JSONException {
		super();
		JSONObject data = new JSONObject(payload).getJSONObject("cdj");
		
		if(data.has("ccd")) {
			categoryCode = data.getString("ccd");
		} else {
			categoryCode = "";
		}
		
		if(data.has("cnm")) {
			data.getString("cnm");
		} 
		
		magazineCode = data.getString("mcd");
		magazineName = data.getString("mnm");
		contentId = data.getString("cid");
		contentName = data.getString("con");
		date = data.getString("dt");
		data.getString("sdt");
		endDate = data.getString("edt");
		version = data.getString("ver");
		bundleId = data.getString("bnd");
		baseUrl = data.getString("burl");
		
		if(data.has("cpr")) {
			copyright = data.getString("cpr");
		} else {
			copyright = "";
		}

		if(data.has("kju")) {
			articleIndexUrl = data.getString("kju");
		} else {
			articleIndexUrl = "";
		}
		
		String restricted = data.getString("rop");
		if(restricted.equals("2")) {
			isRestricted = true;
		} else {
			isRestricted = false;
		}
		
		//parse sections first
		JSONArray sectionData = data.getJSONArray("isj");
		// Sections go through the same parser as pages, so they need the same required keys.
		sections = parseEntries(sectionData);

		//extra items placed before the pages
		JSONArray hiddenItems = data.getJSONArray("zej");
		// The flag only records that "zej" had entries; skipFirstPending removes a single item
		// whatever their count.
		if(hiddenItems.length() != 0) {
			hasExtraItems = true;
		}
		
		//set the paged option
		if(data.has("sinpg") && data.getString("sinpg").equals("1")) {
			paged = false;
		} else {
			paged = true;
		}
		
		//all pages
		JSONArray pageData = data.getJSONArray("pdj");
		
		//extra items first, then the pages
		ArrayList<PageEntry> normalItems = parseEntries(hiddenItems);
		// Extra entries come first in items, e.g. one "zej" entry and three pages give four items
		// with the extra at index 0.
		normalItems.addAll(parseEntries(pageData));

		items = normalItems;

		displayDate = date;
	}
	
	//parse all of the page entries
	public final ArrayList<PageEntry> parseEntries(JSONArray pageData) throws JSONException {
		ArrayList<PageEntry> output = new ArrayList<PageEntry>();
		//parse all pages
		for(int i=0; i<pageData.length(); i++) {
			//new page
			PageEntry currentPage = new PageEntry();
			
			JSONObject pageEntry = pageData.getJSONObject(i);
			//standard index data
			currentPage.pageId = pageEntry.getString("pid");
			currentPage.kindId = pageEntry.getString("kid");
			currentPage.pageType = pageEntry.getString("pty");
			// Title defaults to an empty string when "tle" is absent.
			currentPage.title = "";
			
			//index display data
			if(pageEntry.has("tle")) {
				currentPage.title = pageEntry.getString("tle");
			}

			if(pageEntry.has("tp1")) {
				pageEntry.getString("tp1");
			}

			if(pageEntry.has("tp2")) {
				pageEntry.getString("tp2");
			}
			
			//is this a paid item?
			String pay = "0";
			if(pageEntry.has("pay")) {
				pay = pageEntry.getString("pay");
			}
			// Only "1" marks an entry as paid; a missing "pay" counts as "0".
			if(pay.equals("1")) {
				currentPage.isPaid = true;
			} else {
				currentPage.isPaid = false;
			}
		
			//interactive item?
			String kkn = "0";
			if(pageEntry.has("kkn")) {
				kkn = pageEntry.getString("kkn");
			}
			// Only "1" marks an entry as interactive; a missing "kkn" counts as "0".
			if(kkn.equals("1")) {
				currentPage.isInteractive = true;
			} else {
				currentPage.isInteractive = false;
			}
		
			//interactive hotspot links
			if(pageEntry.has("lnk")) {
				JSONArray links = pageEntry.getJSONArray("lnk");
				ArrayList<HotspotLink> finalLinks = new ArrayList<HotspotLink>();
				//add each link in turn
				for(int j=0; j<links.length(); j++) {
					HotspotLink newLink = new HotspotLink();
					JSONObject link = links.getJSONObject(j);
					
					//link particulars
					newLink.linkId = link.getString("lid");
					//link type
					newLink.type = link.getString("lty");
					
					// Links with an empty type are left out of the list, and their "pm" and "bri"
					// are never read.
					if(!newLink.type.equals("")) {
						int x = 0;
						try {
							// Each coordinate falls back on failure: a missing or non-integer x or
							// y becomes 0, and a bad w or h gives zero size, e.g. x "5" and w
							// "abc" give x2 5. Integer.parseInt also rejects "10.5", unlike the
							// float parsing used for widgets.
							x = Integer.parseInt(link.getString("x"));
						} catch(Exception e) {}
						int y = 0;
						try {
							y = Integer.parseInt(link.getString("y"));
						} catch(Exception e) {}
						int x2 = x;
						try {
							x2 = x + Integer.parseInt(link.getString("w"));
						} catch(Exception e) {}
						int y2 = y;
						try {
							y2 = y + Integer.parseInt(link.getString("h"));
						} catch(Exception e) {}
						
						// Rect takes left, top, right, bottom, so width and height are added to
						// the origin first.
						newLink.bounds = new Rect(x, y, x2, y2);
		
						//link parameters
						JSONArray parms = link.getJSONArray("pm");
						newLink.parameters = new String[parms.length()];
						for(int k=0; k<parms.length(); k++) {
							newLink.parameters[k] = parms.getString(k);
						}
						
						//hotspot highlighting/overlay data
						JSONObject bright = link.getJSONObject("bri");
						// Links are bordered unless "bty" is present and equals "0".
						String bordered = "1";
						if(bright.has("bty")) {
							bordered = bright.getString("bty");
						}
						if(bordered.equals("0")) {
							newLink.isBordered = false;
						} else {
							newLink.isBordered = true;
						}
		
						newLink.color = bright.getString("col");
						// "sec" must be an integer string; a NumberFormatException here is not
						// caught by this method.
						newLink.section = Integer.parseInt(bright.getString("sec"));
						
						//append link to final
						finalLinks.add(newLink);
					}
					
				}
				
				//set final array of links
				currentPage.links = finalLinks;
			} else {
				currentPage.links = new ArrayList<HotspotLink>();
			}
			
			//ad / widget locations
			JSONArray widgets = pageEntry.getJSONArray("adw");
			ArrayList<AdWidget> finalWidgets = new ArrayList<AdWidget>();
			//parse the ad widgets
			for(int l=0; l<widgets.length(); l++) {
				AdWidget single = new AdWidget();
				
				JSONObject current = widgets.getJSONObject(l);
				single.widgetId = current.getString("wid");
				
				// Float values are truncated toward zero, with width and height truncated
				// separately from the origin.
				int x = (int)Float.parseFloat(current.getString("x"));
				int y = (int)Float.parseFloat(current.getString("y"));
				int x2 = x + (int)Float.parseFloat(current.getString("w"));
				int y2 = y + (int)Float.parseFloat(current.getString("h"));
				
				single.bounds = new Rect(x, y, x2, y2);
				
				finalWidgets.add(single);
			}
			
			currentPage.widgets = finalWidgets;
			
			//image resources
			JSONArray imageData = pageEntry.getJSONArray("img");
			// Presetting all three slots means images.lowRes, midRes and highRes are never null,
			// even when "img" is empty.
			ImageSet finalVars = new ImageSet();
			finalVars.lowRes = new ImageVariant();
			finalVars.midRes = new ImageVariant();
			finalVars.highRes = new ImageVariant();
			
			//iterate over each resolution variant
			for(int m=0; m<imageData.length(); m++) {
				ImageVariant singleVar = new ImageVariant();
			
				JSONObject imageVariant = imageData.getJSONObject(m);
				singleVar.level = Integer.parseInt(imageVariant.getString("lv"));
				singleVar.divisions = Integer.parseInt(imageVariant.getString("div"));
				singleVar.width = Integer.parseInt(imageVariant.getString("w"));
				singleVar.height = Integer.parseInt(imageVariant.getString("h"));
				singleVar.variants = new ArrayList<ImageResource>();
			
				ArrayList<EditionDetail.ImageResource> tempVars = new ArrayList<EditionDetail.ImageResource>();
			
				//parse each actual tiled address
				JSONArray fullVars = imageVariant.getJSONArray("par");
				for(int n=0; n<fullVars.length(); n++) {
					JSONObject imageRef = fullVars.getJSONObject(n);
					EditionDetail.ImageResource resource = new EditionDetail.ImageResource();
			
					// The tile URL is baseUrl joined directly to the relative "url", and fileName
					// is its last path segment.
					resource.url = baseUrl + imageRef.getString("url");
					resource.md5Hash = imageRef.getString("md5");
					resource.width = Integer.parseInt(imageRef.getString("w"));
					resource.height = Integer.parseInt(imageRef.getString("h"));
			
					resource.fileName = resource.url.split("/")[resource.url.split("/").length-1];
			
					//collect the tile
					tempVars.add(resource);
				}
			
				//reorder the tiles column by column
				
				int side = (int)Math.sqrt(singleVar.divisions);
				for(int c=0; c<side; c++) {
					for(int r=0; r<side; r++) {
						// Tiles are read with a row stride of the grid's side. With divisions 16,
						// column 0 takes tiles 0, 4, 8 and 12, then column 1 takes 1, 5, 9 and 13.
						singleVar.variants.add(tempVars.get(c+(r*side)));
					}
				}
				
				//set the complete variants in the right spots for the pages
				switch(singleVar.level) {
					case 0:
						finalVars.lowRes = singleVar;
						break;
					case 1:
						finalVars.midRes = singleVar;
						break;
					case 2:
						finalVars.highRes = singleVar;
						break;
				}
			}
			
			//add to the page
			currentPage.images = finalVars;
			
			output.add(currentPage);
		}
		
		//all done!
		return output;
	}
	
	//remove the first item once when extra items were placed before the pages
	public void skipFirstPending() {
		if(hasExtraItems) {
			if(items != null && items.size() > 0) {
				items.remove(0);
			}
			
			hasExtraItems = false;
		}
	}

}
