/*
 * Shows the saved scraps from the local SQLite table as a list, sorted by media, article date or
 * scrap date according to a radio group, and opens a scrap in ScrapImageAct when a row is tapped.
 * A SwipeListener on the list records the direction of the last drag, and the item click handler
 * reads that direction after the finger lifts to slide one row's delete button in or all of them
 * out. An edit button instead switches a delete mode that shows every delete button at once. Each
 * inflated row's ViewHolder is kept in the adapter's holders list so these handlers can reach
 * every live row. Tapping a delete button removes the database row and its files, collapses the
 * row and reloads the list, while thumbnails are decoded off the main thread into a shared cache.
 */
package jp.co.norretra.norretra_shimbun.scrap;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.norretra.norretra_shimbun.R;

import app.scrap.CollapseAnimation;
import app.base.BaseActivity;
import app.viewer2.ThumbnailCache;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import app.image.BitmapDecoder;

public class ScrapListAct extends BaseActivity
{
    public static final int ZERO = 0;
    
    /**
     * Icon font loaded from assets in initViews and applied to the back button and to each row's
     * right-hand icon.
     */
    public Typeface typeface;
    /**
     * Sort selectors read by loadScraps; they are assigned in initViews, so loadScraps must not
     * run before the first initViews.
     */
    public RadioButton mediaRadio;
    public RadioButton publishDateRadio;

    public ListView listView;
    /**
     * Current scrap list; loadScraps replaces it with a new list, and initViews binds a new
     * adapter to whatever list it holds at that moment.
     */
    public ArrayList<ScrapData> scraps = new ArrayList<ScrapData>();
    
    public TextView noDataText = null;
    public TextView editButton = null;
    /**
     * When true, every row shows its delete button, swipes and row taps are ignored, and scrolling
     * does not hide the buttons.
     */
    public boolean deleteMode = false;
    /**
     * Position read from the tag of the last tapped delete button.
     */
    public int selectedPosition;
    
    public ScrapAdapter adapter;
    /**
     * Created once, so the same listener and its recorded swipe direction survive every rebuild of
     * the views by initViews.
     */
    public SwipeListener swipeListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Must run before setContentView, because the framework rejects window features requested
        // after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.scrap_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.deleteMode = false;
        this.swipeListener = new SwipeListener();
        
