package app.result;

/**
 * Small string building helper.
 */
public final class 
Strings {
	
	/**
	 * Joins a string and a number into one string.
	 * 
	 * @param initialCapacity size of intermediate {@link StringBuilder} object
	 * @param text leading text
	 * @param number number appended after the text
	 * @return string, which consists of the given text followed by the number
	 * */
	public static String concatenate(int initialCapacity, String text, int number){
		// The capacity only presizes the builder, which still grows if too small; concatenate(8,
		// "page", 12) returns "page12".
		return new StringBuilder(initialCapacity).append(text).append(number).toString();
	}
}
