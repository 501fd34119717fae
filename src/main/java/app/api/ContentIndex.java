/*
 * Turns a JSON payload's "ndt" object into header strings and a list of page groups, each holding
 * article items with their text, raw image JSON and object rectangles. The constructor does all
 * the work in one pass over pages, then articles, then objects, then positions. A missing required
 * key throws JSONException and aborts the whole parse, while "nid" and "ref" fall back to empty
 * strings instead. The inner classes are non-static, so they are created through the enclosing
 * instance.
 */
package app.api;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//parse the article map for all pages
public class ContentIndex extends BaseResponse implements Serializable {

	public class ObjectRegions {
		public ArrayList<Rect> regions;
	}
	
	public class ArticleItem {
		public String pageId, kindId, nodeId;
		public String refName, reference;
		
		/**
		 * Defaults to true; the parse sets it false only when "payflg" is present and equals the
		 * string "0".
		 */
		public boolean enabled = true;
		
		public String headText, bodyText;
		/**
		 * The "img" array serialized back to text, or "[]" when the article has no "img".
		 */
		public String imagesJson; //raw json chunk
		
		/**
		 * One entry per element of "obj", in the same order, each holding that object's
		 * rectangles.
		 */
		public ArrayList<ObjectRegions> objects;
	}
	
	public class ArticleGroup {
		public String pageId;
		public ArrayList<ArticleItem> articles;
	}
	
	public String contentId, magazineCode;
	public String date, version;
	
	public ArrayList<ArticleGroup> pages;

	//constructor
	public ContentIndex(String payload) throws JSONException {
		super();
		// The root must contain an "ndt" object, or JSONException is thrown before any field is
		// set.
		JSONObject data = new JSONObject(payload).getJSONObject("ndt");
		
		//index header data
		data.getString("ccd");
		magazineCode = data.getString("mcd");
		contentId = data.getString("cid");
		date = data.getString("dt");
		version = data.getString("ver");
	
		//parse each page and its nested items
		pages = new ArrayList<ArticleGroup>();
		JSONArray pageData = data.getJSONArray("pdt");
	
		//all pages
		for(int i=0; i<pageData.length(); i++) {
			ArticleGroup newGroup = new ArticleGroup();
			JSONObject pageItem = pageData.getJSONObject(i);
	
			newGroup.pageId = pageItem.getString("pid");
			// Pages without "ngr" keep this empty list, so articles is never null.
			newGroup.articles = new ArrayList<ArticleItem>();
	
			//articles on page
			if(pageItem.has("ngr")) {
				JSONArray articleData = pageItem.getJSONArray("ngr");
	
				for(int j=0; j<articleData.length(); j++) {
					ArticleItem newItem = new ArticleItem();
	
					JSONObject article = articleData.getJSONObject(j);
					// The page id is copied onto each item so an item can be handled without its
					// group.
					newItem.pageId = newGroup.pageId;
					newItem.kindId = article.getString("kid");
					
					//payment status
					if(article.has("payflg") && article.getString("payflg").equals("0")) {
						newItem.enabled = false;
					} else {
						newItem.enabled = true;
					}
					
					// Catching here means a missing "nid" yields an empty string rather than
					// failing the whole index.
					try {
						newItem.nodeId = article.getString("nid");
					} catch(Exception e) {
						e.printStackTrace();
						newItem.nodeId = "";
					}
					
					if(article.has("cfl")) {
						article.getString("cfl");
					}
					
					if(article.has("sfl")) {
						article.getString("sfl");
					}
					
					//read reference
					try {
						newItem.reference = article.getString("ref");
						// refName is the text after the last slash, e.g. "a/b/c.html" gives
						// "c.html". Trailing empty parts are dropped by split, so "a/b/" gives
						// "b". A lone "/" splits to an empty array, the index becomes -1 and the
						// catch sets both fields to "".
						newItem.refName = newItem.reference.split("/")[newItem.reference.split("/").length-1];
					} catch(Exception e) {
						e.printStackTrace();
						newItem.reference = "";
						newItem.refName = "";
					}
	
					// head and body text, plus the raw image array
					newItem.headText = article.getString("htx");
					newItem.bodyText = article.getString("ntx");
					JSONArray imgArr = article.has("img") ? article.getJSONArray("img") : new JSONArray();
					newItem.imagesJson = imgArr.toString();
	
					//objects
					newItem.objects = new ArrayList<ObjectRegions>();
					// Unlike "img", "obj" is required for every article.
					JSONArray objData = article.getJSONArray("obj");
	
					for(int m=0; m<objData.length(); m++) {
						ObjectRegions newObjects = new ObjectRegions();
	
						JSONObject obj = objData.getJSONObject(m);
						obj.getString("obk"); 
						obj.getString("obt");
		
						newObjects.regions = new ArrayList<Rect>();
						JSONArray posData = obj.getJSONArray("pos");
	
						for(int n=0; n<posData.length(); n++) {
							JSONObject pos = posData.getJSONObject(n);
		
							// Values are parsed as floats and truncated separately, e.g. x "10.7"
							// and w "5.9" give x1 10 and x2 15, not 16.
							int x1 = (int)Float.parseFloat(pos.getString("x"));
							int y1 = (int)Float.parseFloat(pos.getString("y"));
							int x2 = x1 + (int)Float.parseFloat(pos.getString("w"));
							int y2 = y1 + (int)Float.parseFloat(pos.getString("h"));
		
							newObjects.regions.add(new Rect(x1, y1, x2, y2));
						}
	
						newItem.objects.add(newObjects);
					}
	
					//add to the group of articles
					newGroup.articles.add(newItem);
				}
			}
	
			// Every page is added, even one with no articles, so pages keeps the order of "pdt".
			pages.add(newGroup);
		}
	}

}
