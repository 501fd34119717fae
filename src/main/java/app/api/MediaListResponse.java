/*
 * Parses a media list reply into named groups of media items plus optional headlines, and derives
 * local file paths for each item from the two directories given. servertime must be numeric and
 * resultstatus present. mediaGroups is always created, while items, contentCount and headlines are
 * set only when resultstatus is "1" and medias exists, so headlines otherwise stays null. Keys
 * read with getString are required even when their value is discarded: a single missing key
 * throws, and the whole parse fails.
 */
package app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListResponse extends BaseResponse implements Serializable {
	
	public static class MediaGroup implements Serializable {
		public String groupName;
		public ArrayList<MediaItem> items;
	}
	
	public static class MediaItem implements Serializable {
		public String mediaCode;
		public String mediaName;
		public String contentId;
		public String contentDate;
		public String contentVersion;
		public String imageUrl;
		public String jsonUrl;
		public String sdJsonUrl;
		public String localJsonPath;
		public String sdLocalJsonPath;
		public String localImagePath;
		public String message;
		public String scrapType;
		public boolean isPaid;
		public boolean backNumber;
		public boolean scrapEnabled;
		
		public String mediaType;
		public String mediaParam;
		
		public MediaItem() {
			mediaType = "";
			mediaParam = "";
		}
		
		/**
		 * highQuality picks jsonUrl, otherwise sdJsonUrl, with no fallback if the chosen field is
		 * null.
		 */
		public String getJsonPath(boolean highQuality) {
			String ret;
			if(highQuality) {
				ret = this.jsonUrl;
			}else {
				ret = this.sdJsonUrl;
			}
			return ret;
		}
		
		public String getLocalJsonPath(boolean highQuality) {
			String ret;
			if(highQuality) {
				ret = this.localJsonPath;
			}else {
				ret = this.sdLocalJsonPath;
			}
			return ret;
		}
		
		/**
		 * Returns an empty list when mediaParam is empty, is not a JSON object, lacks key, or
		 * holds a non-array under key; for example, mediaParam {"ids":["a","b"]} with key "ids"
		 * gives [a, b], and any error part way clears what was collected.
		 */
		public ArrayList<String> getParamList(String key) {
			ArrayList<String> list = new ArrayList<String>();
			if(mediaParam == null || mediaParam.equals("")) return list;
			try {
				JSONObject jsonParser = new JSONObject(mediaParam);
				
				//mediaparam に key の値が設定されているかを判定
				if (jsonParser.has(key)) {
					JSONArray _jsonArray = jsonParser.getJSONArray(key);
					for (int j = 0; j < _jsonArray.length(); j++) {
						list.add(_jsonArray.getString(j));
					}
				}
				else{
					//paramデータをクリア
					list.clear();
				}
			}
			catch (Exception e) {
				//paramデータをクリア
				list.clear();
			}
			return list;
		}
	}
	
	public static class Headline implements Serializable {
		public String message;
		public String mediaCode;
	}
	
	public String resultStatus;
	public ArrayList<MediaGroup> mediaGroups;
	public ArrayList<Headline> headlines;
	public String baseUrl;
	public String baseDir;
	/**
	 * Counts every parsed item across all groups.
	 */
	public int contentCount = 0;

	public MediaListResponse(String response, String url, String dir) throws JSONException {
		this.baseDir = dir;
		this.baseUrl = url;
		JSONObject json = new JSONObject(response);

		Long.parseLong(json.getString("servertime"));
		
		this.resultStatus = json.getString("resultstatus");
		
		mediaGroups = new ArrayList<MediaGroup>();
		MediaGroup group;
		MediaItem item;
		
		JSONArray medias = null;
		JSONObject d = null;
		JSONObject e = null;
		JSONArray c = null;
		
		if(this.resultStatus.equals("1")) {
			json.getString("reqtoken");
			if(json.has("medias")) {
				medias = json.getJSONArray("medias");
				for(int i=0;i<medias.length();i++) {
					d = medias.getJSONObject(i);
					group = new MediaGroup();
					group.groupName = d.getString("groupname");
					c = d.getJSONArray("mediadata");
					group.items = new ArrayList<MediaItem>();
					for(int j=0;j<c.length();j++) {
						e = c.getJSONObject(j);
						item = new MediaItem();
						item.mediaCode = e.getString("mediacd");
						item.mediaName = e.getString("medianame");
						if(e.has("mediaexplain")) {
							e.getString("mediaexplain");
						}
						if(e.has("servicesiteid")) {
							e.getString("servicesiteid");
						}
						item.contentId = e.getString("contentid");
						e.getString("contentname");
						if(e.has("contentexplain")) {
							e.getString("contentexplain");
						}
						item.contentDate = e.getString("contentdate");
						e.getString("starttime");
						e.getString("endtime");
						item.contentVersion = e.getString("contentver");
						// pay is required here, unlike in ContentListResponse; isPaid is true only
						// for pay "1" with content_pay absent or "1".
						if(e.getString("pay").equals("1")) {
							item.isPaid = true;
							if(e.has("content_pay")) {
								if(!e.getString("content_pay").equals("1")) {
									item.isPaid = false;
								}
							}
						}else {
							item.isPaid = false;
						}
						///下記は未使用
						e.getString("suggest");
						e.getString("new");
						e.getString("icontype");
						
						if(e.getString("backnumber").equals("1")) {
							item.backNumber = true;
						}else {
							item.backNumber = false;
						}
						// A missing scrap key enables scrapping; only an explicit value other than
						// "1" disables it.
						if(e.has("scrap")) {
							if(e.getString("scrap").equals("1")){
								item.scrapEnabled = true;
							}else{
								item.scrapEnabled = false;
							}
						}else {
							item.scrapEnabled = true;
						}
						///取得しているが利用しないデータ
						e.getString("printcopyright");
						e.getString("buyend");
						e.getString("notbuymsg");
						
						///
						item.imageUrl = e.getString("contentimgurl");
						// Example: mediacd "M_H" with image URL ".../cover.jpg" becomes
						// ".../cover_H.jpg"; a URL with no dot is left unchanged.
						if( item.mediaCode.endsWith("_H") ){
							//mediacdが_Hで終わる場合は画像ファイル名の拡張子の前に_Hを付ける
							String temp_imageurl = item.imageUrl;
							int pos = temp_imageurl.lastIndexOf(".");
							if (pos != -1) {
								item.imageUrl = temp_imageurl.substring(0, pos) + "_H." + temp_imageurl.substring(pos+1) ;
							}
						}
						item.jsonUrl = e.getString("contentjsonurl");
						// The local path keeps only the last URL segment: baseDir "/d/", mediacd
						// "M1", contentdate "c1" and URL ".../x/a.json" give
						// "/d/M1/c1/jdt/a.json".
						item.localJsonPath = this.baseDir+item.mediaCode+"/"+item.contentDate+"/jdt/"+item.jsonUrl.split("/")[item.jsonUrl.split("/").length-1];
						item.sdJsonUrl = e.getString("sdcontentjsonurl");
						item.sdLocalJsonPath = this.baseDir+item.mediaCode+"/"+item.contentDate+"/jdt/"+item.sdJsonUrl.split("/")[item.sdJsonUrl.split("/").length-1];
						item.message = e.getString("msg");
						e.getString("submedia");
						
						if( e.has("scraptype") ){
							item.scrapType = e.getString("scraptype");
						}
						if(e.has("kijitype")) {
							
							e.getString("kijitype");
						}
						// Uses the image URL after the _H rename, so the local filename carries
						// the suffix too.
						item.localImagePath = this.baseUrl + item.imageUrl.split("/")[item.imageUrl.split("/").length-1];
						this.contentCount++;
						
						// mediatypeとmediaparamが無い場合はmediaTypeを0にする
						if( e.has("mediatype") && e.has("mediaparam") ){
							item.mediaType = e.getString("mediatype");
							item.mediaParam = e.getString("mediaparam");
						}
						else{
							item.mediaType = "0";
						}
						
						group.items.add(item);
					}
					
					this.mediaGroups.add(group);
				}
				
				// Created only on this path, and left empty when there is no headline key.
				this.headlines = new ArrayList<Headline>();
				if(json.has("headline")) {
					c = json.getJSONArray("headline");
					for(int i=0;i<c.length();i++) {
						Headline a = new Headline();
						e = c.getJSONObject(i);
						a.message = e.getString("msg");
						a.mediaCode = e.getString("mediacd");
						headlines.add(a);
					}
				}
			}
		}

	}

}
