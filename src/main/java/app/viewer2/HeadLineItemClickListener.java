/*
 * Click handler for a headline view that opens the home screen's media item matching the shown
 * headline. It takes the HomeAct from the view's listener and reads the headline at the view's
 * index. It then scans the home grid for the first item whose media code equals the headline's
 * media code and passes that media to openItem.
 */
package app.viewer2;

import android.view.View;

import app.api.MediaListResponse;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import jp.renrerel.viewer.viewer.HeadLineView;

public class HeadLineItemClickListener implements View.OnClickListener {

    public final HeadLineView view;
    public HeadLineItemClickListener(HeadLineView view) {
        super();
        this.view=view;
    }

    @Override
    public void onClick(View v) {

        // With no listener attached, the click does nothing.
        HeadLineView.HeadLineListener listener=view.listener;
        if(listener!=null){
            int idx=(view).index;
            // The listener must be a HomeAct.HeadLineHandler or the cast throws, and the view's
            // index must be within headLineItems.
            HomeAct.HeadLineItem item= ((HomeAct.HeadLineHandler) listener).home.headLineItems.get(idx);
            // The headline holds a media code, not a link. A null or empty code does nothing.
            String link=item.mediaCode;
            if(link!=null&&!link.equals("")){
                HomeAct homeActivity=((HomeAct.HeadLineHandler) listener).home;
                String mediacode=link;
                MediaListResponse.MediaItem match=null;
                if(homeActivity.gridItems!=null) {
                    // Grid items with no media or no media code are skipped, and the scan stops at
                    // the first match, so duplicate codes resolve to the earliest grid item.
                    for (int i = 0; i < homeActivity.gridItems.size(); i++) {
                        HomeAct.GridItem grid_item = homeActivity.gridItems.get(i);
                        MediaListResponse.MediaItem item2=grid_item.media;
                        if(item2!=null){
                            if(item2.mediaCode!=null && item2.mediaCode.equals(mediacode)){
                                match=grid_item.media;
                                break;
                            }
                        }
                    }
                }
                // A null grid list or no matching code leaves the click with no effect.
                if(match!=null){
                    homeActivity.openItem(match);
                }
            }
        }
    }
};
