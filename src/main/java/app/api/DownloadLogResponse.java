package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic response envelope carrying the server time and result status
 */
public class DownloadLogResponse extends BaseResponse {
	
	//parse the JSON
	public DownloadLogResponse(String rawData) throws JSONException {
		super();
		
		JSONObject jsonObj = new JSONObject(rawData);
		
		// A missing or non-numeric servertime throws, so this constructor only checks the
		// envelope.
		Long.parseLong(jsonObj.getString("servertime"));
		jsonObj.getString("resultstatus");
	}

}
