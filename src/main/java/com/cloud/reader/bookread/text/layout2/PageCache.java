/*
 * Keeps a five-slot ring of page layouts plus one current layout. shiftForward and shiftBackward
 * recycle the layout at one end of the ring into the current page and slide the remaining slots
 * over by one. resetBitmaps empties every cached layout, returns pooled bitmaps and clears the
 * ring. How backward shifting works depends on the page-turning mode read from ReadSettings.
 */
package com.cloud.reader.bookread.text.layout2;

import com.cloud.logging.BitmapPool;
import com.cloud.logging.Logger;
import com.cloud.reader.bookread.text.layout.RingBuffer;
import com.cloud.reader.setting.ReadSettings;

public class PageCache {
	private RingBuffer<PageLayout> pageCache = new RingBuffer<PageLayout>(5);
	private PageLayout layout;
	
	public void setBuffer(RingBuffer<PageLayout> layout) {
		this.pageCache =layout;
	}
	public void shiftForward() {
		// clear the first layout in cache
		PageLayout recycled = pageCache.getAt(0);
		if (recycled != null) {
			recycled.reset();
		} 

		// setCache resets the layout it receives, so the recycled page starts empty before it
		// becomes current.
		setCache(pageCache.getLogical(0));
		pageCache.setAt(null, 0);

		// shift cache list
		for (int i = 0; i < 4; i++) {
			pageCache.setAt(pageCache.getAt(i + 1), i);
		}
		// Slot 4 is left null after the slide, so the caller must store the next layout for that
		// end.
		pageCache.setAt(null, 4);
	}

	public boolean shiftBackward() {
		if (ReadSettings.getInstance().getPageTurningMode() == 1) {
			// clear the last layout in cache
			PageLayout recycled = pageCache.getAt(4);
			if (recycled != null) {
				recycled.reset();
			}

			setCache(pageCache.getLogical(4));
			pageCache.setAt(null, 4);

			// shift cache list
			for (int i = 4; i > 0; i--) {
				pageCache.setAt(pageCache.getAt(i - 1), i);
			}
			pageCache.setAt(null, 0);

		} else {
			// Outside mode 1, a backward shift needs a full ring: with fewer than five entries
			// nothing is recycled and false is returned.
			if (pageCache.size() < 5) {
				return false;
			}
			PageLayout recycled = pageCache.removeLast();
			recycled.reset();
			setCache(recycled);
		}
		return true;
	}

	public void resetBitmaps() {
		Logger.error("resetBitmap");
		if (ReadSettings.getInstance().getPageTurningMode() == 0) {
			if (pageCache.size() != 0) {
				for (int i = 0; i < pageCache.size(); i++) {
					if (pageCache.getLogical(i) != null) {
						pageCache.getLogical(i).clearParagraphs();
					}
				}
			}
		} else {
			for (int i = 0; i <= 4; i++) {
				PageLayout r = pageCache.getAt(i);
				if (r != null) {
					r.clearParagraphs();
				}
			}
		}
		BitmapPool.getInstance().releaseAll();
		pageCache.clear();
	}

	public PageLayout getCurrentPage(){
		return layout;
	}

	public void setCache(PageLayout layout){
		this.layout=layout;
		// reset the page
		if (null!=layout){
			layout.reset();
		}
	}
}
