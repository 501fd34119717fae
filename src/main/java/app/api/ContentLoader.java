/*
 * Sets up a BaseRequest for a cacheable content index download and parses its body into a
 * ContentIndex. The constructor stores the cipher values and user agent, then decides from the
 * URL's extension whether the data is zipped and encrypted. findPage then picks one page group out
 * of a parsed index.
 */
package app.api;

import android.content.Context;

public class ContentLoader extends BaseRequest {
	
	//constructor
	public ContentLoader(Context context, String baseUrl, String path, String key, String iv, String userAgent) {
		super(context, baseUrl, path);
		
		cipherKey = key;
		cipherIv = iv;
		this.userAgent = userAgent;
		
		cacheable = true;
		
		//check if this is a zipped file that needs decryption
		String[] urlParts = baseUrl.split("\\.");
		String urlExt = urlParts[urlParts.length-1];
		if(urlExt.equals("jzd")) {
			decrypted = true;
			zipped = true;
		} else {
			decrypted = false;
			zipped = false;
		}
		
		useParams = false;
	}
	
	//find the content for the given parameters
	public static ContentIndex.ArticleGroup findPage(ContentIndex refIndex, String pageId) {
		// Linear search returning the first group with a matching id, or null when none matches.
		for(int i=0; i<refIndex.pages.size(); i++) {
			if(refIndex.pages.get(i).pageId.equals(pageId)) {
				return refIndex.pages.get(i);
			}
		}
		
		//can't find
		return null;
	}
	
	@Override
	public BaseResponse parse(String dataString) {
		try {
			// Any parse failure yields null, so callers must check the result.
			return new ContentIndex(dataString);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
