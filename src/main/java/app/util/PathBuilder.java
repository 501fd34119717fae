/*
 * Appends each part in order to the caller's builder and returns the builder's whole text.
 * Anything the builder already held stays at the front.
 */
package app.util;

/**
 * パスの連結
 */
public class PathBuilder {

	public static String concat(StringBuilder sb, String... parts) {
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
