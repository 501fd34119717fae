/*
 * Sets up the reader activity's page display at startup by working directly on the activity's
 * shared fields. run stops reading before the views are rebuilt and restarts it once pageView and
 * a new HighlightView are in pageContainer. It then either resolves pendingUrl to a page and a
 * selected article or reopens currentPage with the loading flags raised.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import app.api.ContentIndex;
import app.api.ContentLoader;

/**
 * 起動時の初期画面表示
 */
public class ViewerSetupTask implements Runnable {

    public final ImageViewerAct owner;

    /**
     * Builds the page views, then jumps to the page holding pendingUrl or, when pendingUrl is
     * null, reopens currentPage.
     */
    public void run() {
        owner.onReadStop();

        //新規作成
        owner.highlightView = new HighlightView(owner.viewContext, owner);
        // pageView is added before highlightView, so highlightView is drawn on top of it.
        owner.pageContainer.addView(owner.pageView);
        owner.pageContainer.addView(owner.highlightView);

        owner.onReadStart();

        owner.highlightView.startBlink();
        if(owner.pendingUrl != null) {
            // An empty pendingUrl skips the search but is still cleared below.
            if(!owner.pendingUrl.equals("")) {

                //指定された記事を含むページの位置を探す。見つからなければ先頭
                String target = owner.pendingUrl;
                // page stays 0 when contentInfo is null, no article matches or its pageId is not
                // in book.items; for example an article on a contentInfo page whose pageId equals
                // book.items.get(2).pageId gives page 2.
                int page = 0;
                if(owner.contentInfo != null){
                    search:
                    for(int i = 0; i < owner.contentInfo.pages.size(); i++) {
                        for(int j = 0; j < owner.contentInfo.pages.get(i).articles.size(); j++) {
                            if(owner.contentInfo.pages.get(i).articles.get(j).kindId.equals(target)) {
                                String targetPageId = owner.contentInfo.pages.get(i).pageId;
                                for(int k = 0;k < owner.book.items.size();k++) {
                                    if(owner.book.items.get(k).pageId.equals(targetPageId)) {
                                        page = k;
                                        break;
                                    }
                                }
                                // The search ends at the first matching article even when no book
                                // item had its pageId.
                                break search;
                            }
                        }
                    }
                }

                target = owner.pendingUrl;
                owner.pageView.goToPage(0, page, 0);

                ImageViewerAct.PageSlot activeSlot;
                String pageId;
                int pos;
                pageId = owner.book.items.get(page).pageId;
                if(owner.contentInfo != null) {
                    ContentIndex.ArticleGroup group = ContentLoader.findPage(owner.contentInfo, pageId);
                    if (group != null) {
                        // fitPending is set as soon as the page's group is found, even if the
                        // article is not in it.
                        owner.fitPending = true;
                        for(pos = 0;pos < group.articles.size();pos++) {
                            // Only the first article in the group with the same kindId is
                            // selected.
                            if(group.articles.get(pos).kindId.equals(target)) {
                                ContentIndex.ArticleItem item = group.articles.get(pos);
                                // The new slot records the page index and the article, and
                                // onLoadEnd and resetLayout run only after it is in place.
                                activeSlot = owner.new PageSlot();
                                owner.selectedArticle = activeSlot;
                                activeSlot.index = page;
                                activeSlot.article = item;
                                owner.onLoadEnd();
                                owner.pageView.resetLayout();
                                break;
                            }
                        }
                    }
                }
            }
            // Cleared so that a later run takes the currentPage branch.
            owner.pendingUrl = null;
        }
        else
        {
            // atLastEdge, pageReady and busy2 keep these values after the page change.
            owner.atLastEdge = false;
            owner.pageReady = false;
            owner.busy2 = true;
            // downloading is true only for the duration of the goToPage call.
            owner.downloading = true;
            owner.pageView.goToPage(owner.currentPage, owner.currentPage, 0);
            owner.downloading = false;
        }

    }

    public ViewerSetupTask(ImageViewerAct readerActivity) {
        owner = readerActivity;
    }
}
