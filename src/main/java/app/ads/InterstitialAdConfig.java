/*
 * Parses a JSON interstitial-ad config into ad units keyed by ad id and into walls, each pairing a
 * list of wall ids with the ad ids shown on them, then picks an ad for a wall id. The constructor
 * must finish before pickAdForWall is called, since it fills the maps that the picker reads.
 * Picking relies on per-ad show times kept in the "interstitial" preferences. It records the
 * pick's show time there and its end date in "ad_expire".
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.api.BaseResponse;
import app.api.HotspotLink;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdConfig extends BaseResponse {

	/**
	 * Schedule fields stay as the raw JSON strings; intervalMinutes and viewSeconds become "0"
	 * when their keys are absent.
	 */
	public class AdUnit {
		public int imageHeight;
		public int imageWidth;
		public String adId;
		
		public String adType;
		public String url;
		public String localPath = "";
		public float scale = 1f;
		public ArrayList<HotspotLink> links;
		
		public String campaignId;
		public String intervalMinutes;
		public String viewSeconds;
		public String endInterval;
		public String endDate;
	}
	
	public String localDir;
	public String configName;
	
	/**
	 * Only units whose aty is not "2" are stored; a later unit with the same aid replaces an
	 * earlier one.
	 */
	public HashMap<String, AdUnit> adUnits = new HashMap<String, AdUnit>();
	
	/**
	 * Both wall arrays are keyed by the wall's position in the "wal" array, so index i in each
	 * refers to the same wall.
	 */
	public SparseArray<ArrayList<String>> wallIds;
	public SparseArray<ArrayList<String>> wallAdIds;
	public SparseIntArray wallCounters;
	
	public InterstitialAdConfig(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		
		// A missing "adj" or "wal" array throws JSONException and aborts construction.
		JSONArray ads = o.getJSONArray("adj");
		
		for (int i=0; i<ads.length(); i++) {
			AdUnit u = new AdUnit();
			u.links = new ArrayList<HotspotLink>();
			
			JSONObject ad = ads.getJSONObject(i);
			
			u.adId = ad.getString("aid");
			u.campaignId = ad.getString("cid");

			u.endInterval = ad.getString("edi");
			ad.getString("sdt");
			u.endDate = ad.getString("edt");
			if (ad.has("int")) {
				u.intervalMinutes = ad.getString("int");
			} else {
				u.intervalMinutes = "0";
			}
			if (ad.has("vs")) {
				u.viewSeconds = ad.getString("vs");
			} else {
				u.viewSeconds = "0";
			}
			u.adType = ad.getString("aty");
			
			// Type "2" ads are never stored, so the wall filter below drops them too.
			if (!u.adType.equals("2")) {
				u.url = ad.getString("url");
				
				if (ad.has("lnk")) {
					JSONArray links = ad.getJSONArray("lnk");
					
					for (int j=0; j<links.length(); j++) {
						HotspotLink l = new HotspotLink();
						
						JSONObject link = links.getJSONObject(j);
						
						l.linkId = link.getString("lid");
						l.type = link.getString("lty");
						
						// A missing or non-numeric x, y, w or h counts as 0; width and height are
						// added to left and top, e.g. x "10" and w "30" give left 10 and right 40,
						// while a bad w gives right 10.
						int left;
						try { left = Integer.parseInt(link.getString("x")); } catch (Exception e) { left = 0; }

						int top;
						try { top = Integer.parseInt(link.getString("y")); } catch (Exception e) { top = 0; }
						
						int right;
						try { right = left + Integer.parseInt(link.getString("w")); } catch (Exception e) { right = left + 0; }
						int bottom;
						try { bottom = top + Integer.parseInt(link.getString("h")); } catch (Exception e) { bottom = top + 0; }
						
						l.bounds = new Rect(left, top, right, bottom);
						
						// When pm is absent or JSON null, parameters stays as HotspotLink leaves
						// it.
						if (link.has("pm") && !link.isNull("pm")) {
							JSONArray parameters = link.getJSONArray("pm");
							
							l.parameters = new String[parameters.length()];
							
							for (int k=0; k<parameters.length(); k++) {
								l.parameters[k] = parameters.getString(k);
							}
						}
						
						JSONObject design = link.getJSONObject("bri");
						
						// A link is bordered unless bty is present and equals "0".
						l.isBordered = !design.has("bty") || !design.getString("bty").equals("0");
						
						l.color = design.getString("col");
						
						// A non-numeric sec throws NumberFormatException, which escapes the
						// constructor.
						l.section = Integer.parseInt(design.getString("sec"));
						
						u.links.add(l);
					}
				}

				adUnits.put(u.adId, u);
			}
		}
		
		JSONArray walls = o.getJSONArray("wal");
		
		wallIds = new SparseArray<ArrayList<String>>();
		wallAdIds = new SparseArray<ArrayList<String>>();
		wallCounters = new SparseIntArray();
		
		for (int i=0; i<walls.length(); i++) {
			JSONObject wall = walls.getJSONObject(i);
			
			JSONArray wids = wall.getJSONArray("wid");
			JSONArray aids = wall.getJSONArray("aid");
			
			ArrayList<String> ids = new ArrayList<String>();
			for (int j=0; j<wids.length(); j++) {
				ids.add(wids.getString(j));
			}
			wallIds.put(i, ids);
			
			ArrayList<String> adIds = new ArrayList<String>();
			for (int j=0; j<aids.length(); j++) {
				// Ad ids without a parsed unit are dropped, so pickAdForWall can look up every
				// listed id.
				if (adUnits.containsKey(aids.getString(j))) {
					adIds.add(aids.getString(j));
				}
			}
			wallAdIds.put(i, adIds);
			
			wallCounters.put(i, 0);
		}
	}
	
	// Picks the least recently shown ad of the wall containing the given id whose interval has
	// passed, then stores its show time and expiry date in the preferences.
	public AdUnit pickAdForWall(Context c, String wid) {
		int matching_wall_index = -1;

		// The first wall whose id list contains wid wins; later walls with the same id are
		// ignored.
		for (int i=0; i<wallIds.size(); i++) {
			ArrayList<String> ids = wallIds.get(i);

			if (ids != null && ids.contains(wid)) {
				matching_wall_index = i;
				break;
			}
		}
		
		if (matching_wall_index == -1) {
			return null;
		}
		
		ArrayList<String> ads = wallAdIds.get(matching_wall_index);
		
		if (ads == null || ads.size() == 0) {
			return null;
		}
		
		SharedPreferences adsPrefs = c.getSharedPreferences("interstitial", Context.MODE_PRIVATE);
		
		long date = -1;
		String pickedAdId = null;
		
		for (int i=0; i<ads.size(); i++) {
			// Minutes become milliseconds, e.g. "5" gives 300000; a non-numeric value throws
			// NumberFormatException.
			long interval = Long.parseLong(adUnits.get(ads.get(i)).intervalMinutes) * 60 * 1000;
			long now = System.currentTimeMillis();
			
			// Defaults to 0 for an ad never shown, so it qualifies as soon as the current time
			// exceeds its interval.
			long date2 = adsPrefs.getLong(ads.get(i), 0);
			
			// Among ads whose interval has passed, the smallest stored time wins; a date of -1
			// marks that none is picked yet. The comparison is strict, so on ties the earlier ad
			// in the list is kept, e.g. two never-shown ads pick the first.
			if (now > date2 + interval) {
				if (date == -1 || date > date2) {
					date = date2;
					pickedAdId = ads.get(i);
				}
			}
		}
		
		if (pickedAdId == null) {
			return null;
		}
		
		AdUnit adUnit = adUnits.get(pickedAdId);
		
		// Storing the current time sends this ad behind the others on later calls.
		adsPrefs.edit().putLong(pickedAdId, System.currentTimeMillis()).commit();
		
		// endDate must match this pattern and is read in the device's default time zone.
		SimpleDateFormat datelocalFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		SharedPreferences adsExpirePrefs = c.getSharedPreferences("ad_expire", Context.MODE_PRIVATE);
		
		try {
			Date u = datelocalFormat.parse(adUnit.endDate);
			
			adsExpirePrefs.edit().putLong(pickedAdId, u.getTime()).commit();
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparseable end date stores 0 as the expiry.
			adsExpirePrefs.edit().putLong(pickedAdId, 0).commit();
		}
		
		return adUnit;
	}

}
