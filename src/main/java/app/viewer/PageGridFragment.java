/*
 * Shows the pages of an EditionDetail as a full-screen dialog of thumbnail rows, where each cell
 * moves the viewer to its page. onCreateDialog sizes the thumbnails from the display and picks a
 * column count. rebuildRows then cuts pageGroup.items into fixed-width PageRow lists padded with
 * placeholders, and PageGridAdapter turns each row into a horizontal LinearLayout of cells. A
 * thumbnail comes from ThumbnailCache, or is decoded from disk once pageStatus marks that page as
 * downloaded. A configuration change repeats the column and row steps and refreshes the adapter.
 */
package app.viewer;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.api.EditionDetail;
import app.content.cache.ContentCache;
import app.device.ScreenUtil;
import app.image.BitmapDecoder;
import app.viewer2.ThumbnailCache;
import jp.co.norretra.norretra_shimbun.R;

public class PageGridFragment extends DialogFragment {
    
    /**
     * Declares no methods; a cell click casts the listener to ViewerLoadRunnable's
     * ViewerLoadCallback to reach the viewer, so any other implementation would fail that cast.
     */
    public interface PageSelectListener {
        
    }
    
    /**
     * Data for one cell of the grid
     */
    public static class PageItem {
        /**
         * Zero-based position in pageGroup.items; stays 0 for placeholders, which are made
         * unclickable.
         */
        public int index;
        public String title;
        public String imagePath;
        /**
         * Copied from the page's isInteractive flag by rebuildRows.
         */
        public boolean linkable = false;
        /**
         * True for the empty cells that pad the last row out to columnCount.
         */
        public boolean placeholder = false;
    }
    
    /**
     * One list row; after rebuildRows it holds exactly columnCount items, already in display
     * order.
     */
    public static class PageRow {
        public ArrayList<PageItem> items = new ArrayList<PageItem>();
        
        public PageRow() {
        
        }
    }
    
    /**
     * A Configuration.ORIENTATION_* value; it decides which column rule updateColumnCount uses.
     */
    public int orientation;
    /**
     * Pixel sizes set in onCreateDialog; the height is the width halved and then tripled, in
     * integer arithmetic.
     */
    public int thumbWidth;
    public int thumbHeight;
    
    public ArrayList<PageRow> pageRows;
    
    public ListView gridListView;
    public PageGridAdapter pageAdapter;
    
    /**
     * When true, each row is filled right to left; ViewerLoadRunnable sets it from the book's
     * bundle id.
     */
    public boolean reverseOrder = true;
    public int columnCount = 3;
    
    /**
     * Download state: primaryDone[index] tells whether a page's image can be decoded from disk.
     */
    public ContentCache pageStatus = null;
    public PageSelectListener selectListener = null;
    
    public EditionDetail pageGroup = null;
    /**
     * Prepended to each item's file name to form both the image path and the ThumbnailCache key.
     */
    public String imagePathPrefix = "";
    
    /**
     * Drawable shown while a thumbnail is neither cached nor downloaded.
     */
    public int loadingResId = R.drawable.loading;
    
    public class PageGridAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
        
