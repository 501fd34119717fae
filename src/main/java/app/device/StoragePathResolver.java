/*
 * Appends the FileUtil.getStoragePath root and then dir to the given StringBuilder, changing it in
 * place; resolve returns the result as a string.
 */
package app.device;

import android.content.Context;

/**
 * 保存先ルート（FileUtil.getStoragePath）の下のフォルダのパス
 */
public class StoragePathResolver {

	public static StringBuilder appendRootPath(Context context, boolean usePublic, StringBuilder sb, String dir) {
		return sb.append(FileUtil.getStoragePath(context, usePublic)).append(dir);
	}

	public static String resolve(Context context, boolean usePublic, StringBuilder sb, String dir) {
		return appendRootPath(context, usePublic, sb, dir).toString();
	}
}
