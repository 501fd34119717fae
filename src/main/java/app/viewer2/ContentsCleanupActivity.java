/*
 * Base activity that deletes cached content whose end date has passed each time it starts, and
 * records how much screen height lies outside the visible window frame. The cleanup runs on a new
 * background thread that reads every record from the contents database and calls
 * ContentCache.deleteItem for each expired one.
 */
package app.viewer2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.api.MediaListResponse;
import app.base.BaseActivity;
import app.content.cache.ContentRecord;
import app.content.cache.ContentCache;
import app.content.cache.ContentsDatabase;

/**
 * 期限切れコンテンツの整理
 */
public abstract class ContentsCleanupActivity extends BaseActivity {

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * activity.
     */
    public Handler handler = new Handler();

    public MediaListResponse.MediaItem settings;
    public float bottomInset;
    public boolean cleaned = false;

    public String title = "";
    public boolean enabled = false;

    public ContentsCleanupActivity() {
        super();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public void onPause() {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onStart() {
        super.onStart();

        // A new thread starts on every onStart, so each return to the activity repeats the whole
        // scan.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
                ContentRecord[] list = db.getAllRecords();
                for(int i = 0;i < list.length;i++){
                    String target = list[i].endDate;
                    String pure = target;
                    // Slashes, spaces and colons are removed so a value written as year/month/day
                    // hour:minute:second becomes the 14 digits the format below expects.
                    pure = pure.replaceAll("/", "");
                    pure = pure.replaceAll(" ", "");
                    pure = pure.replaceAll(":", "");

                    Date d = null;
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                    try{
                        // Strict parsing rejects out-of-range fields such as a 13th month; any
                        // parse failure leaves d null and the record is kept.
                        f.setLenient(false);
                        d = f.parse(pure);
                    }catch (Exception e) {

                    }

                    if(d != null) {
                        //本日よりあとであればOKにする
                        long publishTime = d.getTime();


                        // A record is expired once its end time, read in the device's default time
                        // zone, is earlier than now.
                        boolean expired = System.currentTimeMillis() > publishTime;

                            if (expired) {
                                //期間外
                                // The record's version is passed as text.
                                ContentCache.deleteItem(context,
                                        list[i].mediaCode,
                                        String.valueOf(list[i].version),
                                        list[i].publishDate);
                            }

                    }
                }
            }
        }).start();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int screenHeight   = getWindowManager().getDefaultDisplay().getHeight();
        // For example a 1920-pixel screen whose visible frame spans 0 to 1800 gives a bottomInset
        // of 120.
        bottomInset = screenHeight - (rect.bottom - rect.top);
    }

}
