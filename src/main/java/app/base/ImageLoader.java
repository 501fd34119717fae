/*
 * LoadTask downloads a thumbnail off the UI thread when the file is missing and the network is up.
 * It then decodes the file, caches the bitmap under its URL and shows it. A LoadDrawable
 * placeholder in the ImageView holds a weak link to its task, so getLoadTask can tell which task a
 * view is waiting for.
 */
package app.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.config.AppContainer;
import app.device.FileUtil;
import app.device.HttpUtil;

/**
 * サムネイル画像の非同期読み込み。保存済みのファイルがなければダウンロードし、
 * メモリキャッシュ（キーは URL）に入れて ImageView に表示する。
 */
public class ImageLoader {
	public final Context context;
	public final HomeThumbnailCache cache;

	public ImageLoader(Context context, HomeThumbnailCache cache) {
		this.context = context;
		this.cache = cache;
	}

	/** ImageView で読み込み中のタスク（なければ null） */
	public static LoadTask getLoadTask(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Returns null for any other drawable, or once the task has been garbage collected.
		return drawable instanceof LoadDrawable ? ((LoadDrawable) drawable).task.get() : null;
	}

	/** params は { 保存先のパス, 画像の URL } */
	public class LoadTask extends AsyncTask<String, Void, Bitmap> {
		public final WeakReference<ImageView> view;
		public String localPath;

		public LoadTask(ImageView view) {
			this.view = new WeakReference<ImageView>(view);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			localPath = params[0];
			try {
				// A failed download is only logged, and decoding still runs on whatever file is at
				// localPath.
				if (!new File(localPath).isFile() && HttpUtil.isNetworkConnected(context)) {
					FileUtil.downloadFile(context, params[1], localPath,
							((AppContainer) context.getApplicationContext()).config.appName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// decodeFile returns null when the file is absent or unreadable, and a null bitmap is
			// neither cached nor shown.
			Bitmap bitmap = BitmapFactory.decodeFile(localPath);
			if (bitmap != null) {
				cache.cache.put(params[1], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = view.get();
			// The view may have been reused for another image, so only the task its placeholder
			// points to may set the bitmap.
			if (bitmap != null && imageView != null && getLoadTask(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/** 読み込み中の画像（読み込むタスクを持つ） */
	public static class LoadDrawable extends BitmapDrawable {
		public final WeakReference<LoadTask> task;

		public LoadDrawable(Resources resources, Bitmap placeholder, LoadTask task) {
			super(resources, placeholder);
			this.task = new WeakReference<LoadTask>(task);
		}
	}
}
