/*
 * Measures the contents directory and asks, in a confirm dialog showing that size in megabytes,
 * whether to delete the downloaded content data. The size is measured on the thread running this
 * task, and the dialog is posted through the activity's handler. Choosing yes shows progress and
 * starts a new thread that resets auto-download data, deletes all cached contents and hides
 * progress. Choosing no does nothing.
 */
package app.home.helpers;

import java.io.File;

import app.content.cache.ContentCache;
import app.device.FileUtil;
import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.firebase.AutoDownloadHelper;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class DeleteContentDataTask implements Runnable {

    public final HomeAct homeAct;

    public DeleteContentDataTask(HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public void run() {
        float folderSize = HomeAct.sizeOfDirectory(new File(FileUtil.getStoragePath(this.homeAct.getApplicationContext(), false) + this.homeAct.appConfig.contentsDir));
        // Bytes are divided by 1024 twice and shown with one decimal, so 5,767,168 bytes gives
        // "5.5[MB]". The default locale picks the decimal separator.
        String sizeStr = String.format("%.1f[MB]", (folderSize / 1024.0f / 1024.0f));
        String message = String.format(this.homeAct.getString(R.string.home_menu_delete_contentdata_dialog_message_format), new Object[]{sizeStr});
        // Progress is hidden before the dialog is posted, since the measuring is finished.
        this.homeAct.hideProgress();
        this.homeAct.handler.post(new Runnable() {
            @Override
            public void run() {
                HomeAct homeAct = DeleteContentDataTask.this.homeAct;
                // The "no" string is passed as the negative text and "yes" as the positive, so
                // onPositiveClick is the delete path.
                homeAct.showConfirmDialog(homeAct.getString(R.string.home_menu_delete_contentdata_dialog_title), message, DeleteContentDataTask.this.homeAct.getString(R.string.home_menu_delete_contentdata_dialog_no), DeleteContentDataTask.this.homeAct.getString(R.string.home_menu_delete_contentdata_dialog_yes), new AlertCallback() {
                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onPositiveClick() {
                        DeleteContentDataTask.this.homeAct.showProgress();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeleteContentDataTask.this.homeAct.getApplicationContext();
                                // Auto-download data is reset first and the content files are
                                // deleted next. hideProgress runs only after both calls return.
                                AutoDownloadHelper.resetData(DeleteContentDataTask.this.homeAct.getApplicationContext());
                                ContentCache.deleteAllContents(DeleteContentDataTask.this.homeAct.getApplicationContext(), DeleteContentDataTask.this.homeAct.appConfig);
                                DeleteContentDataTask.this.homeAct.hideProgress();
                            }
                        }).start();
                    }
                });
            }
        });
    }
}
