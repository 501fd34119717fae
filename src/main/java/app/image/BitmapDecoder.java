/*
 * Decodes image files with BitmapFactory and makes a clipping image file by copying a saved file
 * to the target path.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import app.device.FileUtil;

/**
 * 画像ファイルの読み込みと、切り抜き画像（.abe）の保存
 */
public class BitmapDecoder {

	/**
	 * 画像ファイルを読む（convert で保存したファイルも読める）。読めなければ null
	 */
	public static Bitmap decode(String path, BitmapFactory.Options options) {
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 保存した JPEG を切り抜き画像のファイルにする。成功すれば true
	 */
	public static boolean convert(String source, String target) {
		try {
			FileUtil.copyFile(new File(source), new File(target));
			// Success means the target exists as a regular file after the copy; any exception
			// returns false.
			return new File(target).isFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
