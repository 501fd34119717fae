package net.rentarex;

import java.util.HashMap;

/**
 * Запись текущего времени в параметры запроса
 */
public final class TimeStamps {
	/**
	 * Stores epoch milliseconds as a decimal string, replacing any value under key.
	 */
	public static void putTimestamp(HashMap<String, String> map, String key) {
		map.put(key, String.valueOf(System.currentTimeMillis()));
	}
}
