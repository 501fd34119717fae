/*
 * Handles the two buttons of the attribute dialog: the left one does nothing, and the right one
 * sends user attributes through UserInfo.sendAttributesIfNeeded, with a local zip path derived
 * from the configured attribute URL.
 */
package app.viewer;

import app.attribute.AttributeDialogFragment;
import app.attribute.UserInfo;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Listener for the attribute dialog of the viewer.
 */
public class
	ViewerAttributeDialogListener
implements
	AttributeDialogFragment.AttributeDialogListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerAttributeDialogListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onLeftClick() {}
	
	
	@Override
	public void onRightClick() {
		String contentUri = viewer.config.settings.attributeUrl;
		// The local file takes the last path segment of the remote URL
		String zipName = 
		  contentUri.substring(contentUri.lastIndexOf("/") +
				  1, contentUri.length());
		// For example, a URL ending in "data/attr.zip" gives zipName "attr.zip"; with no slash,
		// lastIndexOf returns -1 and the whole URL becomes the name.
		String mnt = FileUtil.getStoragePath(viewer.getApplicationContext(), false);
		String zipPath = mnt + viewer.config.rootDir + "tmp/" + zipName;
		UserInfo.sendAttributesIfNeeded(viewer.getApplicationContext(), contentUri, zipPath, HeatmapStore.decrementChars("jflobTovcnjiT"), "00000000", viewer.config.appName, 2);
	}
}
