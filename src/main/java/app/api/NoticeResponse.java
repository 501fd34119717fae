package app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server notice message
 * 
 * Contains agreement data and optional app messages
 */
public class NoticeResponse extends BaseResponse {
	
	//latest agreement version code
	public String latestAgreeVersion;
	
	//server info message title/code
	public String infoMessageId;
	public String infoMessageText;
	
	//optional app alert message
	public String appMessageType;
	public String appMessageText;
	public String appMessageUrl;
	
	//parse the JSON
	public NoticeResponse(String rawData) throws JSONException {
		super();
		
		JSONObject jsonObj = new JSONObject(rawData);
		
		// servertime must parse as a long even when the status is an error.
		Long.parseLong(jsonObj.getString("servertime"));
		String resultStatus = jsonObj.getString("resultstatus");
		
		// Any status other than "1" leaves the message fields null and skips the remaining keys.
		if(!resultStatus.equals("1")) {
			//status error!
			latestAgreeVersion = null;
			infoMessageId = null;
			infoMessageText = null;
		} else {
			//valid
			jsonObj.getString("reqtoken");
			latestAgreeVersion = jsonObj.getString("latestagreever");
			infoMessageId = jsonObj.getString("infomsgid");
			infoMessageText = jsonObj.getString("infomsgtext");
			
			//optional alert message
			if(jsonObj.has("appmsg")) {
				// The app message fields stay null when "appmsg" is absent. When it is present,
				// all three keys are required.
				JSONObject msgData = jsonObj.getJSONObject("appmsg");
				
				appMessageType = msgData.getString("appmsgtype");
				appMessageText = msgData.getString("appmsgtext");
				appMessageUrl = msgData.getString("appmsgurl");
			}
		}
	}

}
