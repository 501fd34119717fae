package app.api;

public abstract class BaseResponse {
	public String appId;
	public String filePath;
	
	public BaseResponse() {
		
	}
	
}
