/*
 * Parses a content list reply into groups of items, where each group's contentdata array gives its
 * items in order. servertime must be numeric and resultstatus present; groups is always non-null
 * but is filled only when resultstatus is "1" and contents exists. Several keys are read and their
 * values discarded, which still makes them required: a missing one throws JSONException and aborts
 * the whole parse.
 */
package app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentListResponse extends BaseResponse {
	
	public String resultStatus;
	public ArrayList<ContentGroup> groups;
	
	public static class ContentGroup {
		public ArrayList<ContentItem> items;
	}
	
	public static class ContentItem {
		
		public String mediaCode;
		public String contentName;
		public String contentDate;
		public String contentVersion;
		public String imageUrl;
		public String jsonUrl;
		public String sdJsonUrl;
		public boolean isPaid;
		
		public ContentItem() {
			
		}
	}
    
    public ContentListResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);

		Long.parseLong(json.getString("servertime"));
		
		this.resultStatus = json.getString("resultstatus");
		ContentItem item;
		ContentGroup g;
		
		this.groups = new ArrayList<ContentGroup>();
		JSONObject j = null;
		JSONArray a = null;
		JSONArray c = null;
		
		if(this.resultStatus.equals("1")) {
			json.getString("reqtoken");
			if(json.has("viewtype")) {
				json.getString("viewtype");
			}
			
			if(json.has("contents")) {
				a = json.getJSONArray("contents");
				for(int i=0;i<a.length();i++) {
					g = new ContentGroup();
					g.items = new ArrayList<ContentItem>();
					
					j = a.getJSONObject(i);
					if(j.has("groupname")) {
						j.getString("groupname");
					}
					
					// contentdata is required in every group; j is then reused for the items, so
					// the group object is no longer referenced after this line.
					c = j.getJSONArray("contentdata");
					for(int k=0;k<c.length();k++) {
						j = c.getJSONObject(k);
						item = new ContentItem();
						item.mediaCode = j.getString("mediacd");
						j.getString("medianame");
						j.getString("contentid");
						item.contentName = j.getString("contentname");
						item.contentDate = j.getString("contentdate");
						j.getString("starttime");
						j.getString("endtime");
						item.contentVersion = j.getString("contentver");
						j.getString("backnumber").equals("1");
						item.imageUrl = j.getString("contentimgurl");
						item.jsonUrl = j.getString("contentjsonurl");
						item.sdJsonUrl = j.getString("sdcontentjsonurl");
						j.getString("printcopyright");
						j.getString("buyend");
						j.getString("notbuymsg");
						
						// isPaid is true only when pay is "1" and content_pay is absent or "1";
						// for example, pay "1" with content_pay "0" gives false, and a missing pay
						// gives false.
						if(j.has("pay")) {
							if(j.getString("pay").equals("1")) {
								item.isPaid = true;
								if(j.has("content_pay")) {
									if(!j.getString("content_pay").equals("1")) {
										item.isPaid = false;
									}
								}
							}else {
								item.isPaid = false;
							}
						}else {
							item.isPaid = false;
						}
						
						g.items.add(item);
					}
					
					this.groups.add(g);
				}
			}
			
		}

	}

}