        // The first initViews finds the radio buttons and noDataText that loadScraps reads;
        // without it loadScraps would dereference a null mediaRadio.
        initViews();
        loadScraps();
        // The second call creates a fresh adapter over the list that loadScraps has just produced.
        initViews();
    }

    /**
     * スクラップ一覧の読み込みと画面上へのセット
     * 
     */
    public void loadScraps()
    {
        Context context = getApplicationContext();
        // Opens the helper with the same database name and version 5 that the delete handler in
        // the adapter uses.
        ScrapDatabase mSQLiteOpenHelper = new ScrapDatabase(context, "scrap_data", null, 5);
        
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        
        String selectSql = "select * from tbl_scrap_data";
        Cursor c = db.rawQuery(selectSql, null);
        c.moveToFirst();

        int rows = c.getCount();
        int cols = c.getColumnCount();
        String[][] result = new String[rows][cols];

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                result[i][j] = c.getString(j);
            }
            c.moveToNext();
        }
        
        c.close();

        mSQLiteOpenHelper.close();
        
        // Maps the checked radio button to the mode passed to getScrapList: 1 for media, 2 for
        // article date, and 3 for scrap date when neither of the first two is checked, so the
        // initial 2 is always overwritten.
        int mode = 2;
        
        if (mediaRadio.isChecked()) 
        {
            // 媒体別
            mode = 1;
        }
        else if (publishDateRadio.isChecked()) 
        {
            // 記事日付別
            mode = 2;
        } 
        else  
        {
            // スクラップ日付別
            mode = 3;
        }

        scraps = mSQLiteOpenHelper.getScrapList(mode);

        // noDataText is null only before initViews has run; the empty-state text is shown exactly
        // when the new list is empty.
        if (noDataText != null)
        {
            if (!scraps.isEmpty())
            {
                noDataText.setVisibility(View.GONE);
            }
            else
            {
                noDataText.setVisibility(View.VISIBLE);
            }
        }

        // Refills the existing adapter item by item from the new list, so the shown rows follow
        // the new sort order even before initViews rebinds.
        if (adapter != null)
        {
            adapter.clear();

            for (int i = 0; i < scraps.size(); i++)
            {
                adapter.add(scraps.get(i));
            }

            adapter.notifyDataSetChanged();
        }
    }
    
    public final void initViews()
    {
        typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        TextView leftButton = (TextView)findViewById(R.id.home_scraplist_toolbar_button_left);
        leftButton.setTypeface(typeface);
        leftButton.setClickable(true);
        // The toolbar back button closes the screen with the same stay and slide-out transition
        // that the back key uses in onKeyDown.
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ScrapListAct.this.finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
            }
        });

        listView = (ListView)findViewById(R.id.home_scraplist_listview);
        // Touches pass through swipeListener first, which records the gesture direction that
        // onItemClick reads after the finger lifts.
        listView.setOnTouchListener(swipeListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id)
            {
                // In delete mode every button is already visible, so taps and swipes on rows do
                // nothing.
                if (deleteMode)
                {
                    return;
                }

                // A direction other than SWIPE_NONE means the last gesture moved more than 100
                // pixels, so the click is treated as a swipe rather than a tap.
                if (swipeListener.swipeDirection != SwipeListener.SWIPE_NONE)
                {
                    if (swipeListener.swipeDirection == SwipeListener.SWIPE_LEFT 
                    	&& adapter != null &&adapter.holders != null) 
                    {
                        // Each holder's delete button tag is the position its row currently shows,
                        // so the row at pos gets its button slid in while any other visible button
                        // slides out; buttons already in the wanted state are skipped with
                        // continue, which also keeps a null animation from being started.
                        for (int i = 0; i < adapter.holders.size(); i++) 
                        {
                            if (adapter.holders.get(i) != null) 
                            {
                                ViewHolder holder = adapter.holders.get(i);
                                int ipos = ((Integer)(holder.deleteButton.getTag())).intValue();
                                
                                Animation anime = null;
                                
                                if (ipos == pos) 
                                {
                                    if (holder.deleteButton.getVisibility() != View.VISIBLE) 
                                    {
                                        anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
                                        holder.deleteButton.setVisibility(View.VISIBLE);
                                    }
                                    else 
                                    {
                                        continue;
                                    }
                                }
                                else 
                                {
                                    if (holder.deleteButton.getVisibility() == View.VISIBLE) 
                                    {
                                        anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
                                        holder.deleteButton.setVisibility(View.INVISIBLE);
                                    }
                                    else 
                                    {
                                        continue;
                                    }
                                }
                                
                                holder.deleteButton.startAnimation(anime);
                            }
                        }
                    } 
                    else if (swipeListener.swipeDirection == SwipeListener.SWIPE_RIGHT)
                    {
                        // A right swipe on any row hides every visible delete button.
                        hideDeleteButtons();
                    }
                } 
                else
                {
                    // まず削除ボタンが表示されていたら非表示にする。
                    if (hideDeleteButtons())
                    {
                        return;
                    }

                    // Reached only by a plain tap with no delete button showing; it opens
                    // ScrapImageAct for the scrap at pos.
                    Context context = ScrapListAct.this.getApplicationContext();
                    Intent i = new Intent(context, ScrapImageAct.class);
                    Rect rect = new Rect();
                    Window window = ScrapListAct.this.getWindow();
                    // rect.top of the visible display frame is the status bar height in pixels,
                    // passed on to the next screen as a float extra.
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    i.putExtra("statusBarHeight", (float)rect.top);
                    // pos indexes scraps, the list the current adapter was built on, and the scrap
                    // is identified to ScrapImageAct by its dataId.
                    i.putExtra("scrapId", scraps.get(pos).dataId);

                    System.gc();

                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                }
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
                // Any start, stop or fling of scrolling hides swipe-revealed buttons, except in
                // delete mode where they all stay shown.
                if (!deleteMode) 
                {
                    hideDeleteButtons();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            }
        });
        
        editButton = (TextView)findViewById(R.id.home_scraplist_edit_text);
        // The label follows deleteMode; it is set here as well because initViews runs again after
        // every sort change.
        editButton.setText(deleteMode ? R.string.scrap_list_deletemode_button_finish 
                                      : R.string.scrap_list_deletemode_button);
        editButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Toggles delete mode: leaving it hides every button, entering it slides in each
                // hidden button on every inflated row, and rows created later get their visibility
                // from getView.
                if (deleteMode) 
                {
                    deleteMode = false;
                    hideDeleteButtons();
                    editButton.setText(deleteMode ? R.string.scrap_list_deletemode_button_finish 
                                                  : R.string.scrap_list_deletemode_button);
                }
                else 
                {
                    deleteMode = true;
                    if (adapter != null) 
                    {
                        if (adapter != null && adapter.holders != null) 
                        {
                            for (int i = 0; i < adapter.holders.size(); i++) 
                            {
                                if (adapter.holders.get(i) != null) 
                                {
                                    ViewHolder holder = adapter.holders.get(i);
                                    if (holder.deleteButton.getVisibility() != View.VISIBLE) 
                                    {
                                        Animation anime = null;
                                        anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
                                        
                                        holder.deleteButton.setVisibility(View.VISIBLE);
                                        holder.deleteButton.startAnimation(anime);
                                    }
                                }
                            }
                        }
                    }
                    editButton.setText(deleteMode ? R.string.scrap_list_deletemode_button_finish 
                                                  : R.string.scrap_list_deletemode_button);
                }
            }
        });
        
        noDataText = (TextView)findViewById(R.id.home_scraplist_no_data_text);
        
        // A new adapter, with an empty holders list, is created on every initViews call and bound
        // to the current scraps list.
        adapter = new ScrapAdapter(getApplicationContext(), R.layout.scrap_list_item, scraps);
        listView.setAdapter(adapter);

        mediaRadio = (RadioButton)findViewById(R.id.scrap_list_sort_rb_media);
        publishDateRadio = (RadioButton)findViewById(R.id.scrap_list_sort_rb_publishdate);
        RadioButton savedDateRadio = (RadioButton)findViewById(R.id.scrap_list_sort_rb_scrapdate);

        RadioGroup sortRadioGroup = (RadioGroup)findViewById(R.id.scrap_list_sort_rg);
        // On a sort change the list is reloaded with the new mode and the views rebuilt, which
        // also registers the listeners and the adapter again.
        sortRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        loadScraps();
                        
                        initViews();
                    }
                }
        );
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back closes the screen with the slide-out transition; returning true stops the default
        // back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            super.finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 表示中の削除ボタンを隠す
     * 
     * @return 表示中の削除ボタンがあった場合 true
     */
    public final boolean hideDeleteButtons() 
    {
        // Returns false with nothing to do when no adapter or holder list exists yet.
        if (adapter == null || adapter.holders == null) 
        {
            return false;
        }
        else 
        {
            boolean isShown = false;
            // Every holder ends up INVISIBLE, but only buttons that were visible get the slide-out
            // animation; the result is true if at least one was visible, which lets a tap first
            // just dismiss the buttons.
            for (int i = 0; i < adapter.holders.size(); i++) 
            {
                if (adapter.holders.get(i) != null) 
                {
                    ViewHolder holder = adapter.holders.get(i);
                    if (holder.deleteButton.getVisibility() == View.VISIBLE) 
                    {
                        isShown = true;
                        
                        Animation anime = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
                        holder.deleteButton.setVisibility(View.INVISIBLE);
                        holder.deleteButton.startAnimation(anime);
                    }
                    else 
                    {
                        holder.deleteButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return isShown;
        }
    }
    
    /**
     * スクラップ一覧のadapter
     * 
     */
    public class ScrapAdapter extends ArrayAdapter<ScrapData> 
    {
        public LayoutInflater inflater;
        public int layoutResId;
        
        /**
         * One entry per row view this adapter has inflated; recycled rows are not added again, so
         * the list covers every row view it created.
         */
        public ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
        
        public ScrapAdapter(Context context, int layoutResId, ArrayList<ScrapData> list) {
            // Passes 0 as the row layout because getView inflates layoutResId itself and never
            // uses ArrayAdapter's default view.
            super(context, 0, list);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = layoutResId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            // A row is inflated and given a ViewHolder only when the list has no view to recycle;
            // recycled rows reuse the holder stored in their tag.
            if (rowView == null) 
            {
                rowView = inflater.inflate(layoutResId, null);
                
                holder = new ViewHolder();
                holder.thumbnail = (ImageView)rowView.findViewById(R.id.scrap_thumbnail);
                holder.titleText = (TextView)rowView.findViewById(R.id.scrap_title_text);
                holder.mediaText = (TextView)rowView.findViewById(R.id.scrap_media_contents_text);
                holder.contentDateText = (TextView)rowView.findViewById(R.id.scrap_contents_date_text);
                holder.savedDateText = (TextView)rowView.findViewById(R.id.scrap_saved_date_text);
                
                TextView tmpView = (TextView)rowView.findViewById(R.id.home_scraplist_right_icon);
                tmpView.setTypeface(typeface);

                holder.deleteButton = (TextView)rowView.findViewById(R.id.scrap_list_delete_button);
                holder.deleteButton.setTag(Integer.valueOf(position));
                
                rowView.setTag(holder);
                
                holders.add(holder);
            } 
            else 
            {
                holder = (ViewHolder)rowView.getTag();
            }
            
            // Visibility always follows deleteMode here, so a button revealed by a swipe is hidden
            // again when its row is rebound.
            if (deleteMode) 
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            else 
            {
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }
            
            // A recycled row may still carry a running slide animation from its previous position;
            // cancelling it keeps that animation from playing over the new data.
            Animation anime = holder.deleteButton.getAnimation();
            if (anime != null) 
            {
                anime.cancel();
                holder.deleteButton.setAnimation(null);
            }
            // The tag is refreshed on every bind because recycled rows change position; both swipe
            // handling and the delete button read it.
            holder.deleteButton.setTag(Integer.valueOf(position));
            final View itemView = rowView;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // 削除モードでの削除ボタン
                    selectedPosition = (Integer)v.getTag();
                    
                    final ScrapData scrapData = adapter.getItem(selectedPosition);
                    
                    // DBから削除
                    Context context = getApplicationContext();
                    ScrapDatabase mSQLiteOpenHelper = new ScrapDatabase(context, "scrap_data", null, 5);
                    // The database row is removed first, then the image and thumbnail files, then the row's
                    // collapse animation runs.
                    mSQLiteOpenHelper.execSql(String.format("delete from tbl_scrap_data where data_id = %s", scrapData.dataId));
                    
                    // ファイルを削除
                    File f = new File(scrapData.imagePath);
                    // The image file is removed only if it exists; the result of deleting the
                    // thumbnail file is not checked.
                    if (f.exists()) 
                    {
                        f.delete();
                    }
                    new File(scrapData.thumbnailPath).delete();
                    // slide up animation
                    Animation.AnimationListener l = new Animation.AnimationListener() 
                    {
                        @Override
                        public void onAnimationStart(Animation animation) 
                        {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) 
                        {
                        }
                        
                        // Reloads the list once the row has shrunk, so the removed scrap leaves
                        // the adapter only after the animation finishes.
                        @Override
                        public void onAnimationEnd(Animation animation) 
                        {
                            // 再読み込み
                            loadScraps();
                        }
                    };
                    
                    // Collapses the row from its measured height, starting from a copy of its
                    // current layout parameters.
                    CollapseAnimation collapse = new CollapseAnimation
                            (
                                itemView, 
                                new ListView.LayoutParams(itemView.getLayoutParams()),
                                itemView.getMeasuredHeight()
                            );
                    collapse.setAnimationListener(l);
                    
                    // The duration in milliseconds equals the row height in density-independent
                    // pixels: a 240-pixel row at density 2.0 collapses in 120 ms.
                    float height = itemView.getMeasuredHeight();
                    float density = itemView.getContext().getResources().getDisplayMetrics().density;
                    collapse.setDuration((int)(height / density));
                    
                    itemView.startAnimation(collapse);
                }
            });

            ScrapData data = getItem(position);

            // The image path tag lets ThumbnailLoader detect that the row was rebound before its
            // bitmap arrived.
            holder.thumbnail.setTag(data.imagePath);
            // Removes line breaks and half-width spaces from the title before showing it.
            holder.titleText.setText(data.title.replaceAll("\n", "").replaceAll(" ", ""));
            holder.mediaText.setText(data.mediaName);
            
            // 20130101 -> 2013/01/01
            holder.contentDateText.setText(
                    getString(R.string.scrap_list_item_contentdate) + " "
                    + data.contentDate.substring(0, 4) + "/"
                    + data.contentDate.substring(4, 6) + "/"
                    + data.contentDate.substring(6, 8)
            );
            // The scrap date is formatted as year/month/day using the device's default locale.
            SimpleDateFormat sdFormat
                = new SimpleDateFormat("yyyy/MM/dd");
            holder.savedDateText.setText(getString(R.string.scrap_list_item_scrapeddate) + " " 
                + sdFormat.format(data.scrapedDate));
            
            File f = new File(data.imagePath);
            // The cache key is the file name of the original image, the same key ThumbnailLoader
            // stores under, so images with the same name in different folders share one entry.
            Bitmap bmp = ThumbnailCache.getBitmap(f.getName());
            // A cached, unrecycled bitmap is shown at once; otherwise the placeholder is shown
            // while ThumbnailLoader decodes the thumbnail file, falling back to the full image.
            if (bmp != null && !bmp.isRecycled()) 
            {
                holder.thumbnail.setImageBitmap(bmp);
            }
            else 
            {
                holder.thumbnail.setImageResource(R.drawable.loading);
                new ThumbnailLoader(holder.thumbnail).execute(new String[] {data.imagePath, data.thumbnailPath});
            }
            
            return rowView;
        }
    }
    
    public static class ViewHolder
    {
        public ImageView thumbnail;
        public TextView titleText;
        public TextView mediaText;
        public TextView contentDateText;
        public TextView savedDateText;
        public TextView deleteButton;
    }
    
    /**
     * Loads a row thumbnail on a background thread; params[0] is the original image path and
     * params[1] the thumbnail path.
     */
    @SuppressWarnings("rawtypes")
	public class ThumbnailLoader extends AsyncTask
    {
        public ImageView imageView;
        public String imageKey;
        
        public ThumbnailLoader(ImageView imageView)
        {
            this.imageView = imageView;
            // Captures the image path tag at creation so onPostExecute can tell whether the
            // ImageView still shows the same scrap.
            imageKey = imageView.getTag().toString();
        }
        
        @Override
        public Object doInBackground(Object... params)
        {
            Bitmap bm = null;
            File orgFile = null;
            
            // The small thumbnail file is tried first; the full image is decoded only when that
            // fails or yields a recycled bitmap.
            bm = BitmapFactory.decodeFile(((String) params[1]));
            
            if (null == bm || bm.isRecycled())
            {
                BitmapFactory.Options imageOpt = new BitmapFactory.Options();
                
                try
                {
                    bm = BitmapDecoder.decode((String) params[0], imageOpt);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                catch (Throwable e)
                {
                    // Catching Throwable also covers errors such as OutOfMemoryError from decoding
                    // a large image, after which a garbage collection is requested.
                    e.printStackTrace();
                    System.gc();
                }
                
                // If both decodes fail, the placeholder drawable is returned without being cached,
                // so a later bind tries the files again.
                if (null == bm)
                {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
                    return bm;
                }

                orgFile = new File((String) params[0]);
            }
            else 
            {
                orgFile = new File((String) params[0]);
            }

            // キャッシュ
            if (orgFile != null) 
            {
                // Stores the bitmap under the original image's file name, the key getView looks
                // up.
                ThumbnailCache.putBitmap(orgFile.getName(), bm);
            }
            
            return bm;
        }

        @Override
        public void onPostExecute(Object param)
        {
            final Bitmap bitmap = (Bitmap)param;

            // Drops the result if the row has been rebound to another image path in the meantime.
            if (!imageKey.equals(imageView.getTag()))
            {
                return;
            }
            else if (bitmap != null && !bitmap.isRecycled())
            {
                try
                {
                    imageView.setImageBitmap(bitmap);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
    
    /**
     * スワイプ検出
     * 
     */
    public class SwipeListener implements View.OnTouchListener 
    {
        /**
         * Private, yet the enclosing activity can read these constants because Java grants access
         * to private members of nested classes within the same top-level class.
         */
        private final static int SWIPE_RIGHT = 1;
        private final static int SWIPE_LEFT = 2;
        private final static int SWIPE_DOWN = 3;
        private final static int SWIPE_UP = 4;
        private final static int SWIPE_NONE = 5;
        
        public float downX, downY;
        public float moveX;
        
        /**
         * Direction of the last gesture; it stays set after the finger lifts until the next
         * ACTION_DOWN resets it, which is what onItemClick depends on.
         */
        public int swipeDirection = SWIPE_NONE;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    
                    swipeDirection = SWIPE_NONE;

                    // The down event is reported as consumed only when some row's delete button is
                    // showing.
                    boolean isShown = false;
                    if (adapter != null && adapter.holders != null) 
                    {
                        for (int i = 0; i < adapter.holders.size(); i++) 
                        {
                            if (adapter.holders.get(i) != null) 
                            {
                                ViewHolder holder = adapter.holders.get(i);
                                if (holder.deleteButton.getVisibility() == View.VISIBLE) 
                                {
                                    isShown = true;
                                    break;
                                }
                            }
                        }
                    }
                    return isShown;
                case MotionEvent.ACTION_MOVE:
                    moveX = event.getX();
                    float moveY = event.getY();
                    
                    // Positive differences mean the finger moved left or up from where it went
                    // down.
                    float differenceX = downX - moveX;
                    float differenceY = downY - moveY;

                    // Horizontal movement is checked first with a 100-pixel threshold: down at
                    // x=300 and a move to x=150 give 150, positive, so SWIPE_LEFT, and horizontal
                    // swipes return true as consumed.
                    if (Math.abs(differenceX) > 100)
                    {
                        if (differenceX < 0)
                        {
                            swipeDirection = SWIPE_RIGHT;
                        }
                        else if (differenceX > 0)
                        {
                            swipeDirection = SWIPE_LEFT;
                        }
                        else
                        {
                            return true;
                        }

                        return true;
                    }

                    // A vertical move beyond 100 pixels is recorded but returns false so the list
                    // can still scroll.
                    if (Math.abs(differenceY) > 100)
                    {
                        if (differenceY < 0)
                        {
                            swipeDirection = SWIPE_DOWN;
                        }
                        else if (differenceY > 0)
                        {
                            swipeDirection = SWIPE_UP;
                        }
                        else
                        {
                            return true;
                        }

                        return false;
                    }
                    // Moves within 100 pixels both ways leave the direction unchanged and fall
                    // through to return true.
                    break;
                // Other actions, including the finger lifting, return false so the list's own
                // handling, and with it the item click, still runs.
                default:
                    return false;
            }
            
            return true;
        }
    }
}
