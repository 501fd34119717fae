/*
 * Checks saved files: isValid needs a regular file of nonzero length, while exists also accepts
 * directories.
 */
package app.device;

import java.io.File;

/**
 * 保存ファイルの確認
 */
public class FileChecker {

	/** 中身のあるファイルがあるか */
	public static boolean isValid(String path) {
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}
}
