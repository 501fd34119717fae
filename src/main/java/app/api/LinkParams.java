package app.api;

import android.net.Uri;

public class LinkParams {

	//specific results
	public static class ParsedLink {
		public String mediaCode;
		public String dateValue;
	}
	
	//take a URL from an interactive hotspot or app link
	public static ParsedLink parseLinkParams(String mediaLink) {
		Uri mediaLinkUri = Uri.parse(mediaLink);
		
		ParsedLink newLink = new ParsedLink();
		
		//get common parts
		newLink.mediaCode = mediaLinkUri.getQueryParameter("md");
		// getQueryParameter returns null when the key is absent, so both fields may be null.
		newLink.dateValue = mediaLinkUri.getQueryParameter("dt");
		
		//parse simple query parts
		String indexQuery = mediaLinkUri.getQueryParameter("idx");
		
		//extract parsed data
		if(indexQuery != null) {
			// A non-numeric idx throws NumberFormatException out of this method.
			Integer.parseInt(indexQuery);
		}
		
		mediaLinkUri.getQueryParameter("kid");
		
		return newLink;
	}
	
}
