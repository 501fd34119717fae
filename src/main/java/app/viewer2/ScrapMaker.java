/*
 * Cuts the area selected by the touch tracker out of the rendered page, saves it and a 300-pixel
 * thumbnail under scrap_data, inserts a ScrapData row, and then logs the clip as a content action
 * in the ad database. It runs off the UI thread, so every toast and view change is posted to
 * viewer.handler, and the last post hides the progress indicator and sets viewMode to 3. A failed
 * bitmap or failed image save still falls through to the log and the final reset; running out of
 * slots, a failed thumbnail scale or a failed thumbnail save returns early.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import app.ad.log.AdLogUploader;
import app.ad.log.AppDbHelper;
import app.api.EditionDetail;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import app.image.BitmapDecoder;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import app.util.PathBuilder;
import jp.co.norretra.norretra_shimbun.R;

public class ScrapMaker implements Runnable {
	
	public final ImageViewerAct viewer;
	
	public void run() {
		Rect clipRect = viewer.touchTracker.getClipRect();
		String basePath = FileUtil.getStoragePath(viewer.appContext, viewer.config.useExternalStorage)
				+ viewer.config.contentsDir + "scrap_data/";
		StringBuilder clipImagePath = new StringBuilder().append(basePath).append("clip");
		String clipImageName = PathBuilder.concat(clipImagePath, viewer.book.date, "%03d%03d.abe");
		StringBuilder clipThumbPath = new StringBuilder().append(basePath).append("clip");
		String clipThumbName = PathBuilder.concat(clipThumbPath, viewer.book.date, "%03d%03d_t.abe");
		String clipImageStr = null;
		String clipThumbStr = null;
		// Finds the first unused slot from 1 to 999 for the current page; both names are format
		// strings whose two %03d fields take the page and the slot, so page 5, slot 12 gives
		// 005012.
		for(int i = 1; i < 1000; i++) {
			File clipImage = new File(String.format(clipImageName, viewer.currentPage, i));
			if(!clipImage.exists()) {
				clipImageStr = String.format(clipImageName, viewer.currentPage, i);
				clipThumbStr = String.format(clipThumbName, viewer.currentPage, i);
				break;
			}
		}
		// All 999 slots are taken, so it stops before anything is drawn or logged.
		if(clipImageStr == null) {
			if(viewer.handler != null) {
				viewer.handler.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(viewer, "スクラップ上限数を超えたため、スクラップできませんでした。", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						viewer.hideProgress();
					}
				});
			}
			return;
		}
		// 選択範囲を描画したビットマップを作成する
		ImageViewerAct.PageView pageView = viewer.pageView;
		float offsetX = clipRect.left;
		float offsetY = clipRect.top;
		int captureWidth = clipRect.width();
		int captureHeight = clipRect.height();
		// viewMode stays 7 while the page is drawn into the bitmap and becomes 0 only if drawing
		// succeeds.
		viewer.viewMode = 7;
		Bitmap image;
		try {
			// A failure here, such as an OutOfMemoryError caught as Throwable, posts a notifier,
			// asks for a garbage collection and leaves image null.
			image = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.RGB_565);
		} catch(Exception e) {
			e.printStackTrace();
			viewer.handler.post(new ClipErrorNotifier(pageView));
			System.gc();
			image = null;
		} catch(Throwable e) {
			e.printStackTrace();
			viewer.handler.post(new ClipErrorToast(pageView));
			System.gc();
			image = null;
		}
		if(image != null) {
			Canvas canvas = new Canvas(image);
			try {
				// A landscape view of a paged book draws the two-page spread, otherwise a single
				// page. The negative offsets shift the page so the clip's top-left corner lands at
				// the bitmap origin, and a null result from either draw discards the clip.
				if(viewer.viewHeight < viewer.viewWidth && viewer.book.paged) {
					if(pageView.drawSpread(canvas, -offsetX, -offsetY) == null) {
						image = null;
					}
				} else if(pageView.drawSingle(canvas, -offsetX, -offsetY) == null) {
					image = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
				image = null;
			} catch(Throwable e) {
				e.printStackTrace();
				image = null;
			}
			if(image != null) {
				viewer.viewMode = 0;
			}
		}
		if(image != null) {
			Bitmap thumb = null;
			int imgWidth = 0, imgHeight = 0;
			// サムネイルを作成する
			final int THUMB_L_SIZE = 300;
			// The longer side of the clip is scaled to 300 px, keeping the aspect ratio: 600x400
			// gives 300x200, 200x500 gives 120x300, and a square clip takes the height branch.
			if(clipRect.width() > clipRect.height()) {
				// 横幅が広ければ幅にあわせる
				imgWidth = THUMB_L_SIZE;
				imgHeight = (int)(clipRect.height() / (clipRect.width() / (float)THUMB_L_SIZE));
			} else {
				// 縦幅が広ければ高さにあわせる
				imgHeight = THUMB_L_SIZE;
				imgWidth = (int)(clipRect.width() / (clipRect.height() / (float)THUMB_L_SIZE));
			}
			try {
				thumb = Bitmap.createScaledBitmap(image, imgWidth, imgHeight, false);
			} catch(Exception e) {
				e.printStackTrace();
				if(viewer.handler != null) {
					viewer.handler.post(new Runnable() {
						public void run() {
							viewer.hideProgress();
							Toast.makeText(viewer, viewer.getResources().getString(R.string.clip_make_err), Toast.LENGTH_SHORT).show();
						}
					});
				}
				return;
			}

			// イメージ保存処理
			File clipImageFile = new File(clipImageStr + ".tmp");
			if(!clipImageFile.getParentFile().exists()) {
				clipImageFile.getParentFile().mkdirs();
			}
			boolean isSaved = false;
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(clipImageStr + ".tmp");
				image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				isSaved = true;
			} catch(Exception e) {
				e.printStackTrace();
				isSaved = false;
			} catch(Throwable e) {
				e.printStackTrace();
				isSaved = false;
			} finally {
				if(outStream != null) {
					try {
						outStream.close();
					} catch(IOException e) {
					}
				}
				// The clip bitmap is recycled here on every path, so it cannot be used after this
				// block.
				image.recycle();
			}
			if(isSaved) {
				isSaved = BitmapDecoder.convert(clipImageStr + ".tmp", clipImageStr);
				clipImageFile.delete();
			}
			if(isSaved) {
				// サムネイル保存処理
				File clipThumbFile = new File(clipThumbStr);
				if(!clipThumbFile.getParentFile().exists()) {
					clipThumbFile.getParentFile().mkdirs();
				}
				isSaved = false;
				outStream = null;
				try {
					outStream = new FileOutputStream(clipThumbStr);
					if(thumb != null) {
						thumb.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						outStream.flush();
					}
					isSaved = true;
				} catch(Exception e) {
					e.printStackTrace();
					isSaved = false;
				} catch(Throwable e) {
					e.printStackTrace();
					isSaved = false;
				} finally {
					if(outStream != null) {
						try {
							outStream.close();
						} catch(IOException e) {
						}
					}
					if(thumb != null) {
						thumb.recycle();
					}
				}
				// A failed thumbnail save posts an error and returns without inserting a database
				// row.
				if(!isSaved) {
					if(viewer.handler != null) {
						viewer.handler.post(new Runnable() {
							public void run() {
								viewer.hideProgress();
								Toast toast = Toast.makeText(viewer, viewer.getResources().getString(R.string.clip_make_err), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
							}
						});
					}
					return;
				}
				thumb.recycle();
				// スクラップデータベースに入れる
				Context c = viewer.getApplicationContext();
				EditionDetail book = viewer.book;
				int index = viewer.currentPage;
				// Most fields are copied from the edition and from the item at the current page;
				// readFlag starts at 1, memo, tag and comment start empty, and scrapTitle starts
				// as the page title.
				ScrapData data = new ScrapData();
				data.categoryCode = book.categoryCode;
				data.contentId = book.contentId;
				data.contentName = book.contentName;
				data.readFlag = "1";
				data.kindId = book.items.get(index).kindId;
				data.magazineCode = book.magazineCode;
				data.mediaName = book.magazineName;
				data.title = book.items.get(index).title;
				data.memo = "";
				data.pageId = book.items.get(index).pageId;
				data.contentDate = book.date;
				data.scrapedDate = System.currentTimeMillis();
				data.imagePath = clipImageStr;
				data.tag = "";
				data.comment = "";
				data.scrapTitle = book.items.get(index).title;
				data.thumbnailPath = clipThumbStr;
				data.copyright = book.copyright;
				// Opens the scrap_data database at schema version 5 and inserts the new row.
				ScrapDatabase sqLite = new ScrapDatabase(c, "scrap_data", null, 5);
				sqLite.insert(data);
				if(viewer.handler != null) {
					viewer.handler.post(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(viewer, "スクラップしました。", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					});
				}
			} else {
				if(viewer.handler != null) {
					viewer.handler.post(new Runnable() {
						public void run() {
							Toast.makeText(viewer, viewer.getResources().getString(R.string.clip_make_err), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} else {
			if(viewer.handler != null) {
				viewer.handler.post(new Runnable() {
					public void run() {
						Toast.makeText(viewer, viewer.getResources().getString(R.string.clip_make_err), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		// Reached whether or not the scrap was saved, unless an earlier return was taken; it works
		// out which page of a spread the clip belongs to, for the log.
		int tapType = 1;
		int index = 0;
		// Portrait views and unpaged books log tapType 3 with no side and the current page.
		if(viewer.viewHeight > viewer.viewWidth || !viewer.book.paged) {
			// 見開き表示でなければ中央
			tapType = 3;
			index = viewer.currentPage;
		} else {
			int center = viewer.pageWidth / 2;
			// In a spread, a clip starting left of half of pageWidth is on the left page. When
			// bundleId is 1 the left page is the neighbour of currentPage, otherwise the right
			// page is; a neighbour index of -1 falls back to the current page.
			if(clipRect.left < center) {
				if(viewer.book.bundleId.equals("1")) {
					index = viewer.getNeighborIndex(viewer.currentPage);
					if(index == -1) {
						index = viewer.currentPage;
					}
				} else {
					index = viewer.currentPage;
				}
				tapType = 1;
			} else {
				if(!viewer.book.bundleId.equals("1")) {
					index = viewer.getNeighborIndex(viewer.currentPage);
					if(index == -1) {
						index = viewer.currentPage;
					}
				} else {
					index = viewer.currentPage;
				}
				tapType = 2;
			}
		}
		Context c = viewer.getApplicationContext();
		EditionDetail book = viewer.book;
		int x = clipRect.left;
		int y = clipRect.top;
		int width = clipRect.width();
		int height = clipRect.height();
		// Dates are formatted in the Asia/Tokyo zone; viewType is 1 for tapType 3 and 2 otherwise,
		// and tapPosition is Left, Right or empty.
		final AppDbHelper adDb = AppDbHelper.getInstance(c, "ad_data", null, 9);
		String logDate = HeatmapStore.formatDate(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
		String logDateTime = HeatmapStore.formatDateTime(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
		String kindId = index == -1 ? book.sections.get(0).kindId : book.items.get(index).kindId;
		String viewType = tapType == 3 ? "1" : "2";
		String tapPosition = "";
		switch (tapType) {
		case 1:
			tapPosition = "Left";
			break;
		case 2:
			tapPosition = "Right";
			break;
		case 3:
			tapPosition = "";
			break;
		}
		// The clip rectangle's position and size are logged, with the page index passed through
		// AdLogUploader.adjustPageIndex.
		adDb.insertContentAction(book.magazineCode, book.date, book.version, "1",
			logDate, AdLogUploader.isBackNumber(c, book.magazineCode, book.date), "66",
			logDateTime, AdLogUploader.adjustPageIndex(index, book.hasExtraItems), kindId, viewType, "", "", "", "", "", 0, 0, tapPosition,
			x, y, width, height, 0.0F, 0.0F, 0, 0, "");
		// The zero pan repaints the page view after viewMode is restored.
		if(viewer.handler != null) {
			viewer.handler.post(new Runnable() {
				public void run() {
					viewer.hideProgress();
					viewer.viewMode = 3;
					viewer.pageView.panBy(0.0F, 0.0F);
					viewer.onSwitchStart();
				}
			});
		}
	}
	
	public ScrapMaker(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
}