            return pageRows.size();
        }
        
        @Override
        public Object getItem(int position) {
        
            return pageRows.get(position);
        }
        
        @Override
        public long getItemId(int position) {
        
            return position;
        }
        
        /**
         * Rows themselves are never selectable; clicks are handled by the cell views that getView
         * creates.
         */
        @Override
        public boolean isEnabled(int position) {
        
            return false;
        }
        
        
        /**
         * Builds a fresh row layout on every call and ignores convertView, so each row reflects
         * the current cache and download state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        
            LinearLayout li = new LinearLayout(getActivity().getApplicationContext());
            li.setGravity(Gravity.CENTER_HORIZONTAL);
            li.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT,
                    ListView.LayoutParams.WRAP_CONTENT));
            
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            PageRow data = pageRows.get(position);
            View view;
            
            for (int i = 0; i < data.items.size(); i++) {
                view = inflater.inflate(R.layout.pagelist_item, null);
                // Each cell is thumbWidth + 20 wide with 10-pixel side margins, so one row needs
                // columnCount * (thumbWidth + 40) pixels.
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        thumbWidth + 20, ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.setMargins(10, 0, 10, 0);
                view.setLayoutParams(containerParams);
                
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.pagegrid_selector));
                
                // Captured per cell for the click listener below.
                final int itemIndex = data.items.get(i).index;
                
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PageSelectListener listener = selectListener;
                        if (listener != null) {
                            // The cast reaches the viewer through the callback's runnable chain;
                            // the direction rule uses the same bundle id "1" test that
                            // ViewerLoadRunnable uses for reverseOrder.
                            ViewerLoadRunnable.ViewerFragmentRunnable.ViewerLoadCallback callback =
                                    (ViewerLoadRunnable.ViewerFragmentRunnable.ViewerLoadCallback) listener;
                            boolean reversed = callback.fragmentRunnable.loadRunnable.viewer.book.bundleId.equals("1");
                            ImageViewerAct bookViewer = callback.fragmentRunnable.loadRunnable.viewer;
                            // Direction 2 for reversed page order, 1 otherwise
                            int direction = reversed ? 2 : 1;
                            // Moves from the viewer's current page to the clicked index, then
                            // closes the grid.
                            bookViewer.pageView.goToPage(bookViewer.currentPage, itemIndex, direction);
                            dismiss();
                        }
                    }
                });
                
                ImageView imageView = (ImageView) view.findViewById(R.id.thumbimage);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, thumbHeight));
                
                TextView textView = (TextView) view.findViewById(R.id.thumbtext);
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                if (data.items.get(i).placeholder) {
                    imageView.setImageDrawable(null);
                    textView.setText("");
                    // Set after setOnClickListener, which makes a view clickable, so placeholders
                    // stay inert.
                    view.setClickable(false);
                } else {
                    String imagePath = imagePathPrefix + data.items.get(i).imagePath;
                    
                    // Get a cached image (Warning: may be a recycled bitmap)
                    Bitmap image = ThumbnailCache.getBitmap(imagePath);
                    
                    // A thumbnail is decoded from disk only when the cache has no usable bitmap
                    // and the page's primary download is done. Otherwise a usable cached bitmap is
                    // shown, or the loading drawable stands in until a later getView.
                    if ((image == null || image.isRecycled()) && pageStatus.primaryDone[data.items.get(i).index]) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        // Sample size is 4 on screens whose shorter side exceeds 1000 pixels and 8
                        // otherwise; for example, a 1080-pixel side decodes at a quarter of each
                        // dimension. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
                        options.inSampleSize = ScreenUtil.getScreenMinSide(getActivity()) > 1000 ? 4 : 8;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        
                        image = BitmapDecoder.decode(imagePath, options);
                        
                        // A failed decode leaves the image view empty and caches nothing, so the
                        // next getView tries again.
                        if (image != null) {
                            imageView.setImageBitmap(image);
                            ThumbnailCache.putBitmap(imagePath, image);
                        }
                    } else {
                        if (image == null || image.isRecycled()) {
                            imageView.setImageResource(loadingResId);
                        } else {
                            imageView.setImageBitmap(image);
                        }
                    }
                    
                    textView.setText(data.items.get(i).title);
                    view.setClickable(true);
                }
                
                li.addView(view);
            }
            
            return li;
        }
    }
    
    // Constructor function
    public PageGridFragment() {
    }
    
    /**
     * Columns are recomputed before rows because rebuildRows reads columnCount; pageAdapter exists
     * only after onCreateDialog has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateColumnCount();
        rebuildRows();
        pageAdapter.notifyDataSetChanged();
    }
    
    /**
     * Portrait always uses 3 columns.
     */
    public final void updateColumnCount() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 3;
        } else {
            // Integer arithmetic throughout: width/20*17 keeps about 85% of the width, which is
            // divided by thumbWidth + 10 and capped at 5. For example, a width of 1920 and a
            // thumbWidth of 252 give 96*17 = 1632 and 1632/262 = 6, capped to 5.
            columnCount = Math.min( (int) Math.floor(
                    getActivity().getWindowManager().getDefaultDisplay().getWidth()
                            / 20 * 17 / (thumbWidth + 10)), 5);
        }
    }
    
    public final void rebuildRows() {
        pageRows = new ArrayList<PageRow>();
        
        // A null pageGroup leaves an empty row list, so the adapter shows no rows.
        if (pageGroup == null) return;
        
        int c = pageGroup.items.size();
        // For example, 7 pages in 3 columns give 3 rows and 9 cells, and cells 8 and 9 become
        // placeholders.
        int rows = (int) Math.ceil((double) c / columnCount);
        int index = 0;
        
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            PageRow row = new PageRow();
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                // index is 1-based across the whole grid and keeps counting past c into the
                // placeholder cells.
                index++;
                PageItem item = new PageItem();
                if (index <= c) {
                    item.index = index - 1;
                    item.placeholder = false;
                    item.title = pageGroup.items.get(index - 1).title;
                    // The thumbnail file name comes from the first low-res variant of the page's
                    // images.
                    item.imagePath = pageGroup.items.get(index - 1).images.lowRes.variants.get(0).fileName;
                    // An interactive page ("kkn" "1") is marked linkable.
                    if (pageGroup.items.get(index - 1).isInteractive) {
                        item.linkable = true;
                    } else {
                        item.linkable = false;
                    }
                } else {
                    item.placeholder = true;
                    item.title = "";
                    item.imagePath = "";
                    item.linkable = false;
                }
                if (reverseOrder) {
                    
                    // Inserting at the front reverses each row; in the 7-page example, the last
                    // row then reads placeholder, placeholder, page 6.
                    row.items.add(0, item);
                } else {
                    row.items.add(item);
                }
            }
            pageRows.add(row);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        dialog.setContentView(R.layout.custom_page_grid);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.WHITE));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Not cancelable, so the grid closes through its close button or a page choice.
        dialog.setCancelable(false);
        
        orientation = getResources().getConfiguration().orientation;
        
        // Thumbnails use 70% of a third of the display's shorter side; for example, 1920x1080
        // gives 360, so thumbWidth is 252 and thumbHeight is 252/2*3 = 378.
        int maxThumbWidth = Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                getActivity().getWindowManager().getDefaultDisplay().getHeight()) / 3;
        thumbWidth = (int) (0.7 * maxThumbWidth);
        thumbHeight = thumbWidth / 2 * 3;
        // Needs thumbWidth to be set already, because the landscape column rule divides by it.
        updateColumnCount();
        
        gridListView = (ListView) dialog.findViewById(R.id.pagegrid_listview);
        
        // Rows are built before the adapter is attached, since the adapter reads pageRows for its
        // count.
        rebuildRows();
        
        pageAdapter = new PageGridAdapter();
        gridListView.setAdapter(pageAdapter);
        
        TextView title = (TextView) dialog.findViewById(R.id.custom_pagegrid_titletext);
        title.setText(pageGroup.magazineName);
        TextView contentName = (TextView) dialog.findViewById(R.id.custom_pagegrid_content_title_text);
        contentName.setText(pageGroup.contentName);
        
        // The close button's label is an icon glyph drawn with this font, loaded from the app's
        // assets.
        Typeface iconfont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        TextView closeBtn = (TextView) dialog.findViewById(R.id.custom_pagegrid_toolbar_button_left);
        closeBtn.setTypeface(iconfont);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        return dialog;
    }
    
}
