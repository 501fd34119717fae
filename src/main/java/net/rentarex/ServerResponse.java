/*
 * Parses a JSON server reply and keeps only resultstatus. servertime must parse as a long, and
 * when the status is "1" and a receipt is present, reqtoken and receipt must also exist, or the
 * constructor throws.
 */
package net.rentarex;

import app.api.BaseResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ответ сервера со статусом результата.
 */
public class ServerResponse extends BaseResponse implements Serializable {
	
	public String resultStatus;
	
	/**
	 * Разбор ответа сервера
	 * @param json JSON
	 */
	public ServerResponse(String json) throws JSONException{
		JSONObject jsonObj;
		jsonObj = new JSONObject(json);
		Long.parseLong(jsonObj.getString("servertime"));
		resultStatus = jsonObj.getString("resultstatus");
		if (resultStatus.equals("1")&&jsonObj.has("receipt")){
			jsonObj.getString("reqtoken");
			jsonObj.getString("receipt");
		}
	}	
}
