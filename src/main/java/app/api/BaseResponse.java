/*
 * Base for parsed replies; load() fills both fields with their source path and URL.
 */
package app.api;

public abstract class BaseResponse {
	public String contentJsonFilePath;
	public String contentJsonUrl;
	
	public BaseResponse() {
		
	}
	
}
