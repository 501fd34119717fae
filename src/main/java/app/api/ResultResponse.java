/*
 * Parses a reply whose servertime must be numeric; keeps only resultstatus, and requires reqtoken
 * only when that status is "1".
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultResponse extends BaseResponse {
	
	public String resultStatus;
	
	public ResultResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);

		Long.parseLong(json.getString("servertime"));
		
		this.resultStatus = json.getString("resultstatus");
		
		if(this.resultStatus.equals("1")) {
			json.getString("reqtoken");
		}
	}
	
}
