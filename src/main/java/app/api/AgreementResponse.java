/*
 * Parses an agreement reply JSON: servertime must be a numeric string and resultstatus present,
 * and only when resultstatus is "1" is reqtoken required and are the version and text fields
 * filled; otherwise they stay null.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementResponse extends BaseResponse {
	
	public String resultStatus;
	public String latestAgreeVersion;
	public String agreeText;
	public AgreementResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);

		Long.parseLong(json.getString("servertime"));
		
		this.resultStatus = json.getString("resultstatus");
		
		if(this.resultStatus.equals("1")) {
			json.getString("reqtoken");
			
			// 最新の了承済みバージョン番号
			this.latestAgreeVersion = json.getString("latestagreever");
			// 了承画面の文言
			this.agreeText = json.getString("agreetext");
		}

	}
	
}
