/*
 * Runnable that sets the activity's page event listener as the content service's callback, then
 * reorders the service's queue by group for the given page index.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import java.util.Objects;

public class ContentLoadTask implements Runnable{
	public final ImageViewerAct activity;
	public final int index;
	
	public ContentLoadTask(ImageViewerAct activity,int index){
		super();
		this.activity=activity;
		this.index=index;
		
		
	}

	@Override
	public void run() {
		try {
			
			activity.contentService.setCallback(activity.pageEventListener);
			activity.contentService.sortQueueByGroup(index);

		}catch(Exception e){
			// Any exception from the two calls is swallowed here; this call throws again only when
			// activity itself is null.
			Objects.requireNonNull(activity);
		
		}
		
	}
	
};
